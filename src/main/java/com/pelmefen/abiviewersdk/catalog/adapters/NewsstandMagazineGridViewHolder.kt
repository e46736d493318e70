/*
 * Looks up, once per inflated issue cell, the views that the newsstand adapters bind: the cover,
 * the title, the state text, the progress bar, the divider, the overflow menu container and the
 * blur gradient layer.
 */
package com.pelmefen.abiviewersdk.catalog.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.views.BlurGradientLayerView

/**
 * The views of one issue cell of the newsstand grids (layout ctl_view_newsstand_issue_item).
 */
class NewsstandMagazineGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each field is nullable because findViewById returns null when the id is not in the inflated
     * layout, so binding code must use safe calls. The lookups run in the constructor, so they
     * cost nothing on later rebinds.
     */
    val imageView: ImageView? = itemView.findViewById(R.id.ctl_newsstand_issue_cover)
    val titleLabel: TextView? = itemView.findViewById(R.id.ctl_newsstand_issue_title)
    val stateLabel: TextView? = itemView.findViewById(R.id.ctl_newsstand_issue_state)
    val progressBar: ProgressBar? = itemView.findViewById(R.id.ctl_newsstand_issue_progress)
    val divider: View? = itemView.findViewById(R.id.ctl_newsstand_issue_divider)
    val containerOverflowMenu: View? = itemView.findViewById(R.id.ctl_newsstand_issue_overflow)
    val blurGradientLayerView: BlurGradientLayerView? = itemView.findViewById(R.id.ctl_newsstand_issue_blur_gradient)
}
