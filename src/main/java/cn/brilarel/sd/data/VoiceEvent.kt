package cn.brilarel.sd.data

// 一次语音轮次上抛给 UI 的事件。
sealed interface VoiceEvent {
    // 本轮识别出的文字。
    data class Heard(val text: String) : VoiceEvent
    // 服务端处理期间的占位文字。
    data class Thinking(val text: String) : VoiceEvent
    // 正在执行的操作；label 供人阅读。
    data class Tool(val label: String) : VoiceEvent
    // 回复文字的一个片段。
    data class Delta(val text: String) : VoiceEvent
    // 本轮结束：reply 是完整回复；firstAudioMs 为首帧音频耗时，totalMs 为总耗时（毫秒）。
    data class Done(val reply: String, val firstAudioMs: Long, val totalMs: Long) : VoiceEvent
    // 一帧回复音频 PCM。
    data class Audio(val pcm: ByteArray) : VoiceEvent
    // 失败。message 是可读提示；code 供调用方分支。
    data class Failed(val code: String, val message: String) : VoiceEvent
}
