/*
 * Hosts a two-page tab screen, with the bookmark archive on page 0 and the note archive on page 1,
 * both held by one pager adapter. The adapter is built once per fragment instance and handed to
 * the ViewPager each time the view is created. A TabLayoutMediator is then rebuilt to link the
 * tabs to the pager and title them.
 */
package com.pelmefen.abiviewersdk.userContent.bookmark.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.UscoFragmentArchiveBinding
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.ui.adapter.AbiFragmentPagerAdapter
import com.google.android.material.tabs.TabLayoutMediator

class ArchiveFragment : BaseFragment<UscoFragmentArchiveBinding>() {

    /**
     * Kept across view recreations so the previous mediator can be detached before a new one is
     * attached.
     */
    private var mTabLayoutMediator: TabLayoutMediator? = null
    /**
     * Lazy, so getString runs only on first use in onViewCreated, while attached. Pages use the
     * child fragment manager and this fragment's lifecycle.
     */
    private val viewPagerAdapter by lazy {
        AbiFragmentPagerAdapter<Fragment>(childFragmentManager, lifecycle).apply {
            addFragment(BookmarkArchiveFragment.newInstance(), getString(R.string.vpm_usercontent_bookmarks_title))
            addFragment(NoteArchiveFragment.newInstance(), getString(R.string.vpm_usercontent_notes_title))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Passes false for attachToRoot whatever the caller asks, so the view is returned unattached.
     */
    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): UscoFragmentArchiveBinding =
        UscoFragmentArchiveBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.uscoArchiveViewPager.adapter = viewPagerAdapter
        setupTabLayout()
    }

    private fun setupTabLayout() {
        mTabLayoutMediator?.let {
            if (it.isAttached) {
                it.detach()
            }
        }

        // The mediator asks for each tab's text by position. For example, position 1 gets the
        // notes title added second.
        mTabLayoutMediator = TabLayoutMediator(binding.uscoArchiveTabs, binding.uscoArchiveViewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
        }
        mTabLayoutMediator?.attach()
    }

    companion object {
        fun newInstance(): ArchiveFragment {
            return ArchiveFragment()
        }
    }
}
