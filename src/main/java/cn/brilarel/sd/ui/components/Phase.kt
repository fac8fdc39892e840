/*
 * Stages of a download flow: prompt, downloading, ready, error.
 */
package cn.brilarel.sd.ui.components

enum class Phase { PROMPT, DOWNLOADING, READY, ERROR }
