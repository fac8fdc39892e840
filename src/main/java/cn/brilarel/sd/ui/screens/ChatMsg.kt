/*
 * Holds one chat message; pending defaults to false, and thinking and tool default to empty.
 */
package cn.brilarel.sd.ui.screens

data class ChatMsg(
    val role: String,
    val text: String,
    val pending: Boolean = false,
    val thinking: String = "", // reasoning text for this message
    val tool: String = "",     // tool associated with this message
)
