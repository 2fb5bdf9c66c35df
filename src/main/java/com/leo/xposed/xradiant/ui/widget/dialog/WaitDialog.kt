package com.leo.xposed.xradiant.ui.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.DialogWaitBinding

/**
 * A modal progress dialog with a message (dialog_wait). It cannot be cancelled by the user;
 * dismiss() may be called from any thread.
 */
class WaitDialog(context: Context) : AlertDialog(context) {
    private val binding = DialogWaitBinding.inflate(LayoutInflater.from(context))

    init {
        setView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setText(text: String): WaitDialog {
        binding.root.findViewById<TextView>(R.id.tv_msg)?.text = text
        return this
    }
}
