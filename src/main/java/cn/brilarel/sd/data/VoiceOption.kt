package cn.brilarel.sd.data

// 声线选项：key 为声线标识，label 为显示名，desc 为描述。
data class VoiceOption(val key: String, val label: String, val desc: String)
