/*
 * Defines the selectable TTS voices and the default key. UserPrefs checks stored and selected keys
 * against VOICE_OPTIONS, so DEFAULT_VOICE must match one entry.
 */
package cn.brilarel.sd.data

internal const val DEFAULT_VOICE = "warm_girl"

// 可选 TTS 音色（key、名称、描述）。
val VOICE_OPTIONS: List<VoiceOption> = listOf(
    VoiceOption("warm_girl", "温暖少女", "女声 · 甜、偏亮"),
    VoiceOption("warm_bestie", "温暖闺蜜", "女声 · 亲和自然"),
    VoiceOption("gentle_senior", "温柔学姐", "女声 · 温柔沉稳"),
    VoiceOption("gentle_youth", "温润青年", "男声 · 清亮"),
    VoiceOption("gentleman", "温润男声", "男声 · 磁性"),
    VoiceOption("reliable_exec", "沉稳高管", "男声 · 低沉可靠"),
)
