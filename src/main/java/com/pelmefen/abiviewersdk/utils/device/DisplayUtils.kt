/*
 * Converts dp to pixels with the screen density and hides the soft keyboard for a view.
 */
package com.pelmefen.abiviewersdk.utils.device

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

object DisplayUtils {

    /**
     * Rounds to nearest: 10 dp at density 2.625 is 26.25, giving 26.
     */
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    fun hideSoftInput(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
