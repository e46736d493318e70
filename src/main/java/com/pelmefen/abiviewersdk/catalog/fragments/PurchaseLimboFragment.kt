/*
 * Shows an issue's cover with one action button whose label and tap action follow the issue's free
 * flag, authorization and local download state. A blurred cached cover is shown first, then the
 * sharp cover replaces it. PurchaseLimboViewModel publishes each state through LiveData to
 * setupObservers. The observer sets the button and progress bar and stores the state in
 * purchaseLimboState, which onClick reads later, so button taps rely on at least one state having
 * arrived. Tapping the panning cover switches to a full-screen zoomable view, and tapping that
 * view returns to the purchase layout. Listener registration with IssueDataManager and
 * CatalogDataManager is made in onViewCreated and undone in onDestroyView.
 */
package com.pelmefen.abiviewersdk.catalog.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels

import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.billing.PurchasesManager
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.listeners.FileLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.ImageLoadingListener
import com.pelmefen.abiviewersdk.catalog.listeners.OnCatalogDataSetChangeListener
import com.pelmefen.abiviewersdk.databinding.CtlFragmentPurchaseLimboBinding
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IStory
import com.pelmefen.abiviewersdk.issue.datamanager.listeners.OnIssueLocalStateChangeListener
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.ActivityLauncher
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.PurchaseLimboState
import com.pelmefen.abiviewersdk.sdk.catalog.viewModels.PurchaseLimboViewModel
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.ui.view.zoomableview.ZoomableViewAttacher
import com.pelmefen.abiviewersdk.utils.activity.ActivityUtils
import com.pelmefen.abiviewersdk.utils.graphics.BitmapUtils
import com.pelmefen.abiviewersdk.utils.string.StringUtils

import java.io.File

import timber.log.Timber

class PurchaseLimboFragment : BaseFragment<CtlFragmentPurchaseLimboBinding>(),
    OnIssueLocalStateChangeListener, OnCatalogDataSetChangeListener, View.OnClickListener {

    /**
     * Scoped to the hosting activity, so every fragment of that activity shares this view model
     * and its loaded state.
     */
    private val viewModel : PurchaseLimboViewModel by activityViewModels()
    /**
     * Created by setupZoomableView each time loadIssue runs with a context, and released in
     * onDestroy.
     */
    private var mAttacher: ZoomableViewAttacher? = null
    /**
     * Holds the most recent state the observer took; onClick reads it, so it must be set before
     * the action button is tapped.
     */
    private lateinit var purchaseLimboState: PurchaseLimboState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Always passes false for attachToRoot, because the fragment framework attaches the returned
     * root view itself.
     */
    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): CtlFragmentPurchaseLimboBinding =
        CtlFragmentPurchaseLimboBinding.inflate(inflater, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both registrations are paired with removals in onDestroyView, so callbacks stop before
        // the binding goes away.
        IssueDataManager.getInstance().registerForIssueLocalStateChange(this)
        CatalogDataManager.getInstance().addOnDataSetChangeListener(this)
    }

    /**
     * Does nothing while detached from a context. Otherwise it asks the view model to load the
     * issue, whose result arrives later through the LiveData observer, and wires the zoom and
     * click listeners.
     */
    internal fun loadIssue() {
        context?.let {
            viewModel.loadIssue(it)
            setupZoomableView()
            setupLabels()
        }
    }

    override fun setupObservers() {
        // getContentIfNotHandled yields each event at most once, so an event the observer has
        // already taken is skipped instead of redrawing the screen.
        viewModel.purchaseLimboStateLiveData.observe(this) {
            val purchaseLimboState = it.getContentIfNotHandled() ?: return@observe
            if (isDetached) {
                return@observe
            }

            // Cover loading runs in stages: the small cached cover is blurred as a placeholder,
            // then loadIssueCover fetches the sharp image. If the small cover fails,
            // loadBigCachedCover tries a larger cached size.
            purchaseLimboState.issue?.let {  issue ->
                CatalogDataManager.getInstance().getCachedIssueCover(
                    context,
                    issue,
                    resources.getInteger(R.integer.low_quality_bitmap_size),
                    object : FileLoadingListener {
                        override fun onLoadingComplete(file: File?) {
                            val bitmap =
                                BitmapFactory.decodeFile(file?.absolutePath)

                            // Uses the same blur arguments as loadBigCachedCover, so both
                            // placeholder paths look alike.
                            val  blurredBitmap = BitmapUtils.createBlurredImage(
                                10,
                                bitmap,
                                0.5f
                            )

                            binding.panningView.setImageBitmap(blurredBitmap)

                            binding.containerZoomableView.zoomableView.setImageBitmap(blurredBitmap)
                            loadIssueCover(issue = issue)
                        }

                        override fun onLoadingFail() {
                            loadBigCachedCover(issue = issue)
                        }
                    })
            }

            Timber.d("ISSUE LOCAL STATE! %s",  purchaseLimboState.issueLocalState)
            // The progress bar is updated for every state, whichever button branch follows.
            setupProgressBar(purchaseLimboState.issueLocalState)

            this.purchaseLimboState = purchaseLimboState

            // This branch covers free issues and any issue whose state is not NOT_DOWNLOADED. A
            // null local state also enters here, because null differs from NOT_DOWNLOADED, and
            // then falls to the empty else, leaving the button unchanged. Example: a paid issue
            // that is DOWNLOADED lands here and reads "read".
            if(purchaseLimboState.issue?.isFree == true || (purchaseLimboState.issueLocalState?.state != IIssueLocalState.State.NOT_DOWNLOADED)){


                when (purchaseLimboState.issueLocalState?.state) {
                    IIssueLocalState.State.DELETING -> {
                        binding.issueStateBtn.text = getString(R.string.vp_catalog_issue_deleting)
                        setupSubscriptionBtn(false)
                    }
                    IIssueLocalState.State.DOWNLOADING ->{
                        binding.issueStateBtn.text = context?.resources?.getString(R.string.vpm_catalog_issue_menu_downloading)
                        context?.let {
                            binding.issueStateBtn.background =  ContextCompat.getDrawable(
                                it,
                                R.drawable.ctl_action_label_download
                            )
                        }

                        setupSubscriptionBtn(false)
                    }
                    IIssueLocalState.State.READABLE, IIssueLocalState.State.DOWNLOADED, IIssueLocalState.State.DOWNLOADING_READABLE -> {
                        binding.issueStateBtn.text = context?.resources?.getString(R.string.vpm_catalog_issue_menu_read)
                        context?.let {
                            binding.issueStateBtn.background =
                                ContextCompat.getDrawable(it, R.drawable.ctl_action_label_read)
                        }

                        setupSubscriptionBtn(false)
                    }
                    IIssueLocalState.State.NOT_DOWNLOADED -> {
                        binding.issueStateBtn.text = context?.resources?.getString(R.string.vpm_catalog_issue_menu_download)
                         context?.let {
                             binding.issueStateBtn.background =  ContextCompat.getDrawable(
                                 it,
                                     R.drawable.ctl_action_label_download
                                 )
                             }

                        // Only a free issue reaches NOT_DOWNLOADED inside this branch, and only
                        // then is the subscription button offered alongside the download label.
                        setupSubscriptionBtn(true)
                    }
                    else ->{

                    }
                }
            }
            else if(purchaseLimboState.isAuth){
                // Authorized but not free. The label is set only for NOT_DOWNLOADED, since any
                // other state would already have taken the first branch.
                if (purchaseLimboState.issueLocalState?.state == IIssueLocalState.State.NOT_DOWNLOADED) {
                    binding.issueStateBtn.text = context?.resources?.getString(R.string.vpm_catalog_issue_menu_download)
                    context?.let {
                        binding.issueStateBtn.background =  ContextCompat.getDrawable(
                            it,
                            R.drawable.ctl_action_label_download
                        )
                    }
                }
            }
            else {

                // The user is logged in but this issue is not yet authorized, so a download is
                // tried first. The wait dialog closes either way: on success the button shows
                // again, reading "downloading"; on failure it falls back to the purchase UI.
                if(LoginManager.getInstance().isUserLoggedIn(requireActivity())){
                    // The button is hidden while the wait dialog is up, so it cannot be tapped
                    // during the download attempt.
                    binding.issueStateBtn.visibility = View.GONE
                    showWaitDialog()
                    // A true result means the download was accepted. In that case the button comes
                    // back as "downloading" and the subscription button stays hidden.
                    viewModel.downloadIssue(context){ result ->
                        binding.progress.visibility = View.GONE
                        if(result){
                            dismissWaitDialog()
                            binding.issueStateBtn.visibility = View.VISIBLE
                           binding.issueStateBtn.text = context?.resources?.getString(R.string.vpm_catalog_issue_menu_downloading)
                            context?.let {
                                binding.issueStateBtn.background =  ContextCompat.getDrawable(
                                    it,
                                    R.drawable.ctl_action_label_download
                                )
                            }

                            setupSubscriptionBtn(false)
                        }
                        else{
                            dismissWaitDialog()
                            // A rejected download means the user is not entitled, so the screen
                            // falls back to the purchase button.
                            setupPurchaseUI(purchaseLimboState = purchaseLimboState)
                        }
                    }
                 }
                else {
                    // Not logged in, so the purchase UI is shown without trying a download.
                    setupPurchaseUI(purchaseLimboState = purchaseLimboState)
                }
            }
        }
    }

    /**
     * Shows the price when in-app purchase is enabled, or the generic purchase label if getPrice
     * gives null. Otherwise it shows the subscription text. setupSubscriptionBtn(true) then shows
     * the extra subscription button only when in-app purchase is enabled.
     */
    internal fun setupPurchaseUI(purchaseLimboState: PurchaseLimboState){
        binding.issueStateBtn.visibility = View.VISIBLE
        if (PurchasesManager.getInstance().isInAppPurchaseEnable) {
            binding.issueStateBtn.text = purchaseLimboState.issue?.getPrice(context) ?: getString(R.string.vpm_catalog_purchase_issue_label)
            context?.let {
                binding.issueStateBtn.background =  ContextCompat.getDrawable(it, R.drawable.ctl_action_label_purchase)
            }
        } else {
            binding.issueStateBtn.text = getString(R.string.vpm_catalog_purchase_subscription_btn)
            context?.let {
                binding.issueStateBtn.background =  ContextCompat.getDrawable(it, R.drawable.ctl_action_label_purchase)
            }
        }
        setupSubscriptionBtn(true)

    }

    /**
     * Second attempt at a cached placeholder, at the grid item resolution. Both success and
     * failure go on to loadIssueCover, so the sharp cover is still requested when no placeholder
     * could be shown.
     */
    internal fun loadBigCachedCover(issue: IIssue) {
        context?.let { context ->

            CatalogDataManager.getInstance().getCachedIssueCover(
                context,
                issue,
                context.resources.getInteger(R.integer.ctl_NewsstandGridMainItemResolution),
                object  : FileLoadingListener{
                    override fun onLoadingComplete(file: File?) {
                        val bitmap = BitmapFactory.decodeFile(file?.absolutePath)
                        val  blurredBitmap = BitmapUtils.createBlurredImage(
                            10,
                            bitmap,
                            0.5f
                        )
                        binding.panningView.setImageBitmap(blurredBitmap)
                        binding.containerZoomableView.zoomableView.setImageBitmap(blurredBitmap)

                        loadIssueCover(issue = issue)
                    }

                    override fun onLoadingFail() {
                        loadIssueCover(issue = issue)
                    }

                })
        }
    }
    /**
     * Requests the cover capped at COVER_MAX_SIZE. Only a completed load changes the UI; start,
     * failure and cancel are ignored, so a failure leaves any blurred placeholder in place.
     */
    internal fun loadIssueCover(issue: IIssue){
     CatalogDataManager.getInstance().loadIssueCoverImage(
                context,
                issue,
                COVER_MAX_SIZE,
                object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String, view: View?) {

                    }

                    override fun onLoadingFailed(imageUri: String, view: View?) {

                    }

                    override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap?) {
                        binding.panningView.setImageBitmap(loadedImage)
                        binding.containerZoomableView.zoomableView.setImageBitmap(loadedImage)
                        // Panning and the tap-to-zoom listener start only once the sharp image is
                        // in place, so the blurred placeholder cannot be tapped into zoom mode.
                        binding.panningView.startPanning()
                        binding.panningView.setOnClickListener(this@PurchaseLimboFragment)
                    }

                    override fun onLoadingCancelled(imageUri: String, view: View?) {

                    }
                }
            )
    }

    private fun setupZoomableView() {
        mAttacher = ZoomableViewAttacher(binding.containerZoomableView.zoomableView, false)
        // Taps inside or outside the zoomed image both lead to purchaseMode.
        mAttacher?.setOnZoomViewTapListener(ZoomableViewTapListener())
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            // Refreshed on every resume, so the title follows the label the view model currently
            // holds.
            actionBar?.title = viewModel.getIssueLabel(it)
        }
    }

    override fun onDestroyView() {
        IssueDataManager.getInstance().unregisterForIssueLocalStateChange(this)
        CatalogDataManager.getInstance().removeOnDataSetChangeListener(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The attacher outlives onDestroyView and is released here, when the fragment itself is
        // destroyed.
        mAttacher?.cleanup()
        super.onDestroy()
    }

    /**
     * Both tap callbacks do the same thing: leave zoom mode and return to the purchase layout.
     */
    private inner class ZoomableViewTapListener : ZoomableViewAttacher.OnZoomViewTapListener {
        override fun onZoomViewTap(view: View?, x: Float, y: Float) {
            purchaseMode()
        }

        override fun onOutsideZoomViewTap() {
            purchaseMode()
        }
    }

    /**
     * Reverses the panning_view branch of onClick. The progress bar is not restored here; it
     * returns only when setupProgressBar runs on a later state.
     */
    private fun purchaseMode() {
        binding.panningView.visibility = View.VISIBLE
        binding.containerZoomableView.root.visibility = View.GONE
        binding.topGradientView.visibility = View.VISIBLE
        binding.bottomGradientView.visibility = View.VISIBLE
        binding.containerLabels.visibility = View.VISIBLE


        // Restores the navigation bar that zoom mode hid.
        ActivityUtils.setNavigationBarVisible(requireActivity(), true)
        actionBar?.show()
    }

    /**
     * The issue button goes through onClick. The subscription button opens the subscriptions
     * activity directly, passing null as its second argument.
     */
    private fun setupLabels() {
        //Issue menu
          binding.issueStateBtn.setOnClickListener(this)

        //Subscription purchase
        binding.issueSubscriptionBtn.setOnClickListener {
            context?.let {
                ActivityLauncher.getInstance().launchSubscriptionsActivity(it, null)
            }
        }
    }

    private fun setupProgressBar(issueLocalState: IIssueLocalState?) {

        // The progress bar shows only for a downloading or READABLE state, and only while the
        // zoomable view is not on screen. isShown is true only if the view and all its ancestors
        // are visible. Example: a DOWNLOADED state, or any state in zoom mode, hides it.
        if (issueLocalState != null && (issueLocalState.isDownloading || issueLocalState.state == IIssueLocalState.State.READABLE) && !binding.containerZoomableView.zoomableView.isShown) {
            binding.progress.visibility = View.VISIBLE
            binding.progress.progress = issueLocalState.downloadProgress
        } else {
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * With true, the subscription button and separator both follow the in-app purchase flag. With
     * false, both are always hidden.
     */
    internal fun setupSubscriptionBtn(showSubscriptionBtn:Boolean) {
        if (showSubscriptionBtn) {
            binding.issueSubscriptionBtn.visibility =
                if (PurchasesManager.getInstance().isInAppPurchaseEnable) View.VISIBLE else View.GONE
            binding.separator.visibility =
                if (PurchasesManager.getInstance().isInAppPurchaseEnable) View.VISIBLE else View.GONE
        } else {
            binding.issueSubscriptionBtn.visibility = View.GONE
            binding.separator.visibility = View.GONE
        }
    }

    /**
     * Progress ticks are ignored here, so the bar's value changes only when onStateChange or a new
     * view model state arrives.
     */
    override fun onDownloadProgressChange(issueLocalState: IIssueLocalState?) {

    }

    /**
     * States for other issues, a null state or a null issue id are ignored. Only the progress bar
     * is refreshed, and the button label waits for the next view model state.
     */
    override fun onStateChange(issueLocalState: IIssueLocalState?) {
        issueLocalState?.issueId?.let {
            if (it == viewModel.issueId) {
                setupProgressBar(issueLocalState)
            }
        }
    }


    override fun onStoryDownloaded(issueId: String?, story: IStory?) {
    }

    override fun onPageDownloaded(issueId: String?, page: IPage?) {
    }

    override fun onExtraDownloaded(issueId: String?, extra: IExtraContent?) {
    }

    override fun onRasterDownloaded(issueId: String?) {
    }

    override fun onUpdateStart() {
    }

    override fun onUpdateFinish(changed: Boolean) {
    }

    /**
     * Sends taps on the panning cover and on the action button to their handlers by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.panning_view -> {
                // Enters zoom mode: the zoomable view replaces the panning cover, and the labels,
                // gradients, progress bar and action bar are hidden.
                binding.containerZoomableView.root.visibility = View.VISIBLE
                binding.panningView.visibility = View.GONE
                binding.topGradientView.visibility = View.GONE
                binding.bottomGradientView.visibility = View.GONE
                binding.containerLabels.visibility = View.GONE
                binding.progress.visibility = View.GONE

                actionBar?.hide()

                //fullscreen mode
                ActivityUtils.setNavigationBarVisible(requireActivity(), false)
            }

            R.id.issue_state_btn -> {
                    // Acts on the last stored state. DELETING, DOWNLOADING, a null state or a null
                    // local state make a tap do nothing.
                    val issueLocalState = purchaseLimboState.issueLocalState
                    when (issueLocalState?.state) {
                        IIssueLocalState.State.READABLE, IIssueLocalState.State.DOWNLOADED, IIssueLocalState.State.DOWNLOADING_READABLE -> {
                            // The reader is launched only when the id passes
                            // StringUtils.isValidString. The activity is then finished, so going
                            // back from the reader skips this screen.
                            if (StringUtils.isValidString(viewModel.issueId, 1)) {
                                context?.let {
                                    ActivityLauncher.getInstance().launchReaderActivity(
                                        it,
                                        viewModel.issueId,
                                        viewModel.getIssueLabel(it)
                                    )
                                }
                                activity?.finish()
                            }
                        }
                        IIssueLocalState.State.NOT_DOWNLOADED -> {
                            // Free or authorized issues download directly. The callback result is
                            // ignored; the UI changes only through later state updates.
                            if (purchaseLimboState.issue?.isFree == true || purchaseLimboState.isAuth) {
                                viewModel.downloadIssue(context){
                                }
                            } else if (CatalogDataManager.getInstance().isTestCatalogModeEnabled) {
                                // In test catalog mode a dialog offers both a download and the
                                // normal purchase route, so a paid issue can be fetched without
                                // buying it.
                                context?.let { context1 ->
                                    val dialog = AlertDialog.Builder(context1)
                                        .setTitle("Test catalog mode enabled")
                                        .setPositiveButton(
                                            context1.resources.getString(R.string.vpm_catalog_issue_menu_download),
                                            DialogInterface.OnClickListener { dialog, which ->
                                                viewModel.downloadIssue(context){}
                                            })
                                        .setNegativeButton(
                                            if (PurchasesManager.getInstance().isInAppPurchaseEnable) getString(
                                                R.string.vpm_catalog_purchase_issue_label
                                            ) else getString(
                                                R.string.vpm_catalog_purchase_subscription_btn
                                            ),
                                            DialogInterface.OnClickListener { dialog, which ->
                                                if (PurchasesManager.getInstance().isInAppPurchaseEnable) {
                                                    // Same purchase call as the normal in-app path
                                                    // below, bound to the hosting activity.
                                                    activity?.let { parentActivity ->
                                                        viewModel.performPurchase(
                                                            viewModel.issueId,
                                                            parentActivity
                                                        )
                                                    }
                                                } else {
                                                    // In the dialog the subscription link opens through
                                                    // an ACTION_VIEW intent, while the normal path below
                                                    // uses a Custom Tab. A null link does nothing in
                                                    // both.
                                                    PurchasesManager.getInstance().subscriptionExternalLink?.let {
                                                        startActivity(
                                                            Intent(
                                                                Intent.ACTION_VIEW,
                                                                Uri.parse(it)
                                                            )
                                                        )
                                                    }
                                                }
                                            }).create()
                                    dialog.show()
                                }

                            } else if (PurchasesManager.getInstance().isInAppPurchaseEnable) {
                                activity?.let { activity ->
                                    viewModel.performPurchase(viewModel.issueId, activity)
                                }
                            } else {
                                // With in-app purchase disabled, the subscription link is opened
                                // in a Custom Tab. Nothing happens if the link or the context is
                                // null.
                                PurchasesManager.getInstance().subscriptionExternalLink?.let {
                                    val builder = CustomTabsIntent.Builder()
                                    val customTabsIntent: CustomTabsIntent = builder.build()
                                    context?.let { context ->
                                        customTabsIntent.launchUrl(context, Uri.parse(it))
                                    }
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
    }


    companion object{
        /**
         * Maximum size passed to loadIssueCoverImage for the sharp cover.
         */
        private const val COVER_MAX_SIZE = 2000
    }

}
