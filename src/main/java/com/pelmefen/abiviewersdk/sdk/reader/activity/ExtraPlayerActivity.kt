/*
 * Takes an issue id and an extra content id from the intent, looks up the extra through
 * ExtraPlayerViewModel and picks what plays it from the extra's type. Audio, galleries, links and
 * HTML are shown in a fragment placed in the container. For a video, the activity only waits for
 * the view model to post a URI, hands that URI to an external viewer and closes. A missing extra
 * or an unhandled type closes the screen at once.
 */
package com.pelmefen.abiviewersdk.sdk.reader.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.pelmefen.abiviewersdk.databinding.UscoActivityContainerBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.reader.extra.ExtraAudioFragment
import com.pelmefen.abiviewersdk.reader.extra.ExtraGalleryFragment
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ExtraPlayerViewModel
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment

/**
 * Plays one extra of an issue: audio and galleries in their fragments, links and HTML in the web
 * view fragment, a video in the device's video player.
 */
class ExtraPlayerActivity : BaseActivity<ExtraPlayerViewModel, UscoActivityContainerBinding>(),
    BaseWebViewFragment.DataProvider {

    override val viewModel: ExtraPlayerViewModel by viewModels()

    override fun bindingInflater(inflater: LayoutInflater): UscoActivityContainerBinding =
        UscoActivityContainerBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both ids reach the view model before super.onCreate, so anything the base activity's
        // setup reads from the view model already has them; a missing extra gives null.
        viewModel.issueId = intent.getStringExtra(EXTRA_ISSUE_ID)
        viewModel.extraContentId = intent.getStringExtra(EXTRA_CONTENT_ID)
        super.onCreate(savedInstanceState)

        val extraContent = viewModel.getExtraContent()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = extraContent?.title

        // Null means no fragment will be placed: a video plays outside this screen and every other
        // case ends it.
        val fragment: Fragment? = when (extraContent?.type) {
            IExtraContent.Type.AUDIO -> ExtraAudioFragment.newInstance()
            IExtraContent.Type.GALLERY -> ExtraGalleryFragment.newInstance()
            IExtraContent.Type.LINK, IExtraContent.Type.HTML -> BaseWebViewFragment.newInstance()
            IExtraContent.Type.VIDEO -> {
                // The observer is tied to this activity's lifecycle, so the URI is acted on only
                // while the screen is active.
                viewModel.videoUriLiveData.observe(this) { uri ->
                    uri?.let {
                        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(it, "video/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    }
                    // The screen finishes whether or not a URI came, so a null URI just closes it
                    // without playing anything.
                    finish()
                }
                viewModel.getVideoData(this)
                null
            }
            else -> {
                finish()
                null
            }
        }
        // On a recreation the fragment manager restores the fragment it had, so adding one again
        // would stack a second copy.
        if (fragment != null && savedInstanceState == null) {
            launchFragment(binding.uscoContainer.id, fragment)
        }
    }

    /**
     * The web view fragment asks its host for content through DataProvider, and the answer comes
     * straight from the view model, which holds the loaded extra.
     */
    override fun getData(fragment: BaseWebViewFragment): BaseWebViewFragment.Data? = viewModel.getData()

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_CONTENT_ID = "extra_content_id"

        // Null ids are put as null extras, which onCreate reads back as null.
        fun launchActivity(context: Context, issueId: String?, extraContentId: String?) {
            val intent = Intent(context, ExtraPlayerActivity::class.java)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_CONTENT_ID, extraContentId)
            context.startActivity(intent)
        }
    }
}
