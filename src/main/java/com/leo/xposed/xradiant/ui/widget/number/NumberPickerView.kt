/*
 * Lays out a slider above a centred numeric text field and keeps the two in step both ways.
 * Dragging the slider rewrites the text, and typing parses, snaps and clamps the text before
 * moving the slider. Each change from one side triggers a listener on the other side, so the
 * countChanging and sliderChanging flags mark which side started a change and let that echo be
 * swallowed once. The slider holds the real value; the text is only its display and input.
 */
package com.leo.xposed.xradiant.ui.widget.number

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.material.slider.Slider
import com.leo.xposed.xradiant.ui.widget.AViewGroup
import kotlin.math.max
import kotlin.math.min
import java.lang.Math.rint
import unnamed.AppContext

class NumberPickerView(context: Context) : AViewGroup(context) {
    val count: EditText
    /**
     * Set by the text watcher before it moves the slider, and cleared when the slider listener
     * swallows the resulting echo.
     */
    private var countChanging = false
    /**
     * The very first text change is ignored whatever caused it, and only this flag records that it
     * has passed.
     */
    private var initialized = false
    private var sliderChanging = false
    val slider: Slider
    
    init {
        slider = Slider(context).apply {
            layoutParams = AViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            valueFrom = 0f
            valueTo = 50f
            stepSize = 1f
            value = 0f
        }
        
        count = EditText(context).apply {
            layoutParams = AViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            inputType = InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(null, Typeface.BOLD)
        }
        
        addView(slider)
        addView(count)
        
        // A slider move that the user starts writes the text with sliderChanging set, so the
        // watcher skips that echo, and then ends with a haptic tick.
        slider.addOnChangeListener { _, value, _ ->
            // Skip the change caused by typing into the text field
            if (countChanging) {
                countChanging = false
                return@addOnChangeListener
            }
            
            sliderChanging = true
            setValue(value)
            
            val inputMethodManager = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val text = count.text
            // The cursor goes to the end only while an input method is active, so further typing
            // appends to the shown number.
            if (text != null && inputMethodManager.isActive) {
                count.setSelection(text.length)
            }
            
            slider.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        
        count.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            
            }
            
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!initialized) {
                    initialized = true
                    return
                }
                
                // Skip the change caused by moving the slider
                if (sliderChanging) {
                    sliderChanging = false
                    return
                }
                
                countChanging = true
                
                s?.let {
                    val value = it.toString()
                    // Empty text falls back to the minimum: with valueFrom 0, setValue writes "0".
                    // That nested change parses 0, finds it already on a step and moves the slider
                    // there. selectAll then lets the next keystroke replace the "0".
                    if (value.isEmpty()) {
                        setValue(slider.valueFrom)
                        this@NumberPickerView.count.selectAll()
                        return
                    }
                    
                    val extractedValue = extractAndFixNumbers(value)
                    if (extractedValue.isEmpty() || extractedValue == ".") {
                        setValue(slider.valueFrom)
                        this@NumberPickerView.count.selectAll()
                        return
                    }
                    
                    // Strings such as "1." or ".5" reach this point, and both parse as floats.
                    val parsedValue = extractedValue.toFloat()
                    // With from 0, to 50 and step 0.5, typing 2.3 snaps to 2.5, and typing 80
                    // clamps to 50.
                    val adjustedValue = makeValueConformToStepSize(
                        parsedValue,
                        slider.valueFrom,
                        slider.valueTo,
                        slider.stepSize
                    )
                    
                    // A value already on a step is sent straight to the slider. Any other value
                    // rewrites the text, and the nested change then sets the slider.
                    // When the slider already holds it, no slider change follows to clear the flag.
                    if (parsedValue == adjustedValue) {
                        if (slider.value != parsedValue) slider.value = parsedValue else countChanging = false
                    } else {
                        setValue(adjustedValue)
                        this@NumberPickerView.count.selectAll()
                    }
                }
            }
        })
    }
    
    /**
     * Keeps only digits and the first dot, so "a1.2.3" becomes "1.23".
     */
    private fun extractAndFixNumbers(input: String): String {
        return fixMultipleDecimalPoints(extractNumbers(input))
    }
    
    private fun extractNumbers(input: String): String {
        return Regex("[^0-9.]").replace(input, "")
    }
    
    private fun fixMultipleDecimalPoints(input: String): String {
        val dotIndex = input.indexOf('.')
        return if (dotIndex == -1) {
            input
        } else {
            val upToDot = input.substring(0, dotIndex + 1)
            var afterDot = input.substring(dotIndex + 1)
            afterDot = afterDot.replace(".", "")
            "$upToDot$afterDot"
        }
    }
    
    private fun makeValueConformToStepSize(
        inputValue: Float,
        valueFrom: Float,
        valueTo: Float,
        stepSize: Float
    ): Float {
        // rint rounds halves to the even step, so 2.5 steps round to 2. With from 1 and step 2, an
        // input of 6 gives 2.5 steps and snaps to 5.
        val steps = (inputValue - valueFrom) / stepSize
        val roundedSteps = rint(steps.toDouble()).toFloat()
        val adjustedValue = roundedSteps * stepSize + valueFrom
        return max(valueFrom, min(valueTo, adjustedValue))
    }
    
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        slider.layout(0, 0)
        count.layout(toHorizontalCenter(count, this), slider.measuredHeight)
    }
    
    /**
     * Height is the sum of the slider's and the text field's measured heights, because the field
     * sits directly below the slider; the width comes from super.onMeasure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        autoMeasure(slider)
        autoMeasure(count)
        setMeasuredDimension(measuredWidth, slider.measuredHeight + count.measuredHeight)
    }
    
    /**
     * Whole-number input truncates, so 2.7 shows "2". Decimal input shows Float.toString, so 3f
     * shows "3.0".
     */
    fun setValue(value: Float) {
        count.setText(if (count.inputType == InputType.TYPE_CLASS_NUMBER) value.toInt()
            .toString() else value.toString())
    }
}
