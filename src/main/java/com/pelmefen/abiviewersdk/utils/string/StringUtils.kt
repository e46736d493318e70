/*
 * Groups stateless string helpers in one object: placeholder formatting, cutting text around a
 * separator, choosing plural strings from Android resources, numeric and length checks,
 * capitalizing, and HTML parsing. The plural methods form a chain. The public overloads check
 * parallel arrays of Plurals and resource ids and reduce them to one id per category. A private
 * overload then picks the first category that matches. Resource id 0 marks a category that was not
 * supplied.
 */
package com.pelmefen.abiviewersdk.utils.string

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Pair
import java.util.Locale
import java.util.regex.Pattern

object StringUtils {

    /**
     * Format adding a number | sum sequential to the param string where it is mandatory use {}
     * Es. "Catalogo-{}.html"
     */
    fun format(s: String, vararg args: Any?): String {
        var string = s
        // Each {…} group without nested braces becomes a positional %N$s in order, so
        // "Catalogo-{}.html" with argument 3 becomes "Catalogo-%1$s.html" and then
        // "Catalogo-3.html".
        val pattern = Pattern.compile("""\{[^{}]*\}""")

        var match = pattern.matcher(string)
        var matchCount = 0
        while (match.find()){
            matchCount++
            string = match.replaceFirst("%$matchCount\\\$s")
            // The matcher is rebuilt because the string just changed, and the old one would keep
            // scanning the previous text.
            match = pattern.matcher(string)
        }
        // Placeholders with no arguments give the literal "[ERROR]" instead of letting
        // String.format throw for a missing argument.
        return if(matchCount > 0 && args.isEmpty()) "[ERROR]"
        else String.format(string, *args)
    }

    /**
     * Returns the last sequence of string after certain char/string.
     * For example, it can be used to retrieve the extension of a file URL.
     * Es. "this.is.an.example", "."  result "example"
     */
    fun getLastElementAfterSplitByChar(string: String, splitChar: String): String {
        // When splitChar is absent, lastIndexOf returns -1, so the whole string comes back.
        return string.substring(string.lastIndexOf(splitChar) + 1)
    }

    /**
     * Returns the text before the first splitChar, so "a.b.c" with "." gives "a". splitChar must
     * be present, because a missing one gives -1 and substring throws.
     */
    fun getFirstElementAfterSplitByChar(string: String, splitChar: String): String {
        return string.substring(0, string.indexOf(splitChar))
    }

    /**
     * Method to retrieve properly formatter localized strings from plurals.
     */
    fun getQuantityString(context: Context?, quantities: Array<Plurals?>?, stringRes: IntArray?, count: Int, vararg formatArgs: Any?) =
        getQuantityString(context, quantities, stringRes, null, null, count, *formatArgs)

    /**
     * Returns null when there is no context, and throws unless both arrays are non-null, non-empty
     * and the same length, paired by index. The overload above passes null limits, so any FEW or
     * MANY entry throws there.
     */
    fun getQuantityString(context: Context?, quantities: Array<Plurals?>?, stringRes: IntArray?, fewLimits: Pair<Int, Int>?, manyLimits: Pair<Int, Int>?, count: Int, vararg formatArgs: Any?): String? {
        if (context == null) return null

        if (quantities == null || stringRes == null || quantities.isEmpty() || stringRes.isEmpty() || quantities.size != stringRes.size) {
            throw IllegalArgumentException("Arguments quantities and stringRes not properly configured. Check your code!")
        }

        var stringResZero = 0
        var stringResOne = 0
        var stringResTwo = 0
        var stringResFew = 0
        var stringResMany = 0
        var stringResOther = 0

        // Limits stay 0..0 when FEW or MANY is absent, and they are then ignored because that
        // category's id is still 0.
        var fewMin = 0
        var fewMax = 0
        var manyMin = 0
        var manyMax = 0

        for (index in quantities.indices) {
            // Null entries are skipped, and a later entry for the same category overwrites an
            // earlier one.
            quantities[index]?.let {
                when (it) {
                    Plurals.ZERO -> stringResZero = stringRes[index]
                    Plurals.ONE -> stringResOne = stringRes[index]
                    Plurals.TWO -> stringResTwo = stringRes[index]
                    Plurals.FEW -> {
                        stringResFew = stringRes[index]

                        if (fewLimits == null) {
                            throw IllegalArgumentException("Argument fewLimits not properly configured. Check your code!")
                        }

                        fewMin = fewLimits.first
                        fewMax = fewLimits.second

                    }
                    Plurals.MANY -> {
                        stringResMany = stringRes[index]

                        if (manyLimits == null) {
                            throw IllegalArgumentException("Argument manyLimits not properly configured. Check your code!")
                        }

                        manyMin = manyLimits.first
                        manyMax = manyLimits.second
                    }
                    Plurals.OTHER -> stringResOther = stringRes[index]
                }
            }
        }

        return getQuantityString(context, stringResZero, stringResOne, stringResTwo, stringResFew, stringResMany, stringResOther, fewMin, fewMax, manyMin, manyMax, count, *formatArgs)
    }

    /**
     * Categories are tried in a fixed order and the first match wins: zero for count <= 0, then
     * one, two, few and many by inclusive range, then other, and otherwise null. With [ONE, FEW,
     * OTHER], fewLimits (2, 4) and count 3, the few string is returned, while count 7 falls
     * through to other.
     */
    private fun getQuantityString(context: Context, stringResZero: Int, stringResOne: Int, stringResTwo: Int, stringResFew: Int, stringResMany: Int, stringResOther: Int, fewMin: Int, fewMax: Int, manyMin: Int, manyMax: Int, count: Int, vararg formatArgs: Any?) = when {
        count <= 0 && stringResZero != 0 -> {
            if (formatArgs.isEmpty()) context.getString(stringResZero)
            else context.getString(stringResZero, *formatArgs)
        }
        count == 1 && stringResOne != 0 -> {
            if (formatArgs.isEmpty()) context.getString(stringResOne)
            else context.getString(stringResOne, *formatArgs)
        }
        count == 2 && stringResTwo != 0 -> {
            if (formatArgs.isEmpty()) context.getString(stringResTwo)
            else context.getString(stringResTwo, *formatArgs)
        }
        stringResFew != 0 && count in fewMin..fewMax -> {
            if (formatArgs.isEmpty()) context.getString(stringResFew)
            else context.getString(stringResFew, *formatArgs)
        }
        stringResMany != 0 && count in manyMin..manyMax -> {
            if (formatArgs.isEmpty()) context.getString(stringResMany)
            else context.getString(stringResMany, *formatArgs)
        }
        stringResOther != 0 -> {
            if (formatArgs.isEmpty()) context.getString(stringResOther)
            else context.getString(stringResOther, *formatArgs)
        }
        else -> null
    }

    /**
     * Verify if a given string is numeric
     */
    fun isNumeric(str: String): Boolean {
        return try {
            // Any text Double.parseDouble accepts counts as numeric, so "1e3" and "NaN" return
            // true.
            java.lang.Double.parseDouble(str)
            true
        } catch (e: NumberFormatException) {
            false
        } catch (e: NullPointerException) {
            false
        }
    }

    /**
     * Removes last character from string
     */
    fun removeLastChar(value: String?): String? =
        if (!value.isNullOrEmpty()) value.substring(0, value.length - 1)
        else value

    fun isValidString(string: String?, minLenght: Int): Boolean {
        // A minLenght of 0 or less accepts every non-null string, including an empty one.
        return string != null && string.length >= minLenght
    }

    fun capitalizeFirstLetter(string: String?): String? {
        if (string != null && string.isNotEmpty()) {
            // Uppercasing follows the default locale, and one character may become more than one,
            // as "ß" becomes "SS".
            return string.substring(0, 1).uppercase(Locale.getDefault()) + string.substring(1)
        }
        return string
    }

    /**
     * API 24 and later use the flags overload in legacy mode, while older releases need the
     * deprecated single-argument form, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun fromHtml(source: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(source)
    }

}
