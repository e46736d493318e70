/*
 * Adapts a list of VPPDFPage items to the Reader, drawing each page's blurred thumbnail and label
 * as a placeholder and overlaying clickable-area objects on it. Page views are bound singly or
 * side by side in landscape, and both paths end in setupPage, which turns the issue's area list
 * for a page into VPPageObject overlays. The six icon bitmaps live in the companion object, so
 * every adapter instance shares them. Each constructor call decodes them again. While attached,
 * the adapter listens to IssueDataManager and asks for a page to be rendered again once it
 * finishes downloading.
 */
package com.pelmefen.abiviewersdk.reader.reader.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.pelmefen.abiviewer.core.renderer.PDFRenderer
import com.pelmefen.abiviewer.reader.PDFReaderAdapter
import com.pelmefen.abiviewer.reader.Reader
import com.pelmefen.abiviewer.reader.views.IPageView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IArea
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.utils.device.DisplayUtils
import com.pelmefen.abiviewersdk.utils.graphics.BitmapUtils
import com.google.android.material.textview.MaterialTextView
import java.io.File
import timber.log.Timber

/**
 * mIsCiphered picks the renderer in getPDFRenderer, so it must match how the page files were
 * stored.
 */
class VPReaderAdapter(reader: Reader, pageList: List<VPPDFPage>, private val mIsCiphered: Boolean) :
    PDFReaderAdapter<VPPDFPage>(reader, pageList), OnIssueLocalStateChangeListener {

    companion object {
        /**
         * Assigned only in init, so reading any of these before the first adapter is constructed
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var EXTRA_LINK_ICON_BITMAP: Bitmap
        private lateinit var EXTRA_VIDEO_ICON_BITMAP: Bitmap
        private lateinit var EXTRA_GALLERY_ICON_BITMAP: Bitmap
        private lateinit var EXTRA_HTML_ICON_BITMAP: Bitmap
        private lateinit var EXTRA_AUDIO_ICON_BITMAP: Bitmap
        private lateinit var EXTRA_PAGELINK_ICON_BITMAP: Bitmap
    }

    init {
        // Each new adapter replaces the shared bitmaps, so instances that already exist from then
        // on use the newly decoded ones.
        val res: Resources = reader.context.resources
        EXTRA_VIDEO_ICON_BITMAP = BitmapFactory.decodeResource(res, R.drawable.viewer_extra_video)
        EXTRA_GALLERY_ICON_BITMAP =
            BitmapFactory.decodeResource(res, R.drawable.viewer_extra_gallery)
        EXTRA_LINK_ICON_BITMAP = BitmapFactory.decodeResource(res, R.drawable.viewer_extra_link)
        EXTRA_PAGELINK_ICON_BITMAP =
            BitmapFactory.decodeResource(res, R.drawable.viewer_extra_pagelink)
        EXTRA_HTML_ICON_BITMAP = BitmapFactory.decodeResource(res, R.drawable.viewer_extra_info)
        EXTRA_AUDIO_ICON_BITMAP = BitmapFactory.decodeResource(res, R.drawable.viewer_extra_audio)
    }

    override fun onAttachedToReader(reader: Reader) {
        super.onAttachedToReader(reader)
        // Registration is tied to attachment. Both detach callbacks below unregister, so the
        // listener is dropped whichever of them runs first.
        IssueDataManager.getInstance().registerForIssueLocalStateChange(this)
    }

    override fun onDetachedFromReader(reader: Reader) {
        super.onDetachedFromReader(reader)
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
    }

    override fun onReaderDetachedFromWindow(reader: Reader) {
        super.onReaderDetachedFromWindow(reader)
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
    }

    /**
     * Linear scan that returns the first page whose wrapped id matches, or null when none does.
     * The cost grows with the number of pages.
     */
    fun getItemById(itemId: String?): VPPDFPage? {
        for (counter in items.indices) {
            if (items[counter].wrappedPage.id == itemId) {
                return items[counter]
            }
        }
        return null
    }

    /**
     * Same scan as getItemById but returns the index, or -1 when no page has that id.
     * onPageDownloaded passes the result straight to requestRendering.
     */
    fun getAdapterPositionByPageId(itemId: String?): Int {
        for (counter in items.indices) {
            if (items[counter].wrappedPage.id.equals(itemId)) {
                return counter
            }
        }
        return -1
    }

    override fun getPDFRenderer(ctx: Context): PDFRenderer {
        return if (mIsCiphered) {
            CipheredPDFRenderer(ctx)
        } else {
            super.getPDFRenderer(ctx)
        }
    }

    /**
     * A position of -1 skips all binding, so neither a placeholder nor overlays are added.
     */
    override fun onBindPageView(pageView: IPageView<*>, position: Int) {
        super.onBindPageView(pageView, position)

        if (position != -1) {
            val imageView = ImageView(pageView.view.context)
            val page = getItem(position)?.wrappedPage
            // A null page gives a null thumbFile, so a missing item falls through to no background
            // and no overlays.
            val thumbFile: File? = page?.thumbFile

            if (thumbFile != null) {
                // Blurred thumbnail with the page label, shown while the page renders
                if (thumbFile.exists()) {
                    val thumbBitmap = BitmapFactory.decodeFile(thumbFile.absolutePath)
                    // Blurring a fresh decode on every bind runs on the calling thread; the
                    // background views are added before setupPage adds the overlays.
                    val finalBitmap = BitmapUtils.createBlurredImage(4, thumbBitmap, 0.3f)
                    imageView.setImageBitmap(finalBitmap)

                    pageView.addViewToBackgroundContainer(
                        imageView,
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                    )

                    val textView = MaterialTextView(pageView.view.context)
                    // The size is converted from 48dp to pixels first and then applied with the PX
                    // unit, so the label scales with screen density.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        DisplayUtils.dpToPx(pageView.view.context, 48).toFloat())
                    textView.text = getItem(position)?.wrappedPage?.label
                    textView.setBackgroundResource(android.R.color.transparent)
                    val textViewProps =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                    textViewProps.addRule(RelativeLayout.CENTER_IN_PARENT)

                    pageView.addViewToBackgroundContainer(textView, textViewProps)
                }
            }

            if (page != null) {
                setupPage(pageView, page)
            }
        }
    }

    /**
     * Each of position1 (left) and position2 (right) may be -1 to leave that half empty. Each half
     * gets its own thumbnail, label and overlays.
     */
    override fun onBindPageViewLandscape(pageView: IPageView<*>, position1: Int, position2: Int) {
        super.onBindPageViewLandscape(pageView, position1, position2)

        val imageView1 = ImageView(pageView.view.context)
        imageView1.id = View.generateViewId()
        imageView1.scaleType = ImageView.ScaleType.CENTER_CROP

        val textView1 = MaterialTextView(pageView.view.context)
        textView1.id = View.generateViewId()

        val imageView2 = ImageView(pageView.view.context)
        imageView2.id = View.generateViewId()
        imageView2.scaleType = ImageView.ScaleType.CENTER_CROP

        val textView2 = MaterialTextView(pageView.view.context)
        textView2.id = View.generateViewId()

        // A 1dp-wide centred divider is added even when both positions are -1. Both halves are
        // laid out relative to its id.
        val divider: View = View(pageView.view.context)
        divider.id = View.generateViewId()
        var props: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(DisplayUtils.dpToPx(pageView.view.context, 1), RelativeLayout.LayoutParams.MATCH_PARENT)
        props.addRule(RelativeLayout.CENTER_IN_PARENT)

        pageView.addViewToBackgroundContainer(divider, props)

        // The label below reads page1.label without a null check. That compiles because thumbFile1
        // can only be non-null when page1 is non-null.
        if (position1 != -1) {
            val page1 = getItem(position1)?.wrappedPage

            val thumbFile1 = page1?.thumbFile
            if (thumbFile1 != null && thumbFile1.exists()) {
                val bitmap1 = BitmapFactory.decodeFile(thumbFile1.absolutePath)
                val finalBitmap1 = BitmapUtils.createBlurredImage(4, bitmap1, 0.3f)
                imageView1.setImageBitmap(finalBitmap1)

                // Each half is availableArea.x / 2 + 30 pixels wide, so it runs a little past the
                // centre. For example, an area 2000 px wide gives halves of 1030 px.
                props = RelativeLayout.LayoutParams(pageView.availableArea.x / 2 + 30, RelativeLayout.LayoutParams.MATCH_PARENT)
                props.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                props.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                // With no right page, the left thumbnail is centred in the container instead of
                // being placed left of the divider.
                if(position2 != -1) {
                    props.addRule(RelativeLayout.LEFT_OF, divider.id)
                } else {
                    props.addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                pageView.addViewToBackgroundContainer(imageView1, props)

                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(pageView.view.context, 48).toFloat())
                textView1.text = page1.label
                textView1.setBackgroundResource(android.R.color.transparent)
                // Height is MATCH_PARENT, so this centring is horizontal only and the label sits
                // at the top of its half.
                textView1.textAlignment = View.TEXT_ALIGNMENT_CENTER
                props = RelativeLayout.LayoutParams(pageView.availableArea.x / 2 + 30, RelativeLayout.LayoutParams.MATCH_PARENT)
                props.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                props.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                if(position2 != -1) {
                    props.addRule(RelativeLayout.LEFT_OF, divider.id)
                } else {
                    props.addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                pageView.addViewToBackgroundContainer(textView1, props)
            }

            if (page1 != null) {
                // The 0 passed here and the 1 below tell VPPageObject which half of the spread the
                // page's areas belong to.
                setupPage(pageView, page1, 0)
            }
        }

        if (position2 != -1) {
            val page2 = getItem(position2)?.wrappedPage

            val thumbFile2 = page2?.thumbFile
            if (thumbFile2 != null && thumbFile2.exists()) {
                val bitmap2 = BitmapFactory.decodeFile(thumbFile2.absolutePath)
                val finalBitmap2 = BitmapUtils.createBlurredImage(4, bitmap2, 0.3f)
                imageView2.setImageBitmap(finalBitmap2)

                props = RelativeLayout.LayoutParams(pageView.availableArea.x / 2 + 30, RelativeLayout.LayoutParams.MATCH_PARENT)
                props.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                props.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                // The right page is always placed right of the divider, whether or not a left page
                // exists.
                props.addRule(RelativeLayout.RIGHT_OF, divider.id)
                pageView.addViewToBackgroundContainer(imageView2, props)

                textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(pageView.view.context, 48).toFloat())
                textView2.text = getItem(position2)?.wrappedPage?.label
                textView2.setBackgroundResource(android.R.color.transparent)
                textView2.textAlignment = View.TEXT_ALIGNMENT_CENTER
                props = RelativeLayout.LayoutParams(pageView.availableArea.x / 2 + 30, RelativeLayout.LayoutParams.MATCH_PARENT)
                props.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                props.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                props.addRule(RelativeLayout.RIGHT_OF, divider.id)
                pageView.addViewToBackgroundContainer(textView2, props)
            }

            if (page2 != null) {
                setupPage(pageView, page2, 1)
            }
        }
    }

    /**
     * A null page, or an id this adapter does not hold, yields position -1.
     */
    override fun onPageDownloaded(issueId: String?, page: IPage?) {
        requestRendering(getAdapterPositionByPageId(page?.id))
    }

    /**
     * Builds overlays from the page's issue context. A null issueId, a missing context or a null
     * area list adds nothing. pagePosition defaults to 0 for single-page binding.
     */
    private fun setupPage(pageView: IPageView<*>, page: IPage, pagePosition: Int = 0) {
        val context: IIssueContext? =
            page.issueId?.let { IssueDataManager.getInstance().getIssueContext(it) }
        val areaList: List<IArea>? = context?.getAreaListForPage(page.id)

        if (areaList != null) {
            for (area in areaList) {

                // An area with no extra content gives a null type, which falls to the else branch
                // and gets the HTML icon.
                val type: IExtraContent.Type? = area.extraContent?.type

                val extraBitmap = when (type) {
                    IExtraContent.Type.AUDIO -> {
                        EXTRA_AUDIO_ICON_BITMAP
                    }
                    IExtraContent.Type.PAGE_LINK -> {
                        EXTRA_PAGELINK_ICON_BITMAP
                    }
                    IExtraContent.Type.VIDEO -> {
                        EXTRA_VIDEO_ICON_BITMAP
                    }
                    IExtraContent.Type.GALLERY -> {
                        // Gallery areas get no icon bitmap. EXTRA_GALLERY_ICON_BITMAP is decoded
                        // in init but not chosen here.
                        null
                    }
                    IExtraContent.Type.LINK -> {
                        EXTRA_LINK_ICON_BITMAP
                    }
                    else -> {
                        EXTRA_HTML_ICON_BITMAP
                    }
                }

                Timber.d("MISURE PAGINA: ${pageView.view.width}, ${pageView.view.height}")

                pageView.addObjectInPage(
                    VPPageObject(
                        area,
                        extraBitmap,
                        ContextCompat.getColor(pageView.view.context, R.color.readerPrimaryColor),
                        pagePosition
                    )
                )
            }
        }
    }

    /**
     * The state, story, progress, extra and raster callbacks are part of
     * OnIssueLocalStateChangeListener. Only onPageDownloaded changes anything here.
     */
    override fun onStateChange(issueLocalState: IIssueLocalState?) {
        // nothing
    }

    override fun onStoryDownloaded(issueId: String?, story: IStory?) {
        // nothing
    }

    override fun onDownloadProgressChange(issueLocalState: IIssueLocalState?) {
        // nothing
    }

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {
        // nothing
    }

    override fun onRasterDownloaded(issueId: String?) {
        // nothing
    }
}
