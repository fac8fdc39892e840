package cn.brilarel.sd.ui.screens
