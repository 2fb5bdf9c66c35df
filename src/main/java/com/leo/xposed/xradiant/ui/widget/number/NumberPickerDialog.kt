/*
 * Wraps a NumberPickerView in a themed alert dialog whose setters return the dialog so calls can
 * be chained. Range and step setters write straight to the picker's slider, and setStepSize also
 * switches the text field between whole-number and decimal input. Call setStepSize before
 * setValue, because setValue formats its text by the input type that setStepSize chose. show adds
 * OK and Cancel and displays the dialog. OK passes the slider's value, not the typed text, to the
 * callback, since the picker's watcher already carries accepted text over to the slider.
 */
package com.leo.xposed.xradiant.ui.widget.number

import android.content.Context
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BaseAlertDialogBuilder
import unnamed.AppContext

class NumberPickerDialog(context: Context) {
    private val builder: BaseAlertDialogBuilder =
        BaseAlertDialogBuilder(context, R.style.ThemeOverlay_MaterialAlertDialog_Centered_FullWidthButtons)
    private val view: NumberPickerView
    
    init {
        view = NumberPickerView(context)
        builder.setView(view)
    }
    
    /**
     * Takes the remainder after dividing by 1, so 2.5f gives 0.5 (true) and 2f gives 0 (false).
     */
    private fun hasDecimalPart(number: Float): Boolean {
        return number % 1 != 0f
    }
    
    /**
     * The neutral button clears focus and hides the soft keyboard before running the optional
     * listener, so no keyboard is left open once the dialog closes.
     */
    fun setCustomButton(textId: Int, listener: (() -> Unit)?): NumberPickerDialog {
        builder.setNeutralButton(textId) { _, _ ->
            view.clearFocus()
            val inputMethodManager = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            if (listener != null) {
                listener()
            }
        }
        
        return this
    }
    
    fun setMaxValue(value: Float): NumberPickerDialog {
        view.slider.valueTo = value
        return this
    }
    
    fun setMinValue(value: Float): NumberPickerDialog {
        view.slider.valueFrom = value
        return this
    }
    
    fun setStepSize(value: Float): NumberPickerDialog {
        view.slider.stepSize = value
        // A whole step such as 1 gives digit-only input, and setValue then writes whole numbers.
        view.count.inputType = if (!hasDecimalPart(value)) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        return this
    }
    
    fun setTitle(title: String): NumberPickerDialog {
        builder.setTitle(title)
        return this
    }
    
    fun setValue(value: Float): NumberPickerDialog {
        view.setValue(value)
        view.slider.value = value
        return this
    }
    
    /**
     * The OK and Cancel buttons are only attached here, so a dialog shown this way always has
     * them; the null Cancel listener just dismisses.
     */
    fun show(callBack: ((Float) -> Unit)?) {
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            view.clearFocus()
            val inputMethodManager = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            if (callBack != null) {
                callBack(view.slider.value)
            }
        }
        
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }
}
