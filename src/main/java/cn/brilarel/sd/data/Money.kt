/*
 * Converts cents to grouped yuan strings with integer arithmetic only, so no floating-point
 * rounding enters.
 */
package cn.brilarel.sd.data

/** 分 → 元字符串（不丢精度） */
object Money {
    fun yuan(cents: Long): String {
        val sign = if (cents < 0) "-" else ""
        val abs = kotlin.math.abs(cents)
        val whole = abs / 100
        // For example, -123456 gives sign "-", whole 1234 and frac "56", so the result is
        // "-1,234.56".
        val frac = (abs % 100).toString().padStart(2, '0')
        return sign + group(whole) + "." + frac
    }

    /** 带货币符的展示串：¥ 1,234.50 */
    fun display(cents: Long): String = "¥ " + yuan(cents)

    fun group(n: Long): String {
        val s = n.toString()
        if (s.length <= 3) return s
        val sb = StringBuilder()
        var i = s.length - 1
        var c = 0
        while (i >= 0) {
            sb.append(s[i])
            c++
            if (c % 3 == 0 && i != 0) sb.append(',')
            i--
        }
        return sb.reverse().toString()
    }
}
