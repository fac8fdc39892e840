/*
 * Delegates profile refreshing to Auth as a suspending background task; also loads the wallet
 * ledger, and holds the refreshes that follow a payment or a resume.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.LedgerItem
import cn.brilarel.sd.data.Parse
import cn.brilarel.sd.data.PlatformRepo
import org.json.JSONArray

/**
 * 刷新用户资料的后台任务。
 */
internal suspend fun refreshProfileTask() {
    Auth.refreshProfile()
}

/**
 * 支付后刷新：资料里的余额与最新 20 条钱包流水，流水经回调交回。
 */
internal suspend fun refreshAfterPay(onLedger: (List<LedgerItem>) -> Unit) {
    refreshProfileTask()
    runCatching { loadLedger() }.onSuccess(onLedger)
}

/**
 * Fetches the newest 20 ledger entries. A response without an items array gives an empty list.
 */
internal suspend fun loadLedger(): List<LedgerItem> {
    val res = Auth.get("/api/v1/wallet/ledger?limit=20")
    val items = res.optJSONArray("items") ?: JSONArray()
    return (0 until items.length()).map { Parse.ledgerItem(items.getJSONObject(it)) }
}

/** 未读消息条数，经回调交回。 */
internal suspend fun refreshUnreadCount(onCount: (Int) -> Unit) = onCount(PlatformRepo.unreadCount())
