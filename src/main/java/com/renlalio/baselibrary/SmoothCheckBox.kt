package com.renlalio.baselibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

/** 协议勾选框：点击切换 isChecked */
class SmoothCheckBox(context: Context, attrs: AttributeSet? = null) : CheckBox(context, attrs)
