/*
 * Walks through the reader for one downloaded issue: opening at the first page or a given page,
 * swiping, moving to the page chosen in the Pages, Contents and Search screens, and toggling
 * bookmarks. The test sets catalog once the issue is downloaded, and open launches ReaderActivity
 * through ActivityLauncher from it, so open may only run after that. choose taps a toolbar action,
 * launches the screen it starts, lets the caller work that screen, backs out if it is still open
 * and hands its result back to the reader. shownPage then reads the id of the PDF page on screen.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewer.reader.Reader
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.reader.reader.adapter.VPPDFPage
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.catalog.activity.CatalogActivity
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReaderActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val issueId = "ILTIRRENO-LI-2"

    /**
     * Set by the test before open is first called; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var catalog: Activity

    private fun open(startingPageId: String?): ReaderActivity {
        // A null startingPageId opens the issue at its first page, as the test checks with p1.
        ActivityLauncher.getInstance().launchReaderActivity(catalog, issueId, "Livorno", startingPageId)
        return AppHost.launch(app, AppHost.nextActivity(app)!!) as ReaderActivity
    }

    private fun ReaderActivity.shownPage(): String? {
        AppHost.runUntil { pager.getCurrentPage() != null }
        // The shown page's first item names the page only if it is a VPPDFPage; any other item, or
        // no page, gives null.
        return (pager.getCurrentPage()?.items?.firstOrNull() as? VPPDFPage)?.wrappedPage?.id
    }

    private val ReaderActivity.pager: Reader get() = findViewById(R.id.reader)

    /** Taps [action] in the reader's toolbar, lets [use] work the screen it opens, then that screen's answer goes back to the reader. */
    private fun ReaderActivity.choose(action: String, use: (Activity) -> Unit) {
        AppHost.tap(AppHost.findByText(window.decorView, action)!!)
        val intent = AppHost.nextActivity(app)!!
        val screen = AppHost.launch(app, intent)
        use(screen)
        // Only a screen still open is backed out of, so each choice ends with a finished screen
        // before its result is passed on.
        if (!screen.isFinishing) screen.onBackPressed()
        // Hands the screen's outcome to this reader for the intent that started it, so the next
        // shownPage sees the chosen page.
        AppHost.returnResult(this, intent, screen)
    }

    private fun Activity.rows(): RecyclerView = findViewById(R.id.reader_list)

    private fun Activity.tapRow(text: String) {
        // Rows may be filled after launch, so the tap waits, with a bound of 2, until the text
        // appears.
        AppHost.runUntil(2) { AppHost.findByText(window.decorView, text) != null }
        AppHost.tap(AppHost.findByText(window.decorView, text)!!)
    }

    private fun Activity.search(query: String) {
        val field = findViewById<EditText>(R.id.reader_query)
        field.setText(query)
        // Fires the search action as the keyboard would, so the screen runs its query without a
        // typed Enter.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun theReaderShowsTheIssuePagesAndMovesToThePageItsScreensChoose() {
        AppHost.start(app)
        catalog = AppHost.launch(app, Intent(app, CatalogActivity::class.java))
        assertTrue(AppHost.downloadIssue(catalog, issueId))

        val reader = open(null)
        assertEquals("p1", reader.shownPage())
        // A tap on the page hides the toolbar, and the next shows it.
        AppHost.touch(reader.pager)
        assertFalse(reader.supportActionBar!!.isShowing)
        AppHost.touch(reader.pager)

        // Two swipes from p1 reach p3.
        AppHost.swipe(reader.pager, -0.7f)
        AppHost.swipe(reader.pager, -0.7f)
        assertEquals("p3", reader.shownPage())

        reader.choose("Pages") { it.tapRow("1") }
        assertEquals("p1", reader.shownPage())
        reader.choose("Contents") { it.tapRow("Nuovo ponte sull'Arno\nLavori in primavera") }
        assertEquals("p2", reader.shownPage())
        // The search for the term finds it on page 4, and tapping that result moves the reader
        // there.
        reader.choose("Search") { it.search("Picchi"); it.tapRow("Page 4") }
        assertEquals("p4", reader.shownPage())
        fun bookmarked() = UserContentDataManager.getInstance().getBookmarksForIssue(issueId).values.flatMap { it.objectIdList }
        // The bookmark item toggles: the first click stores one bookmark for p4, the page shown,
        // and the second removes it.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_bookmark)
        assertEquals(listOf("p4"), bookmarked())
        shadowOf(reader).clickMenuItem(R.id.reader_menu_bookmark)
        assertEquals(emptyList<String>(), bookmarked())
        // The query comes back; an empty one finds nothing.
        reader.choose("Search") { screen ->
            assertEquals("Picchi", screen.findViewById<EditText>(R.id.reader_query).text.toString())
            // The two rows are the earlier query's results, shown again without a new search.
            assertEquals(2, screen.rows().adapter!!.itemCount)
            screen.search("")
            assertEquals(0, screen.rows().adapter!!.itemCount)
        }
        // Backing out without choosing leaves the reader on p4.
        assertEquals("p4", reader.shownPage())

        // A second reader opened at p3 starts there.
        assertEquals("p3", open("p3").shownPage())
    }
}
