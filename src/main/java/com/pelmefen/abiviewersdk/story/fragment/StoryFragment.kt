/*
 * Shows one story per pager page. loadStories copies the list from the activity-scoped
 * StoryViewModel into a private adapter, and the goto and update methods look stories up in that
 * copy. currentPosition keeps the last requested page so that onViewCreated can restore it
 * whenever the view is built. A page shows the story's HTML file once it exists, and otherwise
 * only its heading.
 */
package com.pelmefen.abiviewersdk.story.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.UscoFragmentStoryBinding
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.sdk.story.viewModels.StoryViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment

/**
 * Pages through the stories StoryViewModel loaded. The host may call loadStories and gotoItem
 * before the view exists; the position is applied once it does.
 */
class StoryFragment : BaseFragment<UscoFragmentStoryBinding>() {

    /**
     * Scoped to the activity, so the host and this fragment share one storyList.
     */
    private val viewModel: StoryViewModel by activityViewModels()
    /**
     * The adapter belongs to the fragment, not to its view, so its items survive the view being
     * destroyed and return to the pager when the view is recreated.
     */
    private val adapter = Adapter()
    /**
     * The last page asked for through gotoItem, and 0 until then.
     */
    private var currentPosition = 0

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): UscoFragmentStoryBinding =
        UscoFragmentStoryBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.uscoStoryPager.adapter = adapter
        // The jump is not animated because the page is placed before it is shown.
        binding.uscoStoryPager.setCurrentItem(currentPosition, false)
    }

    fun loadStories() {
        // Copies whatever the view model holds. If StoryViewModel.loadStories has not run yet,
        // this is the empty default.
        adapter.items = viewModel.storyList
    }

    fun getItemInPosition(position: Int): IStory? = adapter.items.getOrNull(position)

    fun gotoItem(story: IStory?, smoothScroll: Boolean) {
        // The lookup relies on IStory equality. A null story returns at once, and a story that is
        // not in the list gives -1.
        val position = adapter.items.indexOf(story ?: return)
        if (position < 0) return
        currentPosition = position
        // Before the view exists the binding would throw, so in that case only currentPosition is
        // stored.
        view?.let { binding.uscoStoryPager.setCurrentItem(position, smoothScroll) }
    }

    fun gotoItemWithId(storyId: String?, smoothScroll: Boolean) {
        // A null or unknown id matches no story, so gotoItem returns without moving.
        gotoItem(adapter.items.firstOrNull { it.id == storyId }, smoothScroll)
    }

    fun updateItemWithId(storyId: String?) {
        val position = adapter.items.indexOfFirst { it.id == storyId }
        // Rebinds a single page so that onBindViewHolder checks the story file again.
        if (position >= 0) adapter.notifyItemChanged(position)
    }

    private class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {
        var items: List<IStory> = emptyList()
            set(value) {
                field = value
                // Every new list rebinds all pages, because the old and new lists are not
                // compared.
                notifyDataSetChanged()
            }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val heading: TextView = view.findViewById(R.id.usco_story_item_heading)
            val text: TextView = view.findViewById(R.id.usco_story_item_text)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.usco_view_story_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val story = items[position]
            // The heading stands alone until the story's file, which has its own, is downloaded; onStoryDownloaded
            // rebinds the item.
            val file = story.storyFile.takeIf { it.exists() }
            holder.heading.text = story.heading
            holder.heading.visibility = if (file == null) View.VISIBLE else View.GONE
            // With no file the text is set to null, which clears what a recycled holder showed
            // before.
            holder.text.text = file?.let { HtmlCompat.fromHtml(it.readText(), HtmlCompat.FROM_HTML_MODE_LEGACY) }
        }

        override fun getItemCount() = items.size
    }
}
