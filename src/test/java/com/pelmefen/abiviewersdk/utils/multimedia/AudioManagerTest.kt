/*
 * Checks that AudioManager.stopPlaying halts playback, even after playback was started twice and
 * its duration was queried, so no completion reaches the listener. ShadowMediaPlayer is given a
 * 1000 ms media entry for an empty file. The main looper then runs for two seconds, past the point
 * where that media would complete.
 */
package com.pelmefen.abiviewersdk.utils.multimedia

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AudioManagerTest {

    @Test
    fun stopPlayingStopsThePlayerAfterASecondPlayOrADurationQuery() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "note.mp4").apply { writeText("") }
        // Registers 1000 ms as the duration and 0 ms as the preparation delay for the file's path,
        // so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        var completions = 0
        val audio = AudioManager(app)
        audio.setOnAudioManagerEventListener(object : AudioManager.OnAudioManagerEventListener {
            override fun onPlayerCompletion() { completions++ }
            override fun onPlayerTime(currentMillis: Long, totalMillis: Long) {}
            override fun onRecorderCompletion() {}
            override fun onRecorderTime(millis: Long) {}
        })
        audio.startPlaying(file)
        // The second start on the same file and the duration query are the cases stopPlaying must
        // still handle.
        audio.startPlaying(file)
        assertEquals(1000, audio.getDuration(file))
        assertTrue(audio.isPlaying())
        audio.stopPlaying()
        // Two seconds is longer than the 1000 ms media, so a player left running would report a
        // completion here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, completions)
    }
}
