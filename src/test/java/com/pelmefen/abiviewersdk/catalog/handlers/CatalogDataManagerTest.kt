/*
 * Fetches the catalog through CatalogDataManager and checks what it keeps. A successful fetch for
 * the known application id stores seven issues. Each issue carries a paid flag, store skus, a
 * label and a magazine edition, and the edition keys keep their order. A fetch for an unknown id
 * fails but leaves the stored list as it was. The data set listener receives one start/finish pair
 * per fetch, flagged true only when data changed. Issue prices come from PurchasesManager, and a
 * price change reported there reaches the catalog's price listeners.
 */
package com.pelmefen.abiviewersdk.catalog.handlers

import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager.FetchCatalogResultState
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnIssuePricesChangeListener
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CatalogDataManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Turns the callback API into a call that returns its result: success and error both store the
     * state, so the caller sees SUCCESS or FAIL. The result is null if AppHost.runUntil gives up
     * first.
     */
    private fun fetch(appId: String): FetchCatalogResultState? {
        var result: FetchCatalogResultState? = null
        CatalogDataManager.getInstance().fetchCatalog(app, WSCatalogDescriptor().setApplicationId(appId).setPlatform("android").setLevel("full"),
            object : OnFetchDataListener<FetchCatalogResultState> {
                override fun onFetchSuccess(data: FetchCatalogResultState) { result = data }
                override fun onFetchError(data: FetchCatalogResultState, error: Throwable?) { result = data }
            })
        AppHost.runUntil { result != null }
        return result
    }

    @Test
    fun fetchStoresTheServedCatalogAndAFailedOneKeepsIt() {
        // CatalogDataManager is reached through getInstance, so each test fetches for itself
        // rather than relying on the order tests run in.
        AppHost.start(app)
        val manager = CatalogDataManager.getInstance()
        val events = mutableListOf<String>()
        manager.addOnDataSetChangeListener(object : OnCatalogDataSetChangeListener {
            override fun onUpdateStart() { events += "start" }
            override fun onUpdateFinish(hasAnyChanged: Boolean) { events += "finish $hasAnyChanged" }
        })

        // The known application id must return SUCCESS and exactly seven issues.
        assertEquals(FetchCatalogResultState.SUCCESS, fetch("ILTIRRENO"))
        assertEquals(7, manager.getIssueList(app).size)
        val issue = manager.getIssueById(app, "ILTIRRENO-LI-3")!!
        assertFalse(issue.isFree)
        assertEquals(listOf("iltirreno_li_3"), issue.getStoreProductContentList()?.map { it.getStoreProductSku() })
        // This issue's label is today's date formatted as a long date in the default locale, so
        // the assertion uses the current date.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(Date()), issue.getLabel(CatalogViewModel.formatter))
        assertEquals("Inserto del sabato", manager.getIssueById(app, "ILTIRRENO-SB-1")?.getLabel(CatalogViewModel.formatter))
        // Asking for one magazine id returns only the issue of that magazine.
        assertEquals(listOf("ILTIRRENO-MAG-1"), manager.getIssueListForMagazineIds(app, listOf("ILTIRRENO-MAG")).map { it.id })
        // Edition keys come back in this exact order, not sorted.
        assertEquals(listOf("ILTIRRENO-LI", "ILTIRRENO-PI", "ILTIRRENO-SB", "ILTIRRENO-MAG"), manager.magazineEditionMap.keys.toList())

        // An unknown application id fails, and the count stays 7: a failed fetch doesn't clear
        // what was stored.
        assertEquals(FetchCatalogResultState.FAIL, fetch("OTHER"))
        assertEquals(7, manager.getIssueList(app).size)
        // Both fetches send start and finish, and the failed one reports that nothing changed.
        assertEquals(listOf("start", "finish true", "start", "finish false"), events)
    }

    @Test
    fun issuePricesAreTheStoresAndItsChangesReachThePriceListeners() {
        AppHost.start(app)
        assertEquals(FetchCatalogResultState.SUCCESS, fetch("ILTIRRENO"))
        val manager = CatalogDataManager.getInstance()
        var changes = 0
        manager.addOnPricesChangedListener(object : OnIssuePricesChangeListener {
            override fun onPricesChanged() { changes++ }
        })
        // requestIssuePrices suspends, so runBlocking waits for the prices before the assertions
        // read them.
        runBlocking { manager.requestIssuePrices(app, manager.getIssueList(app)) }
        assertEquals("1,50 €", manager.getIssueById(app, "ILTIRRENO-LI-3")?.getPrice(app))
        assertNull(manager.getIssueById(app, "ILTIRRENO-LI-2")?.getPrice(app))

        // A price change reported to PurchasesManager reaches the catalog's listener
        // asynchronously, hence the poll for at least one change.
        PurchasesManager.getInstance().onItemsPriceChanged(arrayListOf("iltirreno_li_3"))
        assertTrue(AppHost.runUntil { changes > 0 })
    }
}
