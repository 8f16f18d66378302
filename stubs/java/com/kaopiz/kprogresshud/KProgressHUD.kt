// Small working replacement of the KProgressHUD library (not served by any Maven registry): a progress
// dialog with a spinner and a label, built in code on android.app.Dialog, with the members the app calls.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private val label = TextView(context).apply { setTextColor(Color.WHITE); visibility = View.GONE }
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(0xCC000000.toInt())
            addView(ProgressBar(context))
            addView(label)
        })
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** The only style the app uses is the spinner, which is what this dialog shows. */
    fun setStyle(style: Style) = this

    fun setCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }

    /** The platform spinner keeps its own speed. */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply {
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(dimAmount)
    }

    fun setLabel(text: String?) = apply {
        label.text = text
        label.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
