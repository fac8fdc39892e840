/*
 * Builds the profile tab as a single LazyColumn: a user card, a metrics strip, two grouped setting
 * lists, a logout button shown only when logged in, and a voice picker dialog. The nullable
 * profile is the only login signal, and a null profile switches rows to placeholders or hides
 * them. Navigation goes back to the caller through the lambda parameters, while the voice and
 * barge-in settings are read from and written to UserPrefs directly. ProfileScreen owns a
 * remembered flag that opens the dialog: the voice row sets it and the dialog's onDismiss clears
 * it.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.brilarel.sd.BuildConfig
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Profile
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.data.VOICE_OPTIONS
import cn.brilarel.sd.ui.avatar.AvatarEditBadge
import cn.brilarel.sd.ui.avatar.SdAvatar
import cn.brilarel.sd.ui.components.MetricRow
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SettingRow
import cn.brilarel.sd.ui.components.openInBrowser
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

// 「我的」页：用户卡、数字速览、账户与设置分组；开关型设置直接标当前状态

// 法务/官网链接
private const val LEGAL_TERMS_URL = "https://user.portal.example/terms"
private const val LEGAL_PRIVACY_URL = "https://user.portal.example/privacy"
private const val PORTAL_URL = "https://www.vendor.example/"

/**
 * Each navigation lambda is called unchanged from a click handler. unreadMessages defaults to 0,
 * which leaves the notifications row without a value.
 */
@Composable
fun ProfileScreen(
    profile: Profile?,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onAvatar: () -> Unit,
    onWallet: () -> Unit,
    onGoOrders: () -> Unit,
    onInvoices: () -> Unit,
    onTickets: () -> Unit,
    onOpenMessages: () -> Unit,
    onFavorites: () -> Unit,
    onRealname: () -> Unit,
    onOpen: (url: String, title: String) -> Unit,
    onSupport: () -> Unit,
    onRefresh: () -> Unit,
    unreadMessages: Int = 0,
) {
    val ctx = LocalContext.current
    // Login state depends only on whether profile is null, so a non-null profile with every field
    // empty still counts as logged in.
    val loggedIn = profile != null
    // This uses remember, not rememberSaveable, so the dialog flag falls back to closed when the
    // screen leaves composition or the activity is recreated.
    var showVoicePicker by remember { mutableStateOf(false) }   // 音色选择弹窗
    // The background is applied before statusBarsPadding, so the page color also fills the area
    // behind the status bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = SdSpace.xxl),
    ) {
        // —— 用户卡 ——
        item {
            // While logged out the whole card is the login target. While logged in this clickable
            // is disabled and only the avatar box reacts to taps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SdColor.surface)
                    .clickable(enabled = !loggedIn) { onLogin() }
                    .padding(horizontal = SdSpace.page, vertical = SdSpace.xl),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 头像：已登录可点更换（SdAvatar + 右下角编辑角标）；未登录为默认人形占位
                    Box(
                        modifier = Modifier.size(52.dp).clickable(enabled = loggedIn) { onAvatar() },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (loggedIn) {
                            // The label falls back from name to phone and may still be null. The
                            // profile?. calls stay because the loggedIn boolean does not
                            // smart-cast profile.
                            SdAvatar(AvatarStore.current, profile?.name ?: profile?.phone, 52.dp, sub = profile?.sub)
                            // 常驻编辑角标，点整块头像同样可更换
                            AvatarEditBadge(18.dp, Modifier.align(Alignment.BottomEnd))
                        } else {
                            // The placeholder clips the 52dp box with the pill radius and keeps
                            // the same footprint as the real avatar.
                            Box(
                                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(SdRadius.pill)).background(SdColor.fill),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(SdGlyph.person, null, Modifier.size(28.dp), tint = SdColor.inkTertiary)
                            }
                        }
                    }
                    Spacer(Modifier.width(SdSpace.md))
                    Column(modifier = Modifier.weight(1f)) {
                        // The label falls back from name to phone to the login prompt. A logged-in
                        // profile with both name and phone null also shows the prompt.
                        Text(
                            profile?.name ?: profile?.phone ?: "点击登录",
                            color = SdColor.ink, fontSize = 17.sp,
                            fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (loggedIn) {
                                // The membership tag shows a default label when member or its name
                                // is null.
                                SdTag(profile?.member?.name ?: "基础会员", SdColor.brandSoft, SdColor.brand)
                                Spacer(Modifier.width(6.dp))
                                // The status is matched against the exact string "approved". Any
                                // other value, including null, gets the neutral fill and tertiary
                                // ink colors.
                                SdTag(
                                    profile?.realname?.label ?: "未实名",
                                    if (profile?.realname?.status == "approved") SdColor.successSoft else SdColor.fill,
                                    if (profile?.realname?.status == "approved") SdColor.success else SdColor.inkTertiary,
                                )
                            } else {
                                Text("AI落地全栈服务商", color = SdColor.inkTertiary, fontSize = SdType.caption)
                            }
                        }
                    }
                    // This button is only visual. Its tap lands on the card's clickable, which is
                    // enabled in exactly the same state.
                    if (!loggedIn) {
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.brand)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        ) { Text("登录", color = SdColor.inkOnBrand, fontSize = SdType.caption, fontWeight = FontWeight.Medium) }
                    }
                }
            }
        }
        // —— 数字速览 ——
        item {
            // The whole strip opens the wallet even when logged out. In that state each metric
            // shows "--".
            Column(
                modifier = Modifier.fillMaxWidth().background(SdColor.surface).clickable { onWallet() }
                    .padding(horizontal = SdSpace.page, vertical = SdSpace.lg),
            ) {
                // The balance here is formatted with Money.yuan, while the wallet row below uses
                // Money.display on the same cents value.
                MetricRow(listOf(
                    (profile?.let { Money.yuan(it.wallet.balanceCents) } ?: "--") to "钱包余额",
                    (profile?.member?.points?.toString() ?: "--") to "积分",
                    (profile?.orderCount?.toString() ?: "--") to "订单",
                ))
            }
        }
        item(content = accountGapItem)
        // —— 账户 ——
        item {
            Column(
                modifier = Modifier.padding(horizontal = SdSpace.page).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface),
            ) {
                // profile?.let yields null when logged out, so the row shows no value.
                SettingRow(SdGlyph.wallet, "我的钱包", value = profile?.let { Money.display(it.wallet.balanceCents) }, onClick = onWallet)
                // The count is shown even when it is zero. For example, orderCount 0 renders as "0
                // 笔".
                SettingRow(SdGlyph.receipt, "我的订单", value = profile?.let { "${it.orderCount} 笔" }, onClick = onGoOrders)
                SettingRow(SdGlyph.creditCard, "发票管理", onClick = onInvoices)
                SettingRow(SdGlyph.messageSquare, "工单与售后", onClick = onTickets)
                // The favorites count comes from UserPrefs, not from profile, so it can appear
                // while logged out. For example, size 3 gives "3 个", and size 0 is mapped to null
                // by takeIf, which hides the value.
                SettingRow(SdGlyph.bookMarked, "我的收藏", value = UserPrefs.favorites.size.takeIf { it > 0 }?.let { "$it 个" }, onClick = onFavorites)
                SettingRow(SdGlyph.shieldCheck, "实名认证", value = profile?.realname?.label, divider = false, onClick = onRealname)
            }
        }
        item(content = settingsGapItem)
        // —— 企业与设置 ——
        item {
            Column(
                modifier = Modifier.padding(horizontal = SdSpace.page).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface),
            ) {
                // firstOrNull shows the first tenant's name and gives null when the list is empty.
                // The click opens the in-app web page whether or not the user is logged in.
                SettingRow(SdGlyph.building2, "企业信息", value = profile?.tenants?.firstOrNull()?.name, onClick = { onOpen("https://user.portal.example/account", "企业信息") })
                // For example, unreadMessages 5 shows "5 条未读". Zero or a negative count shows nothing.
                SettingRow(SdGlyph.bell, "消息通知", value = if (unreadMessages > 0) "$unreadMessages 条未读" else null, onClick = onOpenMessages)
                // 探知音色：弹窗内选择
                SettingRow(SdGlyph.volume, "探知音色", value = UserPrefs.voiceLabel) { showVoicePicker = true }
                // 说话可打断：开=边说边听；关=整段说完才听
                SettingRow(SdGlyph.headset, "说话可打断", value = if (UserPrefs.bargeIn) "开" else "关") { UserPrefs.setBargeInEnabled(!UserPrefs.bargeIn) }
                // This row shares the headset glyph with the barge-in row above it.
                SettingRow(SdGlyph.headset, "联系客服", onClick = onSupport)
                // The version text is the build's version name.
                SettingRow(SdGlyph.info, "检查更新", value = "v${BuildConfig.VERSION_NAME}", onClick = onRefresh)
                SettingRow(SdGlyph.fileText, "服务条款", onClick = { onOpen(LEGAL_TERMS_URL, "服务条款") })
                SettingRow(SdGlyph.shieldCheck, "隐私政策", onClick = { onOpen(LEGAL_PRIVACY_URL, "隐私政策") })
                // Unlike the legal rows, this row calls openInBrowser with the composition's
                // context and leaves the app instead of going through onOpen.
                SettingRow(SdGlyph.building2, "关于示例云生态", value = "www.vendor.example", divider = false, onClick = { openInBrowser(ctx, PORTAL_URL) })
            }
        }
        // —— 退出（仅已登录）——
        if (loggedIn) {
            // The item is added only when logged in, so the list has one item fewer while logged
            // out.
            item {
                Box(
                    modifier = Modifier.padding(horizontal = SdSpace.page).padding(top = SdSpace.xl).fillMaxWidth().height(44.dp)
                        .clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface).clickable(onClick = onLogout),
                    contentAlignment = Alignment.Center,
                ) { Text("退出登录", color = SdColor.danger, fontSize = SdType.rowSub) }
            }
        }
        // This gap adds bottom spacing after the last group, on top of the list's contentPadding.
        item { GroupGap() }
        item(content = companyFooterItem)
    }
    // 探知音色选择弹窗
    if (showVoicePicker) {
        // The dialog is composed outside the LazyColumn, so it does not depend on which items are
        // on screen.
        VoicePickerDialog(onDismiss = { showVoicePicker = false })
    }
}

// 探知音色选择弹窗：单选，选中即写 UserPrefs 并关闭
@Composable
private fun VoicePickerDialog(onDismiss: () -> Unit) {
    // Back presses and outside taps reach onDismiss, which clears the caller's flag and removes
    // the dialog from composition.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(SdRadius.md))
                .background(SdColor.surface)
                .padding(vertical = SdSpace.lg),
        ) {
            Text("探知音色", color = SdColor.ink, fontSize = SdType.rowTitle, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = SdSpace.lg))
            Text("换完下一句回复就生效，不用重启", color = SdColor.inkTertiary, fontSize = SdType.caption,
                modifier = Modifier.padding(horizontal = SdSpace.lg).padding(top = SdSpace.xs))
            Spacer(Modifier.height(SdSpace.md))
            // Each option is compared with UserPrefs.voice by key. If the stored key matches no
            // option, no row is marked as selected.
            VOICE_OPTIONS.forEach { v ->
                val selected = UserPrefs.voice == v.key
                // The tap stores the choice first and then closes the dialog, so the preference is
                // already written when the caller's flag clears.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { UserPrefs.selectVoice(v.key); onDismiss() }
                        .padding(horizontal = SdSpace.lg, vertical = SdSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(v.label, color = SdColor.ink, fontSize = SdType.body,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                        Text(v.desc, color = SdColor.inkTertiary, fontSize = SdType.micro, modifier = Modifier.padding(top = 2.dp))
                    }
                    // Only the selected row gets the check icon, and it carries a content
                    // description for accessibility.
                    if (selected) Icon(SdGlyph.check, "已选中", Modifier.size(18.dp), tint = SdColor.brand)
                }
            }
            Spacer(Modifier.height(SdSpace.sm))
            // Cancel only closes the dialog and leaves the stored voice unchanged.
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = SdSpace.lg).height(42.dp)
                    .clip(RoundedCornerShape(SdRadius.btn)).background(SdColor.fill)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) { Text("取消", color = SdColor.inkSecondary, fontSize = SdType.rowSub) }
        }
    }
}

/**
 * Adds a vertical gap of SdSpace.md between the card groups and at the end of the list.
 */
@Composable
internal fun GroupGap() = Spacer(Modifier.height(SdSpace.md))
