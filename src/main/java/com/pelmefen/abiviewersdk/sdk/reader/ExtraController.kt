package com.pelmefen.abiviewersdk.sdk.reader

import android.content.Context
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher

/**
 * Opens a tapped extra: a story in the story screen, media, galleries and web content in the
 * extra player. Returns false for what it does not open (page links, unknown types), which the
 * reader handles itself.
 */
class ExtraController {

    fun handleExtraClick(context: Context, extraContent: IExtraContent): Boolean {
        return when (extraContent.type) {
            IExtraContent.Type.STORY -> {
                ActivityLauncher.getInstance().launchStoryActivity(context, extraContent.issueId, extraContent.definitionForStory?.storyId)
                true
            }
            IExtraContent.Type.AUDIO, IExtraContent.Type.VIDEO, IExtraContent.Type.GALLERY,
            IExtraContent.Type.LINK, IExtraContent.Type.HTML -> {
                ActivityLauncher.getInstance().launchExtraActivity(context, extraContent.issueId, extraContent.id)
                true
            }
            else -> false
        }
    }
}
