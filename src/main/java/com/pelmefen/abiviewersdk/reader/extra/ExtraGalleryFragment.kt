/*
 * Shows a gallery extra as a paged list. When the view is created, it asks the activity-scoped
 * ExtraPlayerViewModel for the gallery's entries and hands them to a RecyclerView adapter. Each
 * row then loads its image with Glide and shows its caption. The data comes from the view model
 * instance owned by the hosting activity, not by this fragment.
 */
package com.pelmefen.abiviewersdk.reader.extra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.databinding.AbiFragmentExtraGalleryBinding
import com.pelmefen.abiviewersdk.sdk.reader.viewModels.ExtraPlayerViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment

/**
 * Pages through the images of a gallery extra, each with its caption.
 */
class ExtraGalleryFragment : BaseFragment<AbiFragmentExtraGalleryBinding>() {

    /**
     * One image: a local file uri or a remote URL.
     */
    class Data(val url: String, val caption: String)

    private val viewModel: ExtraPlayerViewModel by activityViewModels()

    /**
     * attachToRoot is ignored and false is passed, because the fragment framework attaches the
     * returned view itself.
     */
    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): AbiFragmentExtraGalleryBinding =
        AbiFragmentExtraGalleryBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * The list is read once here. Later changes in the view model show only after the view is
         * created again.
         */
        binding.abiExtraGalleryPager.adapter = Adapter(viewModel.getGalleryData(requireContext()))
    }

    private class Adapter(private val items: List<Data>) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.abi_extra_gallery_item_image)
            val caption: TextView = view.findViewById(R.id.abi_extra_gallery_item_caption)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.abi_view_extra_gallery_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Glide.with(view) ties the load to the view's lifecycle, and into() cancels any
            // earlier load still pending on a recycled holder's ImageView.
            Glide.with(holder.image).load(items[position].url).into(holder.image)
            holder.caption.text = items[position].caption
        }

        override fun getItemCount() = items.size
    }

    companion object {
        fun newInstance() = ExtraGalleryFragment()
    }
}
