/*
 * Checks which issues CatalogViewModel lists for each configured catalog panel. Before each test
 * the app starts, the magazine is chosen, and fetchCatalog runs until its LiveData reports
 * SUCCESS, so every test reads the same fetched catalog. getIssueList is called with a fragment
 * built for a panel index and, for some panels, a sort criterion or a chosen day string. The tests
 * cover the latest, supplements, today and archive panels, plus a fragment with no index.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueFilterGridFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueGridFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueMainFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueSortGridFragment
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager.FetchCatalogResultState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/** The panels of res/raw/vdk_ui_configuration.json (0 today, 1 latest, 2 supplements, 3 archive) over the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class CatalogViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val viewModel = CatalogViewModel()

    @Before
    fun fetchStandInCatalog() {
        AppHost.start(app)
        MagazineDataManager.getInstance().setMagazineId(app, "ILTIRRENO")
        viewModel.fetchCatalog(app)
        // The wait ends as soon as any result is posted, successful or not; the next line then
        // requires it to be SUCCESS.
        assertTrue(AppHost.runUntil { viewModel.fetchCatalogResultLiveData.value != null })
        assertEquals(FetchCatalogResultState.SUCCESS, viewModel.fetchCatalogResultLiveData.value?.getContentIfNotHandled())
    }

    private fun List<IIssue>.ids() = map { it.id }

    @Test
    fun panelsKeepTheChosenMagazineAndRemoveOrKeepOnlyInserts() {
        val latest = viewModel.getIssueList(NewsstandIssueMainFragment.newInstance("1"), app)
        // The latest panel is compared as a set here, because its order is checked separately on
        // the next line: newest publication date first.
        assertEquals(setOf("ILTIRRENO-LI-3", "ILTIRRENO-PI-3", "ILTIRRENO-LI-2", "ILTIRRENO-PI-2", "ILTIRRENO-LI-1"), latest.ids().toSet())
        assertEquals(latest.sortedByDescending { it.publicationDate }, latest)
        // The supplements panel lists only the one insert issue, which the latest panel above
        // leaves out.
        assertEquals(listOf("ILTIRRENO-SB-1"), viewModel.getIssueList(NewsstandIssueGridFragment.newInstance("2"), app).ids())
        // A fragment made without a panel index lists nothing.
        assertEquals(emptyList<String>(), viewModel.getIssueList(NewsstandIssueMainFragment.newInstance(), app).ids())
    }

    @Test
    fun todayPanelListsTheNewestDayWithTheChosenEditionFirst() {
        val criteria = viewModel.getSortCriteriaList(app)
        // The sort criteria are the editions in this order, so criteria[0] is Livorno and
        // criteria[1] is Pisa.
        assertEquals(listOf("Livorno", "Pisa", "Inserto"), criteria.map { it.name })
        val today = NewsstandIssueSortGridFragment.newInstance("0")
        // With Pisa chosen, its issue of the newest day comes first; with Livorno chosen, the
        // Livorno issue leads.
        assertEquals(listOf("ILTIRRENO-PI-3", "ILTIRRENO-LI-3"), viewModel.getIssueList(today, app, criteria[1]).ids())
        assertEquals(listOf("ILTIRRENO-LI-3", "ILTIRRENO-PI-3"), viewModel.getIssueList(today, app, criteria[0]).ids())
        // A sort grid built for panel 1 lists nothing, even when a criterion is given.
        assertEquals(emptyList<String>(), viewModel.getIssueList(NewsstandIssueSortGridFragment.newInstance("1"), app, criteria[0]).ids())
        // The test catalog adds today's unpublished Livorno issue: the chosen edition's two issues keep their order.
        CatalogDataManager.getInstance().setTestCatalogModeEnabled(true)
        val listed = viewModel.getIssueList(today, app, null)
        // The expected order is the unsorted list stable-sorted on a Boolean: false sorts before
        // true, so the chosen edition's issues move to the front and each group keeps its relative
        // order.
        assertEquals(listed.sortedBy { it.magazineEditionId != criteria[0].id }.ids(), viewModel.getIssueList(today, app, criteria[0]).ids())
        // Test mode is switched off again so other tests see the normal catalog; this line is
        // skipped if the assertion above fails.
        CatalogDataManager.getInstance().setTestCatalogModeEnabled(false)
    }

    @Test
    fun archivePanelOffersTheEarlierDaysAndListsTheChosenOne() {
        // Formats the day that lies daysAgo before today, at 06:00 local time, in the default
        // locale's full date style, which is the form the archive criteria take.
        fun day(daysAgo: Long) = DateFormat.getDateInstance(DateFormat.FULL)
            .format(Date.from(LocalDate.now().minusDays(daysAgo).atTime(6, 0).atZone(ZoneId.systemDefault()).toInstant()))
        val archive = NewsstandIssueFilterGridFragment.newInstance("3")
        val criteria = viewModel.getSelectingCriteriaList(archive, app)
        // The archive offers yesterday and the day before, newest first; today is not among them.
        assertEquals(listOf(day(1), day(2)), criteria)
        // The chosen day is passed lowercased and selects both editions' issues of yesterday.
        assertEquals(setOf("ILTIRRENO-LI-2", "ILTIRRENO-PI-2"), viewModel.getIssueList(archive, app, criteria[0].lowercase()).ids().toSet())
        // With no day chosen, the archive lists nothing.
        assertEquals(emptyList<String>(), viewModel.getIssueList(archive, app, null).ids())
    }
}
