package cn.brilarel.sd.ui.theme

/**
 * 时长 token。
 */
object SdDuration {
    /** 快。 */
    const val Fast = 120

    /** 基准。 */
    const val Base = 200

    /** 慢。 */
    const val Slow = 300
}
