/*
 * Opens a downloaded issue in the reader, turns one page, picks the stories menu item and checks
 * that the story screen shows the expected article text. AppHost's follow launches each activity
 * the app starts until StoryActivity is on top. runUntil then idles the main looper for two more
 * seconds so the story fragment can show its text.
 */
package com.pelmefen.abiviewersdk.sdk.story.activity

import com.pelmefen.abiviewersdk.R
import com.pelmefen.iltirreno.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StoryActivityTest {

    @Test
    fun thePagesStoryOpensWithItsText() {
        val app = RuntimeEnvironment.getApplication()
        val reader = AppHost.readIssue(AppHost.startApp(app), "ILTIRRENO-LI-2")
        // A negative fraction drags towards the next page.
        AppHost.swipe(reader.findViewById(R.id.reader), -0.7f)
        shadowOf(reader).clickMenuItem(R.id.reader_menu_stories)
        AppHost.follow(app, 5) { AppHost.top() is StoryActivity }
        // The condition never holds, so this just runs the looper for the full two seconds.
        AppHost.runUntil(2) { false }

        // single() requires the story fragment to show exactly one visible text.
        val story = AppHost.texts(AppHost.top()!!.findViewById(R.id.fragment_story)).single()
        assertTrue(story.startsWith("Nuovo ponte sull'Arno\n"))
        assertTrue(story.contains("Il nuovo ponte sull'Arno sarà pronto in due anni"))
    }
}
