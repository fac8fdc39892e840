/*
 * Five named phases, from Idle through Speaking, with no behaviour of their own.
 */
package cn.brilarel.sd.ui.screens

internal enum class Phase { Idle, Listening, Transcribing, Thinking, Speaking }
