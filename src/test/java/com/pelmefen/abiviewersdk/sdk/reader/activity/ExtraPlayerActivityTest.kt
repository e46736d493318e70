/*
 * Opens the extras of a downloaded issue from the reader and checks each player screen: an audio
 * extra played by ExoPlayer, an image gallery and a web link. tapExtraOnPage starts the app, opens
 * the issue, swipes to the wanted page and taps the first view belonging to a VPPageObject. It
 * then waits for ExtraPlayerActivity to come on top and returns that activity's root view. Each
 * test inspects that root view's children.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.pelmefen.abiviewer.reader.Reader
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.reader.reader.adapter.VPPageObject
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The extras on the pages of an issue downloaded from the stand-in, opened by a tap on their areas. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExtraPlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Taps the extra's area on page [position] of the reader: the player it opens. */
    private fun tapExtraOnPage(position: Int): View {
        val reader = AppHost.readIssue(AppHost.startApp(app), "ILTIRRENO-LI-2")
        val pager = reader.findViewById<Reader>(R.id.reader)
        // Each swipe of 0.7 of the width to the left moves one page forward, so position swipes
        // reach page position, counting from 0.
        repeat(position) { AppHost.swipe(pager, -0.7f) }
        AppHost.runUntil { pager.getCurrentPage() != null }
        // An extra's area is recognised by its class being nested in VPPageObject; the first such
        // view on the current page is used.
        val area = AppHost.views(pager.getCurrentPage()!!.view).first { it.javaClass.enclosingClass == VPPageObject::class.java }
        // A view with no width yet cannot be hit, so the touch waits for layout.
        AppHost.runUntil { area.width > 0 }
        AppHost.touch(area)
        // Waits, through whatever activities the touch starts, until ExtraPlayerActivity is on
        // top.
        AppHost.follow(app, 5) { AppHost.top() is ExtraPlayerActivity }
        return AppHost.top()!!.window.decorView
    }

    @Test
    fun theAudioExtraPlaysWithExoPlayersControls() {
        // single() fails if the screen has no PlayerControlView or more than one.
        val controls = AppHost.views(tapExtraOnPage(0)).filterIsInstance<PlayerControlView>().single()
        assertTrue(controls.isShown)
        // The player's clock is the system's, which moves on only as the host lets time pass.
        assertTrue(AppHost.runUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            controls.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED)
        })
        // The media item must be the audio file of the issue's e1 extra.
        assertTrue(controls.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/extras/e1/audio.wav"))
        // The URI emitted again gets a new player, and the one it replaces is released.
        val first = controls.player!!
        (AppHost.top() as ExtraPlayerActivity).viewModel.getAudioData(app)
        AppHost.runUntil(1) { controls.player !== first }
        // A released ExoPlayer reports STATE_IDLE, which is what shows that the replaced player
        // was released.
        assertEquals(Player.STATE_IDLE, first.playbackState)
    }

    @Test
    fun theGalleryShowsItsImages() {
        val gallery = tapExtraOnPage(1)
        // This is a function rather than a value, so each call finds the image shown at that
        // moment.
        val image = { AppHost.views(gallery).firstOrNull { it.id == R.id.abi_extra_gallery_item_image && it.isShown } as ImageView? }
        assertTrue(AppHost.runUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            image()?.drawable is BitmapDrawable
        })
        // The path is relative to the test's working directory, and only the top-left pixel of the
        // served file and the shown bitmap is compared.
        val served = BitmapFactory.decodeFile(File("stubs/server/data/issue/image1.png").path)
        assertEquals(served.getPixel(0, 0), (image()!!.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        // The gallery also shows its caption text.
        assertTrue(AppHost.texts(gallery).contains("Prima"))
    }

    @Test
    fun theLinkOpensItsPage() {
        val web = AppHost.views(tapExtraOnPage(2)).filterIsInstance<WebView>().single()
        // Robolectric's WebView shadow records the last URL loaded, which must be the link extra's
        // page.
        assertEquals("https://www.newspaper.example/", shadowOf(web).lastLoadedUrl)
    }
}
