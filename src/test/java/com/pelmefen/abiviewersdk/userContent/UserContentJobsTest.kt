/*
 * Drives the real catalog and reader screens through AppHost on page 2 of a downloaded issue. A
 * bookmark or note is made there, then checked in the reader's archive screen and in the catalog
 * drawer's archive. It is then edited, deleted, or carried over a restart and removed along with
 * the issue. The helpers chain gestures: readerOnPage2 stores the catalog activity that
 * catalogArchive later reads. menu and open wait for the new screen to be on top. write and tab
 * idle the main looper so lists refresh before their texts are read. Both archives show the
 * content held by the UserContentDataManager singleton.
 */
package com.pelmefen.abiviewersdk.userContent

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IssueActionsController
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.sdk.reader.activity.NoteActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderActivity
import com.pelmefen.abiviewersdk.sdk.reader.activity.ReaderArchiveActivity
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Bookmarks and notes made in the reader of an issue downloaded from the stand-in, and the archives listing them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UserContentJobsTest {

    /**
     * readerOnPage2 and restart assign catalog, and catalogArchive reads it. catalog must
     * therefore be set before the archive is opened.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var catalog: Activity

    /** The reader of the free issue on page "2". */
    private fun readerOnPage2(): ReaderActivity {
        catalog = AppHost.startApp(app)
        return (AppHost.readIssue(catalog, ISSUE) as ReaderActivity).also {
            // One swipe towards the next screen moves the reader from the cover to the page
            // labelled 2.
            AppHost.swipe(it.findViewById(R.id.reader), -0.7f)
        }
    }

    /** Picks [item] in [activity]'s menu; the screen it opens. */
    private fun menu(activity: Activity, item: Int): Activity {
        shadowOf(activity).clickMenuItem(item)
        // Identity comparison: any activity other than this instance counts, even one of the same
        // class.
        AppHost.follow(app, 5) { AppHost.top() !== activity }
        return AppHost.top()!!
    }

    /** Taps the text of a note in an archive: the note's screen. */
    private fun open(archive: View, text: String): Activity {
        AppHost.tap(AppHost.findByText(archive, text)!!)
        // Waits until NoteActivity is on top, since the tap only asks the app to start it.
        AppHost.follow(app, 5) { AppHost.top() is NoteActivity }
        return AppHost.top()!!
    }

    private fun write(note: Activity, text: String) {
        note.findViewById<EditText>(R.id.usco_note_text).setText(text)
        // Saving taps the visible Save text, so the note screen's own click handler runs.
        AppHost.tap(AppHost.findByText(note.window.decorView, "Save")!!)
        // A short idle lets the save reach the manager and lets the open archives refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun tab(screen: View, title: String): List<String> {
        // Taps the tab titled title. After a second of looper time, returns every visible text of
        // screen.
        AppHost.tap(AppHost.findByText(screen, title)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return AppHost.texts(screen)
    }

    /** The catalog drawer's "Bookmarks and notes" screen. */
    private fun catalogArchive(): View {
        // The drawer opens without animation. A second of looper time then lets its items show so
        // findByText can reach them.
        catalog.findViewById<DrawerLayout>(R.id.catalog_drawer_layout).openDrawer(GravityCompat.START, false)
        AppHost.runUntil(1) { false }
        AppHost.tap(AppHost.findByText(catalog.findViewById(R.id.catalog_drawer), "Bookmarks and notes")!!)
        AppHost.runUntil(1) { false }
        // The archive is read from the catalog's frame layout, where the drawer item shows its
        // screen.
        return catalog.findViewById(R.id.catalog_frame_layout)
    }

    /**
     * The issue's label as formatted for the catalog. The catalog archive shows it above that
     * issue's entries.
     */
    private val issueLabel get() = CatalogDataManager.getInstance().getIssueById(app, ISSUE)!!.getLabel(CatalogViewModel.formatter)!!

    @Test
    fun aBookmarkToggledOnAPageShowsInBothArchivesAndOpensTheReaderOnThatPage() {
        val reader = readerOnPage2()
        // Toggles the bookmark on page 2. The swipe then moves the reader away, so returning to 2
        // is a visible change.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_bookmark)
        AppHost.swipe(reader.findViewById(R.id.reader), -0.7f)

        val archive = menu(reader, R.id.reader_menu_archive) as ReaderArchiveActivity
        // touch dispatches a real down and up event rather than performClick. Picking an entry
        // must finish the archive.
        AppHost.touch(AppHost.findByText(archive.window.decorView, "2")!!)
        assertTrue(archive.isFinishing)
        // The archive's result is handed to the reader as the system would deliver it. The
        // reader's subtitle must then show page 2 again.
        AppHost.returnResult(reader, archive.intent, archive)
        assertEquals("2", reader.supportActionBar?.subtitle)

        val bookmarks = catalogArchive()
        // The catalog archive lists the bookmark under the issue label.
        assertEquals(listOf("Bookmarks", "Notes", issueLabel, "2"), AppHost.texts(bookmarks))
        AppHost.touch(AppHost.findByText(bookmarks, "2")!!)
        // A new reader instance must open, not the earlier one.
        AppHost.follow(app) { AppHost.top() is ReaderActivity && AppHost.top() !== reader }
        AppHost.runUntil(1) { false }
        assertEquals("2", (AppHost.top() as AppCompatActivity).supportActionBar?.subtitle)
    }

    @Test
    fun aNoteWrittenOnAPageShowsInBothArchivesIsEditedAndDeletedAndABlankNoteIsNotKept() {
        val reader = readerOnPage2()
        // A note made only of a space is not stored.
        write(menu(reader, R.id.reader_menu_note), " ")
        assertTrue(UserContentDataManager.getInstance().getNotesForIssue(ISSUE).isEmpty())
        write(menu(reader, R.id.reader_menu_note), "Call the editor")

        val archiveScreen = menu(reader, R.id.reader_menu_archive)
        val archive = archiveScreen.findViewById<View>(R.id.usco_container)
        // The notes tab lists the page with an arrow, the text and an open link. The catalog
        // archive adds the issue label above them.
        assertEquals(listOf("Bookmarks", "Notes", "2 ➔", "Call the editor", "Open note ➔"), tab(archive, "Notes"))
        val catalogNotes = catalogArchive()
        assertEquals(listOf("Bookmarks", "Notes", issueLabel, "2 ➔", "Call the editor", "Open note ➔"), tab(catalogNotes, "Notes"))

        val note = open(archive, "Call the editor")
        assertEquals("Call the editor", note.findViewById<EditText>(R.id.usco_note_text).text.toString())
        write(note, "Call the editor at 9")
        // Both archives show the edit without being reopened.
        assertTrue(AppHost.texts(archive).contains("Call the editor at 9"))
        assertTrue(AppHost.texts(catalogNotes).contains("Call the editor at 9"))
        // A tap right after the list changes, before it is laid out again, is dropped.
        archive.findViewById<RecyclerView>(R.id.usco_archive_notes_recycler_view).adapter!!.notifyDataSetChanged()
        AppHost.tap(AppHost.findByText(archive, "Call the editor at 9")!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // Opens the note again and taps Delete on its screen.
        AppHost.tap(AppHost.findByText(open(archive, "Call the editor at 9").window.decorView, "Delete")!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // With its only note gone, each archive shows the empty message.
        assertEquals(listOf("Bookmarks", "Notes", "No notes yet"), AppHost.texts(archive))
        assertEquals(listOf("Bookmarks", "Notes", "No notes yet"), AppHost.texts(catalogNotes))

        // Saved blank, a stored note is deleted.
        archiveScreen.finish()
        write(menu(reader, R.id.reader_menu_note), "Short-lived")
        // With the archive and reader finished, the note is reached from the catalog archive
        // instead.
        reader.finish()
        // The stored note is opened from the catalog and saved empty.
        write(open(catalogNotes, "Short-lived"), "")
        assertEquals(listOf("Bookmarks", "Notes", "No notes yet"), AppHost.texts(catalogNotes))
    }

    @Test
    fun bookmarksAndNotesSurviveARestartAndGoWithTheDeletedIssue() {
        val reader = readerOnPage2()
        shadowOf(reader).clickMenuItem(R.id.reader_menu_bookmark)
        write(menu(reader, R.id.reader_menu_note), "Keep this")

        // restart reruns Application.onCreate, so the bookmark and note must be read back from
        // their stores.
        catalog = AppHost.restart(app)
        val archive = catalogArchive()
        assertEquals(listOf("Bookmarks", "Notes", issueLabel, "2"), AppHost.texts(archive))
        assertEquals(listOf("Bookmarks", "Notes", issueLabel, "2 ➔", "Keep this", "Open note ➔"), tab(archive, "Notes"))

        (catalog as IssueActionsController).actionIssueDelete(ISSUE)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting asks for confirmation, which the dialog's positive button gives. The looper
        // then runs so the deletion and list refresh happen.
        AppHost.runUntil(1) { false }
        // The catalog archive is still on the notes tab and empties along with the issue.
        assertEquals(listOf("Bookmarks", "Notes", "No notes yet"), AppHost.texts(archive))
        assertTrue(UserContentDataManager.getInstance().getBookmarksForIssue(ISSUE).isEmpty())
        assertTrue(UserContentDataManager.getInstance().getNotesForIssue(ISSUE).isEmpty())
        // The issue's files go in the background; later tests download it anew.
        AppHost.runUntil { !FileManager.getInstance().getIssueFilesystemDescriptor(ISSUE).getFileIssueSQLite().exists() }
    }

    companion object {
        /**
         * Id of the issue every test downloads and reads. AppHost treats it as a free issue.
         */
        const val ISSUE = "ILTIRRENO-LI-2"
    }
}
