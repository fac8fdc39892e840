package cn.brilarel.sd.data

/** 会员信息。discountBp 为万分制（>= 10000 表示原价、无折扣）。 */
data class Member(
    val code: String,
    val name: String,
    val discountBp: Int,
    val points: Int,
    val lifetimePoints: Int,
    val nextLevelName: String?,
    val pointsToNext: Int
) {
    /** 有享受折扣时返回如 "6.5 折"；原价返回 null。 */
    val discountLabel: String?
        get() = if (discountBp >= 10000) null else "%.1f 折".format(discountBp / 1000.0)
}
