package com.brasaza.gaia.core.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.brasaza.gaia.R

/**
 * Waiting dialog: a spinner on a transparent window, not cancelable by touches outside.
 */
class ProgressBarDialog(context: Context) : Dialog(context, R.style.Dialog_Default_Transparent) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress_bar)
        setCanceledOnTouchOutside(false)
    }
}
