/*
 * Turns the catalog held by CatalogDataManager into issue lists for the newsstand fragments,
 * archive grid items for notes and bookmarks, and the date and edition criteria those fragments
 * offer. A fragment is matched to a panel configuration by reading its fragmentTag as an index
 * into the configured panels. getIssueListForFragmentConfig then picks the panel's issues and
 * filters its inserts. Each getIssueList variant narrows or reorders that base list, and most of
 * them then start a background price request for the result. fetchCatalog reports its outcome only
 * through fetchCatalogResultLiveData, wrapped in one-shot Event objects.
 */
package com.pelmefen.abiviewersdk.sdk.catalog.viewModels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelmefen.abiviewersdk.catalog.WSCatalogDescriptor
import com.pelmefen.abiviewersdk.catalog.fragments.AbsNewsstandIssueFragment
import com.pelmefen.abiviewersdk.catalog.fragments.MyLibraryIssueFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueFilterGridFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueMainFragment
import com.pelmefen.abiviewersdk.catalog.fragments.NewsstandIssueSortGridFragment
import com.pelmefen.abiviewersdk.catalog.handlers.CatalogDataManager
import com.pelmefen.abiviewersdk.catalog.interfaces.ICatalogDataManager.FetchCatalogResultState
import com.pelmefen.abiviewersdk.core.OnFetchDataListener
import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssue
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.sdk.catalog.panels.CatalogPanel
import com.pelmefen.abiviewersdk.sdk.config.UIConfigurationManager
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.ui.BaseFragment
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.userContent.UserContentDataManager
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.BookmarkArchiveGridAdapter
import com.pelmefen.abiviewersdk.userContent.bookmark.adapter.NoteArchiveGridAdapter
import com.pelmefen.abiviewersdk.utils.datetime.isSameDay
import com.pelmefen.abiviewersdk.utils.debug.Stopwatch
import com.pelmefen.abiviewersdk.utils.livedata.Event
import com.pelmefen.abiviewersdk.utils.network.NetworkUtils
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import timber.log.Timber

class CatalogViewModel : BaseViewModel() {
    companion object {
        /**
         * Passed as the size argument to getThumbFile when building note and bookmark thumbnails.
         */
        private const val PAGE_SIZE = 250

        /**
         * Created lazily on first access and shared by every instance. It is used for issue labels
         * and for parsing publication dates in the today panel, and it takes the default locale at
         * the time of first use.
         */
        internal val formatter: SimpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.getDefault())
        }

        /**
         * Same pattern as formatter, but used only by getSelectingCriteriaList to parse
         * publication dates.
         */
        internal val criteriaFormatter: SimpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.getDefault())
        }
    }

    /**
     * Can be written from outside only through setCurrentMagazineId.
     */
    internal var magazineId: String? = null
        private set
    /**
     * Unlike magazineId, this has a setter that callers can use directly.
     */
    internal var oldMagazineId: String? = null
    /**
     * Results are posted rather than set, so the fetch callbacks may run on any thread. Each
     * result is wrapped in an Event.
     */
    internal val fetchCatalogResultLiveData: MutableLiveData<Event<FetchCatalogResultState>> = MutableLiveData()

    internal fun setCurrentMagazineId(magazineId: String?) {
        this.magazineId = magazineId
    }

    /**
     * Returns null when issueId is null or when the catalog has no issue with that id.
     */
    fun getIssueLabel(context: Context, issueId: String?): String? {
        return issueId?.let {
            CatalogDataManager.getInstance().getIssueById(context, it)?.getLabel(formatter)
        }
    }

    /**
     * An index of -1 means the fragment is not tied to any panel. It also yields null when the
     * panels config or its panel list is null.
     */
    private fun getPanelAt(index: Int) : CatalogPanel? {
        return if (index > -1)  {
            UIConfigurationManager.getInstance().catalogPanelsConfig?.panels?.get(index)
        } else null
    }

    /**
     * The tag must be a decimal index, so "2" selects the third configured panel. A null tag gives
     * -1 silently, and a non-numeric tag logs a warning and also gives -1, so both end up with no
     * panel.
     */
    private fun getCatalogPanelConfigurationForFragment(fragment: BaseFragment<*>): CatalogPanel? {
        return try {
            fragment.fragmentTag?.toInt() ?: -1
        } catch (e: NumberFormatException) {
            Timber.w("Not a panel fragment generated from panels configuration")
            -1
        }.run {
            getPanelAt(this)
        }
    }

    /**
     * Fire-and-forget: the launch returns at once, so callers return their lists before any prices
     * arrive.
     */
    private fun requestIssuePrices(context: Context, issueList: List<IIssue>) {
        viewModelScope.launch {
            CatalogDataManager.getInstance().requestIssuePrices(context, issueList)
        }
    }

    /**
     * The source list depends on the panel. If magazineIds is set, only issues of those magazines
     * are used. If neither magazineIds nor excludedMagazineIds is set, the whole catalog is used.
     * If only excludedMagazineIds is set, the result is null. The result is also null when the
     * fragment has no panel.
     */
    private fun getIssueListForFragmentConfig(fragment: AbsNewsstandIssueFragment<*>, context: Context): List<IIssue>? {
        return getCatalogPanelConfigurationForFragment(fragment)?.let { panel ->
            Timber.d("getIssueListForFragmentConfig - panel.getMagazineIds(): %s", panel.magazineIds)
            (
                if (panel.magazineIds != null) {
                    CatalogDataManager.getInstance().getIssueListForMagazineIds(context, panel.magazineIds)
                } else if (panel.excludedMagazineIds == null) {
                    CatalogDataManager.getInstance().getIssueList(context)
                } else {
                    null
                }
            )?.let {
                // For example, with insertIds = [E1], an issue of edition E1 is kept when
                // removeInserts is false and dropped when it is true. An issue of edition E2 is
                // handled the opposite way.
                if (panel.insertIds != null) {
                    // Keeps only the inserts, or only the non-inserts when removeInserts is set
                    it.filter { issue ->
                        ((panel.removeInserts) xor panel.insertIds.contains(issue.magazineEditionId))
                    }
                } else {
                    it
                }
            }
        }
    }

    /**
     * An issue is kept unless its local state is exactly NOT_DOWNLOADED. Issues with a null id or
     * no stored local state have a null state, so they are kept too. If the catalog list is null,
     * an empty list is returned.
     */
    private fun getIssueListForMyLibrary(context: Context): List<IIssue> {
        CatalogDataManager.getInstance().getIssueList(context)?.let { issueList ->
            val myLibraryIssueList = mutableListOf<IIssue>()
            issueList.forEach { issue ->
                val state = issue.id?.let {
                    IssueDataManager.getInstance().getIssueLocalState(it)?.state
                }

                if (state != IIssueLocalState.State.NOT_DOWNLOADED) {
                    myLibraryIssueList.add(issue)
                }
            }
            return myLibraryIssueList.toList()
        }
        return listOf()
    }

    /**
     * The download label falls back to the raw id when the issue is not in the catalog. A null id
     * calls completion(false) at once without starting any download.
     */
    fun downloadIssue(context: Context, issueId: String?, completion: (isSuccess: Boolean) -> Unit) {
        val issue = issueId?.let { CatalogDataManager.getInstance().getIssueById(context, it) }
        val issueLabel = if (issue != null) issue.getLabel(formatter) else issueId

        issueId?.let { IssueDataManager.getInstance().downloadIssueStart(context, it, issueLabel) { isSuccess -> completion.invoke(isSuccess) } } ?: completion.invoke(false)
    }

    fun fetchCatalog(context: Context) {
        // Without a connection the method returns before posting anything, so observers receive no
        // Event at all.
        if (!NetworkUtils.checkConnection(context)) return
        // Requests the "full" catalog level for the configured application id and platform.
        val wsCatalogDescriptor = WSCatalogDescriptor()
            .setApplicationId(CatalogDataManager.getInstance().configuration.appId.toString())
            .setPlatform(CatalogDataManager.getInstance().configuration.platform.toString())
            .setLevel("full")

        CatalogDataManager.getInstance().fetchCatalog(context, wsCatalogDescriptor, object: OnFetchDataListener<FetchCatalogResultState> {
            override fun onFetchSuccess(data: FetchCatalogResultState) {
                // The state passed to the callback is not forwarded. SUCCESS is always posted on
                // success, and FAIL on any error.
                fetchCatalogResultLiveData.postValue(Event(FetchCatalogResultState.SUCCESS))
            }

            override fun onFetchError(data: FetchCatalogResultState, error: Throwable?) {
                fetchCatalogResultLiveData.postValue(Event(FetchCatalogResultState.FAIL))
            }
        })
    }

    /**
     * Builds a flat list for a sectioned grid. Each downloaded issue with at least one note gets a
     * header item, followed by its notes sorted by position. Issues without notes add nothing.
     */
    fun getNoteItemList(context: Context): List<NoteArchiveGridAdapter.IItem> {
        val noteList = mutableListOf<NoteArchiveGridAdapter.IItem>()

        CatalogDataManager.getInstance().getIssueListForState(context, IIssueLocalState.State.DOWNLOADED)?.forEach { issue ->
            val notes = issue.id?.let { UserContentDataManager.getInstance().getNotesForIssue(it) }

            if (notes?.isNotEmpty() == true) {
                noteList.add(NoteArchiveGridAdapter.ItemHeader(issue.id.toString(), issue.getLabel(formatter).toString()))

                // Each note needs at least one object id, because first() throws on an empty list.
                // The thumbnail comes from that first object's page.
                notes.values.map { note -> NoteArchiveGridAdapter.Item(note.id, note.title, note.data, FileManager.getInstance().getIssueFilesystemDescriptor(note.issueId).getThumbFile(note.objectIdList.first(), PAGE_SIZE, false), note, note.position, note.position.toString()) }
                    .sortedBy { it.position }
                    .also { noteList.addAll(it) }
            }
        }
        return noteList.toList()
    }

    /**
     * Mirrors getNoteItemList, but for bookmarks: one header per downloaded issue that has
     * bookmarks, then its items ordered by position.
     */
    fun getBookmarkItemList(context: Context): List<BookmarkArchiveGridAdapter.IItem> {
        val bookmarkList = mutableListOf<BookmarkArchiveGridAdapter.IItem>()

        CatalogDataManager.getInstance().getIssueListForState(context, IIssueLocalState.State.DOWNLOADED)?.forEach { issue ->
            val bookmarks = issue.id?.let { UserContentDataManager.getInstance().getBookmarksForIssue(it) }

            if (bookmarks?.isNotEmpty() == true) {
                bookmarkList.add(BookmarkArchiveGridAdapter.ItemHeader(issue.id.toString(), issue.getLabel(formatter).toString()))

                // As with notes, the thumbnail comes from the first object id, so each bookmark
                // must list at least one.
                bookmarks.values.map { bookmark -> BookmarkArchiveGridAdapter.Item(bookmark.id, bookmark.title, FileManager.getInstance().getIssueFilesystemDescriptor(bookmark.issueId).getThumbFile(bookmark.objectIdList.first(), PAGE_SIZE, false), bookmark, bookmark.position) }
                    .sortedBy { it.position }
                    .also { bookmarkList.addAll(it) }
            }
        }
        return bookmarkList.toList()
    }

    /**
     * An issue list is built only when the fragment's panel has the TODAY_PANEL_TAG tag. Every
     * other panel, and any fragment without a panel, ends with an empty list, which is still
     * sorted and sent for pricing.
     */
    fun getIssueList(fragment: NewsstandIssueSortGridFragment, context: Context, sortCriteria: NewsstandIssueSortGridFragment.SortCriteria?): List<IIssue> {
        var issueList : MutableList<IIssue>? = null

        getCatalogPanelConfigurationForFragment(fragment)?.let { panel ->
            if (CatalogPanel.TODAY_PANEL_TAG == panel.tag) {
                Stopwatch.create("onGetIssueList").start().run {
                    issueList = with(getIssueListForFragmentConfig(fragment, context) ?: listOf()) {
                        mutableListOf<IIssue>().apply sameDayIssues@{
                            if (this@with.isNotEmpty()) {
                                var firstDate: Date? = null
                                try {
                                    // The reference day is the current date when isOnlyToday is
                                    // set. Otherwise it is the publication date of the first issue
                                    // in the configured order, and only issues published on that
                                    // same day are kept.
                                    firstDate = if (panel.isOnlyToday) {
                                        Date()
                                    } else {
                                        this@with.first().publicationDate?.let { formatter.parse(it) }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                if (firstDate != null) {
                                    Timber.d("lastDate: %s", firstDate)
                                    this@with.forEach { issue ->
                                        try {
                                            val date = issue.publicationDate?.let { formatter.parse(it) }
                                            if (date != null) {
                                                if (isSameDay(firstDate, date)) {
                                                    this@sameDayIssues.add(issue)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    split().logTotalTime()
                }
            }
        }

        issueList = issueList ?: mutableListOf()
        // Issues whose magazineEditionId equals the criteria id move to the front, and all other
        // pairs compare equal. sortWith is stable, so editions [B, A, C, A] with criteria A become
        // [A, A, B, C].
        sortCriteria?.let { nonNullSortCriteria ->
            issueList?.sortWith(Comparator { issue1, issue2 ->
                if (nonNullSortCriteria.id == issue1.magazineEditionId && nonNullSortCriteria.id != issue2.magazineEditionId) {
                    -1
                } else if (nonNullSortCriteria.id == issue2.magazineEditionId && nonNullSortCriteria.id != issue1.magazineEditionId) {
                    1
                } else {
                    0
                }
            })
        }
        requestIssuePrices(context, issueList ?: listOf())
        return issueList ?: listOf()
    }

    /**
     * A MyLibraryIssueFragment is checked first, so it always gets the downloaded list, whatever
     * its panel. In test catalog mode every other fragment gets the whole catalog. Neither of
     * these branches requests prices.
     */
    fun getIssueList(fragment: NewsstandIssueMainFragment, context: Context): List<IIssue> {
        Stopwatch.create("onGetIssueList").start().run {
            return when (fragment) {
                is MyLibraryIssueFragment -> getIssueListForMyLibrary(context)
                else -> {
                    if (CatalogDataManager.getInstance().isTestCatalogModeEnabled) {
                        CatalogDataManager.getInstance().getIssueList(context) ?: listOf()
                    } else {
                        val fragmentConfiguredIssueList = getIssueListForFragmentConfig(fragment, context)
                        // A null here means no panel, or a panel with only excludedMagazineIds. It
                        // is logged and replaced by an empty list.
                        if (fragmentConfiguredIssueList == null) {
                            Timber.w("Fragment %s not handle for return issue list!", fragment.javaClass)
                        }
                        split("issue list created").logLastSplit()
                        (fragmentConfiguredIssueList ?: listOf()).also {
                            requestIssuePrices(context, it)
                            split().logTotalTime()
                        }
                    }
                }
            }
        }
    }

    /**
     * A null criteria returns an empty list without requesting prices. Otherwise an issue is kept
     * when its publication date, formatted as a full default-locale date, matches the criteria
     * text.
     */
    fun getIssueList(fragment: NewsstandIssueFilterGridFragment, context: Context, selectCriteria: String?): List<IIssue> {
        Stopwatch.create("getIssueList:NewsstandIssueFilterGridFragment").start().run {
            if (selectCriteria == null) return mutableListOf()
            mutableListOf<IIssue>().apply {
                getIssueListForFragmentConfig(fragment, context)?.forEach { issue ->
                    var date: Date? = null
                    try {
                        // A new formatter is built for each issue, using the same pattern as the
                        // shared ones.
                        date =  issue.publicationDate?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.getDefault()).parse(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Both sides are lowercased because the criteria strings have their first
                    // letter capitalised. An issue whose date failed to parse compares against
                    // null and is never kept.
                    if (selectCriteria.lowercase() == date?.let { DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(it).lowercase() }) {
                        add(issue)
                    }
                }
            }.also {
                split().logTotalTime()
                return  it.also { requestIssuePrices(context, it) }
            }
        }
    }

    /**
     * The LinkedHashSet removes duplicate day texts while keeping first-seen order. The criteria
     * therefore follow the order of the panel's issue list, not calendar order.
     */
    fun getSelectingCriteriaList(fragment: NewsstandIssueFilterGridFragment, context: Context): List<String> {
        Stopwatch.create("getSelectingCriteriaList").start().run {
            LinkedHashSet<String>().apply {
                getIssueListForFragmentConfig(fragment, context)?.forEach { issue ->
                    try {
                         // A null publicationDate becomes the text "null", which fails to parse.
                         // The exception is caught, so that issue adds no criterion.
                         criteriaFormatter.parse(issue.publicationDate.toString())?.let { date ->
                             StringUtils.capitalizeFirstLetter(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date))?.also { add(it) }
                         }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }.also { dateSet ->
                Timber.d("DATE SET: %s",dateSet )
                // For issues dated Monday, Monday, Sunday, the set holds [Monday, Sunday], and
                // only [Sunday] is returned.
                return dateSet
                    .toMutableList()
                    .also { this.split().logTotalTime() }
                    .also {
                        // The first collected date is not offered as a criterion
                        if (it.isNotEmpty())  {
                            it.removeAt(0)
                        }
                    }
            }
        }
    }

    /**
     * If MagazineDataManager is initialised, only editions of the current magazine with a non-null
     * id and name are listed, matched ignoring case. Otherwise every edition is listed, and a null
     * id or name becomes the text "null".
     */
    fun getSortCriteriaList(context: Context): List<NewsstandIssueSortGridFragment.SortCriteria> {
        return if (MagazineDataManager.getInstance().isInit(context)) {
            MagazineDataManager.getInstance().getMagazineId(context).let { magazineId ->
                mutableListOf<NewsstandIssueSortGridFragment.SortCriteria>().also { list ->
                    CatalogDataManager.getInstance().magazineEditionMap?.values?.forEach { magazineEdition ->
                        if (magazineId.equals(magazineEdition.magazineId, ignoreCase = true) && magazineEdition.id != null && magazineEdition.name != null) {
                            NewsstandIssueSortGridFragment.SortCriteria(magazineEdition.id!!, magazineEdition.name!!)
                        } else {
                            null
                        }?.run {
                            list.add(this)
                        }
                    }
                }
            }
        } else {
            // The order follows the iteration order of magazineEditionMap's values.
            mutableListOf<NewsstandIssueSortGridFragment.SortCriteria>().also { list ->
                CatalogDataManager.getInstance().magazineEditionMap?.values?.forEach {
                    list.add(NewsstandIssueSortGridFragment.SortCriteria(it.id.toString(), it.name.toString()))
                }
            }
        }
    }
}
