/*
 * Result of an update check: optional update info, optional error message.
 */
package cn.brilarel.sd.data

data class CheckOutcome(val info: UpdateInfo? = null, val error: String? = null)
