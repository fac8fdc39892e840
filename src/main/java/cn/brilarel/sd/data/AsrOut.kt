/*
 * The result of one transcription: the text, a readable error, or aborted after cancel.
 */
package cn.brilarel.sd.data

internal data class AsrOut(val text: String? = null, val error: String? = null, val aborted: Boolean = false)
