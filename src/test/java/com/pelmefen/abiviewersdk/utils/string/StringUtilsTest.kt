package com.pelmefen.abiviewersdk.utils.string

import org.junit.Assert.assertEquals
import org.junit.Test

class StringUtilsTest {

    @Test
    fun formatNumbersPlaceholdersByPosition() {
        assertEquals("Catalogo-3-x.html", StringUtils.format("Catalogo-{}-{a}.html", 3, "x"))
        assertEquals("[ERROR]", StringUtils.format("Catalogo-{}.html"))
        assertEquals("plain", StringUtils.format("plain"))
    }

    @Test
    fun lastElementSkipsTheWholeSeparator() {
        assertEquals("example", StringUtils.getLastElementAfterSplitByChar("this.is.an.example", "."))
        assertEquals("b", StringUtils.getLastElementAfterSplitByChar("a::b", "::"))
        assertEquals("abc", StringUtils.getLastElementAfterSplitByChar("abc", "."))
    }
}
