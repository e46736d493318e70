package com.pelmefen.abiviewer.core

import com.pelmefen.abiviewer.core.renderer.models.FitPolicy
import com.shockwave.pdfium.util.Size
import org.junit.Assert.assertEquals
import org.junit.Test

class PageSizeCalculatorTest {

    private val a4 = Size(595, 842)

    private fun fit(policy: FitPolicy, view: Size, page: Size = a4): String =
        PageSizeCalculator(policy, page, page, view, true).calculate(page).let { "${it.width} x ${it.height}" }

    @Test
    fun pagesKeepTheirShapeAndFitTheSideThePolicyNames() {
        // The whole page shows: a portrait screen bounds its width, half a landscape screen its height.
        assertEquals("1080.0 x 1528.0", fit(FitPolicy.BOTH, Size(1080, 1920)))
        assertEquals("763.0 x 1080.0", fit(FitPolicy.BOTH, Size(960, 1080)))
        assertEquals("1080.0 x 1528.0", fit(FitPolicy.WIDTH, Size(1080, 1000)))
        assertEquals("1356.0 x 1920.0", fit(FitPolicy.HEIGHT, Size(1080, 1920)))
        // A page the renderer could not read has no size.
        assertEquals("0.0 x 0.0", fit(FitPolicy.BOTH, Size(1080, 1920), Size(0, 0)))
    }
}
