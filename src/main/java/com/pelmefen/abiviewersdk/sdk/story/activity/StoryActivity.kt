/*
 * Hosts a StoryFragment that shows the stories of one issue and can open at a given story.
 * launchActivity passes the issue and story ids as extras. onCreate copies them into
 * StoryViewModel, loads the stories, sets up the toolbar and an optional banner ad, then tells the
 * fragment which item to show. While alive, the activity listens to IssueDataManager and refreshes
 * a story's item when that story finishes downloading, unregistering in onDestroy.
 */
package com.pelmefen.abiviewersdk.sdk.story.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.VdkActivityStoryBinding
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.sdk.adv.AdvUtils
import com.pelmefen.abiviewersdk.sdk.story.viewModels.StoryViewModel
import com.pelmefen.abiviewersdk.story.fragment.StoryFragment
import com.pelmefen.abiviewersdk.ui.BaseActivity
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import com.google.android.gms.ads.admanager.AdManagerAdView

@SuppressLint("NewApi")
class StoryActivity : BaseActivity<StoryViewModel, VdkActivityStoryBinding>(), OnIssueLocalStateChangeListener {
    override val viewModel: StoryViewModel by viewModels()

    /**
     * Created only when AdvUtils.advEnabled returns true, so pause, resume and destroy test
     * isInitialized before touching it.
     */
    private lateinit var mStoryAdView: AdManagerAdView


    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is loaded before super.onCreate because the dark theme must be set before
        // the activity inflates its layout.
        viewModel.load(this)
        if (viewModel.isNightModeSelected) {
            setTheme(R.style.ActivityTheme_Story_Dark)
        }

        super.onCreate(savedInstanceState)
        // A missing issue id becomes an empty string and a missing story id stays null, which
        // later selects the first story.
        viewModel.issueId = intent.extras?.getString(EXTRA_ISSUE_ID, "")
        viewModel.storyId = intent.extras?.getString("story_id", null)
        viewModel.loadStories();

        setupAdvContainer()

        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.str_stories_title)
        // The subtitle is set only when both the issue id and the label derived from it pass
        // StringUtils.isValidString.
        if (StringUtils.isValidString(viewModel.issueId, 1)) {

            val issueLabel = viewModel.getIssueLabel(this@StoryActivity)
            if (StringUtils.isValidString(issueLabel, 1)) {
                supportActionBar?.subtitle = issueLabel
            }
        }
        // Paired with the unregister in onDestroy; without it the manager would keep calling back
        // into a destroyed activity.
        IssueDataManager.getInstance().registerForIssueLocalStateChange(this)

        if (AdvUtils.advEnabled(this)) {
            mStoryAdView = AdManagerAdView(this@StoryActivity)
            AdvUtils.requestStandardAdv(this, binding.containerStoryAdview, mStoryAdView)
        }

        // If the fragment is absent, loading and navigation are both skipped through the safe
        // calls.
        val storyFragment: StoryFragment? = getCurrentFragment(R.id.fragment_story) as StoryFragment?
        storyFragment?.loadStories()
        if (viewModel.storyId != null) {
            storyFragment?.gotoItemWithId(viewModel.storyId, true)
        } else {
            storyFragment?.let {
                // With no story id, navigation goes to whatever item sits at position 0.
                it.gotoItem(it.getItemInPosition(0), true)
            }
        }


    }

    override fun bindingInflater(inflater: LayoutInflater): VdkActivityStoryBinding {
        return VdkActivityStoryBinding.inflate(inflater)
    }


    private fun setupAdvContainer() {
        if (AdvUtils.advEnabled(this@StoryActivity)) {
            binding.containerStoryAdview.visibility = View.VISIBLE
        } else {
            binding.containerStoryAdview.visibility = View.GONE
        }
    }


    override fun onPause() {
        // The ad is paused before the activity pauses and resumed only after it resumes.
        if (::mStoryAdView.isInitialized) mStoryAdView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (::mStoryAdView.isInitialized) mStoryAdView.resume()
    }

    override fun onDestroy() {
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
        if (::mStoryAdView.isInitialized) mStoryAdView.destroy()
        super.onDestroy()
    }

    override fun onStateChange(issueLocalState: IIssueLocalState?) {
    }

    /**
     * Only story downloads update the screen; the other listener callbacks are left empty.
     */
    override fun onStoryDownloaded(issueId: String?, story: IStory?) {
        val storyFragment: StoryFragment? = getCurrentFragment(R.id.fragment_story) as StoryFragment?
        storyFragment?.updateItemWithId(story?.id)
    }

    override fun onPageDownloaded(issueId: String?, page: IPage?) {
    }

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {
    }

    override fun onRasterDownloaded(issueId: String?) {
    }

    override fun onDownloadProgressChange(issueLocalState: IIssueLocalState?) {
    }

    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"

        /**
         * JvmOverloads gives Java callers a two-argument form with storyId null.
         */
        @JvmOverloads
        fun launchActivity(context: Context, issueId: String?, storyId: String? = null) {
            val intent = Intent(context, StoryActivity::class.java)
            intent.putExtra(EXTRA_ISSUE_ID, issueId)
            // The story extra is left out when storyId is null, so onCreate reads null and opens
            // the first item.
            storyId?.let {
                intent.putExtra("story_id", it)
            }
            context.startActivity(intent)
        }
    }

}
