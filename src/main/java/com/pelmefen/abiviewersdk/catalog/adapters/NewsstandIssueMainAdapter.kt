/*
 * Binds a list of issues to grid cells in a RecyclerView. For each cell it loads the cover image,
 * shows a state label and a progress bar based on the issue's local download state, and sends taps
 * on the cover or the overflow menu to an IssueActionsController. All full binding happens in the
 * payload overload of onBindViewHolder. Payloads carrying an IIssueLocalState or the prices stub
 * refresh only the label and progress bar. For view type 1, the loaded cover goes to a
 * single-thread executor, which scales, blurs and crops it and then posts the result back to the
 * main thread. Until setIssueActionController is called, every action path does nothing.
 */
package com.pelmefen.abiviewersdk.catalog.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.catalog.glide.GlideApp
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.IssueActionsController
import com.pelmefen.abiviewersdk.catalog.listeners.ImageLoadingListener
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.CatalogViewModel
import com.pelmefen.abiviewersdk.utils.application.ApplicationUtils
import com.pelmefen.abiviewersdk.utils.graphics.BitmapUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * The Activity supplies resources, colors, login checks and debug-mode checks for every binding
 * and click in this adapter.
 */
open class NewsstandIssueMainAdapter(private val context: Activity, issueList: List<IIssue?>?
) : AbsNewsstandIssueAdapter(context) {
    /**
     * A null list counts as zero items. It is replaced only through updateDataSet, and the
     * caller's list is stored as is.
     */
    var dataSet: List<IIssue?>? = issueList
        private set
    /**
     * Stays null until setIssueActionController is called. Each click path checks it first, so
     * taps do nothing until a controller is set.
     */
    private var mIssueActionController: IssueActionsController? = null
    /**
     * One listener instance is shared by every holder. At click time it resolves the tapped cell
     * through findContainingViewHolder, so no position is captured at bind time.
     */
    private val mIssueCoverOnLongClickListener: IssueCoverOnLongClickListener =
        IssueCoverOnLongClickListener()
    private val mIssueCoverOnClickListener: IssueCoverOnClickListener = IssueCoverOnClickListener()
    private val mIssueMenuOnClickListener: IssueMenuOnClickListener = IssueMenuOnClickListener()
    /**
     * A single worker keeps bitmap blurring off the main thread and serialized. It ends once idle,
     * so an adapter dropped with its screen leaves no thread behind.
     */
    private val executor: Executor = ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Fetched once in init and used only to start cover loads. If it is null, covers stay on the
     * placeholder.
     */
    private val mCatalogDataManager: ICatalogDataManager?
    private val mIssueDataManager: IIssueDataManager?
    private val mainItemRequestedResolution: Int
    /**
     * Resolution requested for every view type other than 1.
     */
    private val itemRequestedResolution: Int
    /**
     * Read once from a boolean resource. It chooses blur container versus dark gradient per cell,
     * and it decides whether BlurTask computes a blurred bitmap.
     */
    private val blurMode: Boolean

    /**
     * setHasStableIds must be called here, before any observer is attached, because RecyclerView
     * rejects that change once the adapter is observed.
     */
    init {
        this.mCatalogDataManager = CatalogDataManager.getInstance()
        this.mIssueDataManager = IssueDataManager.getInstance()
        this.mainItemRequestedResolution = context.resources.getInteger(R.integer.ctl_NewsstandGridMainItemResolution)
        this.itemRequestedResolution = context.resources.getInteger(R.integer.ctl_NewsstandGridItemResolution)
        this.blurMode = context.resources.getBoolean(R.bool.ctl_newsstand_blur_enabled)
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return if (this.dataSet != null) this.dataSet!!.size else 0
    }

    /**
     * Bounds-checked lookup. NO_POSITION (-1) or an index past the end returns null instead of
     * throwing; for example, position 5 in a 3-item list gives null.
     */
    fun getItemInPosition(position: Int): IIssue? {
        return if (position >= 0 && position < (if (this.dataSet != null) this.dataSet!!.size else 0)) this.dataSet!![position] else null
    }

    /**
     * Unlike getItemInPosition, this does not check bounds. The id is the issue's hashCode widened
     * to Long, so issues with equal hash codes share an id, and a null entry maps to 0.
     */
    override fun getItemId(position: Int): Long {
        val issue = if (this.dataSet != null) this.dataSet!![position] else null

        return (if (issue != null) issue.hashCode() else 0).toLong()
    }

    /**
     * Swaps the list reference and forces a full rebind. Every cell is rebound, and covers are
     * reloaded.
     */
    fun updateDataSet(issueList: List<IIssue?>?) {
        this.dataSet = issueList
        notifyDataSetChanged()
    }

    fun setIssueActionController(mController: IssueActionsController) {
        this.mIssueActionController = mController
    }

    /**
     * Attached only in debug mode (see onBindViewHolder). It shows the issue's toString in a
     * dialog and returns true, so no ordinary click follows the long press.
     */
    private inner class IssueCoverOnLongClickListener : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {
            val holder = recyclerView?.findContainingViewHolder(view)
            if (holder != null) {
                val issue = getItemInPosition(holder.bindingAdapterPosition)
                AlertDialog.Builder(view.context)
                    .setTitle("Issue Info")
                    .setMessage(issue.toString())
                    .setCancelable(true)
                    .show()
            }
            return true
        }
    }

    /**
     * Chooses one action per cover tap from the issue, its local state, its authorization flag and
     * the login status.
     */
    inner class IssueCoverOnClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val holder = recyclerView?.findContainingViewHolder(view)
            if (holder != null) {
                // With no data there is nothing to resolve, so the tap is ignored.
                if (dataSet.isNullOrEmpty()) {
                    return
                }
                var issue: IIssue? = null
                // bindingAdapterPosition is NO_POSITION while a cell is being removed. get(-1)
                // then throws, which is caught here, leaving issue null.
                try {
                    issue = dataSet?.get(holder.bindingAdapterPosition)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The local state is keyed by the id's string form. A null issue produces the key
                // "null".
                val issueLocalState = if (mIssueDataManager != null) mIssueDataManager.getIssueLocalState(
                    (if (issue != null) issue.id else null).toString()
                ) else null
                // The first branch covers a null issue, a free issue, or any state other than
                // NOT_DOWNLOADED or READABLE. Only paid issues in those two states reach the
                // authorization, login and purchase checks. For example, a free DOWNLOADED issue
                // goes to read, while a paid READABLE issue without authorization and with no user
                // logged in goes to purchase.
                if (issue == null || issue.isFree || issueLocalState?.state != IIssueLocalState.State.NOT_DOWNLOADED && issueLocalState?.state != IIssueLocalState.State.READABLE) {
                    // Inside the first branch, NOT_DOWNLOADED and READABLE start a download,
                    // DOWNLOADING_READABLE and DOWNLOADED open the reader, and any other state
                    // such as DOWNLOADING or DELETING does nothing.
                    if (issueLocalState?.state == IIssueLocalState.State.NOT_DOWNLOADED || issueLocalState?.state == IIssueLocalState.State.READABLE) {
                        if (mIssueActionController != null) {
                            mIssueActionController!!.actionIssueDownload(if (issue != null) issue.id else null)
                        }
                    } else if (issueLocalState?.state == IIssueLocalState.State.DOWNLOADING_READABLE || issueLocalState?.state == IIssueLocalState.State.DOWNLOADED) {
                        if (mIssueActionController != null) {
                            mIssueActionController!!.actionIssueRead(if (issue != null) issue.id else null)
                        }
                    }
                } else if (issue.authorization) {
                    if (mIssueActionController != null) {
                        mIssueActionController!!.actionIssueDownload(issue.id.toString())
                    }
                } else if (LoginManager.getInstance().isUserLoggedIn(context)) {
                    AlertDialog.Builder(view.context).setMessage(
                        context.resources.getString(R.string.vpm_catalog_dialog_message)
                    ).setCancelable(true).setPositiveButton(
                        context.resources
                            .getString(R.string.vpm_catalog_dialog_dismiss)
                    ) { dialog, which -> dialog.dismiss() }.show()
                } else {
                    // No user is logged in, so the tap starts a purchase.
                    if (mIssueActionController != null) {
                        mIssueActionController!!.actionIssuePurchase(issue.id)
                    }
                }
            }
        }
    }

    /**
     * Builds a popup on each overflow tap. The menu resource is chosen from the same state,
     * authorization and login inputs the cover tap uses.
     */
    private inner class IssueMenuOnClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val holder = recyclerView?.findContainingViewHolder(view)
            if (holder != null) {
                var issue: IIssue? = null

                // Only IndexOutOfBoundsException is caught here, which covers NO_POSITION. A null
                // dataSet simply leaves issue null.
                try {
                    issue = dataSet?.get(holder.bindingAdapterPosition)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }

                val popupMenu = PopupMenu(view.context, view)
                // Without an issue or a controller the popup still opens, but with no item
                // listener, so selecting an entry does nothing.
                val listener = if (issue != null && mIssueActionController != null) IssueMenuItemOnClickListener(
                    issue,
                    mIssueActionController!!
                ) else null
                popupMenu.setOnMenuItemClickListener(listener)
                val issueLocalState = if (mIssueDataManager != null) mIssueDataManager.getIssueLocalState(
                    (if (issue != null) issue.id else null).toString()
                ) else null
                // A paid NOT_DOWNLOADED issue gets the download menu if authorized, the purchase
                // menu if no user is logged in, and the logged-purchase menu otherwise. A paid
                // READABLE issue falls through to the state switch.
                if (issue != null && !issue.isFree && issueLocalState?.state == IIssueLocalState.State.NOT_DOWNLOADED) {
                    if (issue.authorization) {
                        popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_not_downloaded_menu)
                    } else if (!LoginManager.getInstance().isUserLoggedIn(context)) {
                        popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_purchase_menu)
                    } else {
                        popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_logged_purchase_menu)
                    }
                } else {
                    // Each remaining state inflates its own menu. DELETING, any other state, or a
                    // null state inflates nothing, so an empty popup is shown.
                    when (issueLocalState?.state) {
                        IIssueLocalState.State.NOT_DOWNLOADED -> popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_not_downloaded_menu)
                        IIssueLocalState.State.DOWNLOADING -> popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_downloading_menu)
                        IIssueLocalState.State.DOWNLOADING_READABLE -> popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_downloading_readable_menu)
                        IIssueLocalState.State.READABLE -> popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_readable_menu)
                        IIssueLocalState.State.DOWNLOADED -> popupMenu.inflate(R.menu.ctl_newsstand_grid_issue_downloaded_menu)
                        else -> {}
                    }
                }

                // findItem returns null when the inflated menu has no summary entry, so this check
                // is skipped for those menus.
                val summaryItem =
                    popupMenu.menu.findItem(R.id.newsstand_grid_issue_summary_item)
                if (summaryItem != null && issue != null && !issue.hasSummary()) {
                    summaryItem.isVisible = false
                }

                popupMenu.show()
            }
        }
    }

    /**
     * Holds the issue and controller captured when the popup was built. Later changes to the data
     * set do not affect an open popup.
     */
    private class IssueMenuItemOnClickListener : PopupMenu.OnMenuItemClickListener {
        val issue: IIssue
        var issueActionController: IssueActionsController

        constructor(issue: IIssue, controller: IssueActionsController) {
            this.issue = issue
            this.issueActionController = controller
        }

        /**
         * Resume reuses actionIssueDownload, the same as download. Unknown ids are logged and
         * return false, which tells PopupMenu the click was not handled.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val id = item.itemId
            if (id == R.id.newsstand_grid_issue_download_item) {
                issueActionController.actionIssueDownload(issue.id)
            } else if (id == R.id.newsstand_grid_issue_purchase_item) {
                issueActionController.actionIssuePurchase(issue.id)
            } else if (id == R.id.newsstand_grid_issue_read_item) {
                issueActionController.actionIssueRead(issue.id)
            } else if (id == R.id.newsstand_grid_issue_delete_item) {
                issueActionController.actionIssueDelete(issue.id)
            } else if (id == R.id.newsstand_grid_issue_pause_download_item) {
                issueActionController.actionIssueDownloadPause(issue.id)
            } else if (id == R.id.newsstand_grid_issue_resume_download_item) {
                issueActionController.actionIssueDownload(issue.id)
            } else if (id == R.id.newsstand_grid_issue_summary_item) {
                issueActionController.actionIssueShowSummary(issue.id)
            } else {
                Timber.w("Unhandled menu item id!")
                return false
            }
            return true
        }
    }

    /**
     * RecyclerView calls this overload for every bind, and the two-argument overload is left
     * empty. All binding work therefore lives here.
     */
    override fun onBindViewHolder(
        holder: NewsstandMagazineGridViewHolder,
        position: Int,
        payloads: List<Any?>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // Reads the item by bindingAdapterPosition rather than the position parameter. A null
        // dataSet yields a null issue, in which case only the generic parts of the cell are bound.
        val issue = dataSet?.get(holder.bindingAdapterPosition)

        // This is a partial bind. An IIssueLocalState payload is applied directly and ends the
        // loop. A prices stub re-reads the current state, because the label text may show a price
        // from getPrice. Returning early skips the cover reload.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                if (payload is IIssueLocalState) {
                    if (issue != null) {
                        setupHolderForIssueLocalState(holder, issue, payload)
                    }
                    break
                } else if (payload is PricesChangedStub) {
                    val issueLocalState = if (mIssueDataManager != null) mIssueDataManager.getIssueLocalState(
                        (if (issue != null) issue.id else null).toString()
                    ) else null
                    if (issue != null) {
                        setupHolderForIssueLocalState(holder, issue, issueLocalState)
                    }
                }
            }
            return
        }

        // With zero or one item the divider is hidden; with two or more it is shown.
        if ((dataSet?.size ?: 0) <= 1) {
            holder.divider?.visibility = View.GONE
        } else {
            holder.divider?.visibility = View.VISIBLE
        }

        // The placeholder is set first with a 200 ms crossfade, so a recycled cell never shows the
        // previous issue's cover while the new one loads.
        val imageView = holder.imageView
        if (imageView != null) {
            GlideApp.with(imageView)
                .load(R.drawable.ctl_placeholder_cover_grid)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(imageView)
        }
        holder.imageView?.setOnClickListener(mIssueCoverOnClickListener)
        // Long-press info is wired up only when the application reports debug mode.
        if (ApplicationUtils.isDebugMode(context)) {
            holder.imageView?.setOnLongClickListener(mIssueCoverOnLongClickListener)
        }
        // Recycled holders may come from either blur mode state, so the layer is reset on every
        // full bind.
        setupBlurGradientLayerView(holder)
        // Type 1 cells load at the main resolution and, once the bitmap arrives, queue a BlurTask.
        // Other types load at the item resolution with no listener and no blur.
        if (getItemViewType(position) == 1) {
            if (issue != null) {
                val localImageView = holder.imageView
                if (localImageView != null) {
                    mCatalogDataManager?.loadIssueCoverImage(holder.itemView.context, issue, localImageView, mainItemRequestedResolution, object : ImageLoadingListener {
                        override fun onLoadingStarted(imageUri: String, view: View?) {}

                        override fun onLoadingFailed(imageUri: String, view: View?) {}

                        override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap?) {
                            loadedImage?.let {
                                // The task captures this holder and runs on the shared single
                                // worker, so blur jobs run one at a time in the order covers
                                // finish loading.
                                this@NewsstandIssueMainAdapter.executor.execute(BlurTask(holder.itemView.context, holder, it))
                            }
                        }

                        override fun onLoadingCancelled(imageUri: String, view: View?) {}
                    })
                }
            }
        } else if (issue != null) {
            val localImageView = holder.imageView
            if (localImageView != null) {
                mCatalogDataManager?.loadIssueCoverImage(holder.itemView.context, issue, localImageView, itemRequestedResolution)
            }
        }

        holder.containerOverflowMenu?.setOnClickListener(mIssueMenuOnClickListener)
        holder.titleLabel?.setText(if (issue != null) issue.getLabel(CatalogViewModel.formatter) else null)
        // The state is read fresh at bind time. Later changes arrive as IIssueLocalState payloads
        // through the partial-bind path above.
        val issueLocalState = if (mIssueDataManager != null) mIssueDataManager.getIssueLocalState(
            (if (issue != null) issue.id else null).toString()
        ) else null
        if (issue != null) {
            setupHolderForIssueLocalState(holder, issue, issueLocalState)
        }
    }

    /**
     * Intentionally empty. The payload overload above handles every bind.
     */
    override fun onBindViewHolder(holder: NewsstandMagazineGridViewHolder, position: Int) {}

    /**
     * Sets the progress bar and the state label for one cell. Type 1 cells get a background
     * drawable, while other types get a text color.
     */
    private fun setupHolderForIssueLocalState(
        holder: NewsstandMagazineGridViewHolder,
        issue: IIssue,
        issueLocalState: IIssueLocalState?
    ) {
        // The progress bar is shown while the issue is downloading or READABLE. A null state or
        // any other state hides it, using INVISIBLE so the layout keeps its space.
        if (issueLocalState == null || !issueLocalState.isDownloading && issueLocalState.state != IIssueLocalState.State.READABLE) {
            holder.progressBar?.visibility = View.INVISIBLE
        } else {
            holder.progressBar?.visibility = View.VISIBLE
            holder.progressBar?.setProgress(issueLocalState.downloadProgress)
        }
        // A paid issue that has not been downloaded gets either a download label or a
        // purchase/price label, instead of the state-based label.
        if (!issue.isFree
            && (if (issueLocalState != null) issueLocalState.state else null) == IIssueLocalState.State.NOT_DOWNLOADED
        ) {
            var text: String?
            var issueMenuLabelColor: Int
            // An authorized paid issue shows the download label, the same as a free NOT_DOWNLOADED
            // issue.
            if (issue.authorization) {
                text = context.resources.getString(R.string.vpm_catalog_issue_menu_download)
                holder.stateLabel?.setText(text)
                if (holder.itemViewType == 1) {
                    issueMenuLabelColor = R.drawable.ctl_action_label_download
                    holder.stateLabel?.background = ContextCompat.getDrawable(context, issueMenuLabelColor)
                } else {
                    issueMenuLabelColor = R.color.ctl_newsstand_issue_download
                    holder.stateLabel?.setTextColor(ContextCompat.getColor(context, issueMenuLabelColor))
                }
                holder.stateLabel?.visibility = View.VISIBLE
            } else {
                // When prices are enabled and getPrice returns text, the price is shown; otherwise
                // the generic purchase string is used. Either way, the label is hidden when a user
                // is logged in.
                text = if (context.resources.getBoolean(R.bool.ctl_newsstand_price_enabled)) {
                    val priceText = issue.getPrice(context)
                    if (priceText != null) priceText else context.resources.getString(R.string.vpm_catalog_issue_menu_purchase)
                } else {
                    context.resources.getString(R.string.vpm_catalog_issue_menu_purchase)
                }
                holder.stateLabel?.text = text
                if (holder.itemViewType == 1) {
                    issueMenuLabelColor = R.drawable.ctl_action_label_purchase
                    holder.stateLabel?.background = ContextCompat.getDrawable(context, issueMenuLabelColor)
                } else {
                    issueMenuLabelColor = R.color.ctl_newsstand_issue_purchase
                    holder.stateLabel?.setTextColor(ContextCompat.getColor(context, issueMenuLabelColor))
                }
                if (LoginManager.getInstance().isUserLoggedIn(context)) {
                    holder.stateLabel?.visibility = View.GONE
                } else {
                    holder.stateLabel?.visibility = View.VISIBLE
                }
            }
        } else {
            // Free issues, and paid issues in any state other than NOT_DOWNLOADED, get a label
            // mapped from the state.
            holder.stateLabel?.visibility = View.VISIBLE
            val stateColor: Int
            val stateDrawable: Int
            when (if (issueLocalState != null) issueLocalState.state else null) {
                IIssueLocalState.State.NOT_DOWNLOADED -> {
                    holder.stateLabel?.text = context.resources.getString(R.string.vpm_catalog_issue_menu_download)
                    if (holder.itemViewType == 1) {
                        stateDrawable = R.drawable.ctl_action_label_download
                        holder.stateLabel?.background = ContextCompat.getDrawable(context, stateDrawable)
                    } else {
                        stateColor = R.color.ctl_newsstand_issue_download
                        holder.stateLabel?.setTextColor(ContextCompat.getColor(context, stateColor))
                    }
                }
                IIssueLocalState.State.DOWNLOADING -> {
                    holder.stateLabel?.text = context.resources.getString(R.string.vpm_catalog_issue_menu_downloading)
                    if (holder.itemViewType == 1) {
                        stateDrawable = R.drawable.ctl_action_label_download
                        holder.stateLabel?.background = ContextCompat.getDrawable(context, stateDrawable)
                    } else {
                        stateColor = R.color.ctl_newsstand_issue_downloading
                        holder.stateLabel?.setTextColor(ContextCompat.getColor(context, stateColor))
                    }
                }
                // Only the text changes for DELETING. The background and text color are left as
                // they are.
                IIssueLocalState.State.DELETING -> holder.stateLabel?.setText(R.string.vpm_catalog_issue_menu_deleting)
                // All three readable states share the read label and read styling.
                IIssueLocalState.State.READABLE, IIssueLocalState.State.DOWNLOADED, IIssueLocalState.State.DOWNLOADING_READABLE -> {
                    holder.stateLabel?.text = context.resources.getString(R.string.vpm_catalog_issue_menu_read)
                    if (holder.itemViewType == 1) {
                        stateDrawable = R.drawable.ctl_action_label_read
                        holder.stateLabel?.background = ContextCompat.getDrawable(context, stateDrawable)
                    } else {
                        stateColor = R.color.ctl_newsstand_issue_read
                        holder.stateLabel?.setTextColor(ContextCompat.getColor(context, stateColor))
                    }
                }
                else -> Timber.e("Unhandled issue state!")
            }
        }
    }

    /**
     * Blur mode shows the blur container and hides the dark gradient; otherwise the reverse. The
     * title color is set only in the non-blur case.
     */
    private fun setupBlurGradientLayerView(holder: NewsstandMagazineGridViewHolder) {
        if (this.blurMode) {
            holder.blurGradientLayerView?.showBlurContainer()
            holder.blurGradientLayerView?.hideGradientDark()
        } else {
            holder.blurGradientLayerView?.hideBlurContainer()
            holder.blurGradientLayerView?.showGradientDark()
            holder.titleLabel?.setTextColor(ContextCompat.getColor(holder.titleLabel!!.context, R.color.ctl_newsstand_grid_item_label_dark))
        }
    }

    /**
     * Rebinds the visible range with the prices stub payload. The count is inclusive: positions 3
     * to 7 give 7 - 3 + 1 = 5 items.
     */
    fun notifyPricesForItemRange(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        notifyItemRangeChanged(firstVisibleItemPosition, lastVisibleItemPosition - firstVisibleItemPosition + 1, PRICES_CHANGED_STUB)
    }

    /**
     * Marker type recognized in onBindViewHolder with an is-check. It carries no data.
     */
    protected class PricesChangedStub

    // Scales and blurs the cover off the main thread, then shows the upper half in the blur layer
    private inner class BlurTask(private val context: Context, private val holder: NewsstandMagazineGridViewHolder,
            private var cover: Bitmap) : Runnable {
        /**
         * Views may be touched only on the main thread, so results computed on the worker are
         * posted through this handler.
         */
        private val uiHandler: Handler = Handler(Looper.getMainLooper())
        /**
         * Stays null when blur mode is off or the blur call returns null. In that case only the
         * layout height is applied.
         */
        private var croppedBitmap: Bitmap? = null

        override fun run() {
            if (this@NewsstandIssueMainAdapter.blurMode) {
                // Scales to a width of 400 while keeping the aspect ratio. For example, an
                // 800x1200 cover gives 800/1200 ≈ 0.667, and 400 / 0.667 rounds to a height of
                // 600.
                this.cover = Bitmap.createScaledBitmap(cover, 400, (400 / (cover.width.toFloat() / cover.height)).roundToInt(), false)
                // The radius and the scale factor come from resources. getValue is used because
                // the factor is stored as a float dimension.
                val radius = context.resources.getInteger(R.integer.ctl_newsstand_magazine_blur_radius)
                val scalePxFactor = TypedValue()
                context.resources.getValue(R.dimen.ctl_newsstand_magazine_blur_scale_bitmap_factor, scalePxFactor, true)
                BitmapUtils.createBlurredImage(radius, this.cover, scalePxFactor.float)?.let {
                    // Keeps only the top half, using integer division. A 600-pixel-high blurred
                    // image becomes a 400x300 crop starting at the origin.
                    croppedBitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height/2)
                }
            }
            // This post runs even when no blur was produced, so the height change below is applied
            // either way.
            this.uiHandler.post {
                if (this@BlurTask.croppedBitmap != null) {
                    this@BlurTask.holder.blurGradientLayerView?.setBlurredImageBitmap(this@BlurTask.croppedBitmap)
                }
                val layoutParams = this@BlurTask.holder.blurGradientLayerView?.layoutParams
                // The dimension is truncated to int and written into the blur layer's layout
                // params. That same params object is then set on its blurredImage view.
                layoutParams?.height = context.resources.getDimension(R.dimen.ctl_newsstand_magazine_main_item_container_blur_height).toInt()
                this@BlurTask.holder.blurGradientLayerView?.blurredImage?.layoutParams = layoutParams
            }
        }
    }

    companion object {
        /**
         * A single shared instance is enough, because onBindViewHolder matches the payload by
         * type, not by identity.
         */
        private val PRICES_CHANGED_STUB = PricesChangedStub()
    }
}
