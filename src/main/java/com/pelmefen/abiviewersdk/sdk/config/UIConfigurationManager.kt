/*
 * Parses a raw JSON resource into drawer sections, settings sections and catalog panels. init
 * stores the application context, insert ids and links in companion state. getInstance before init
 * throws. Drawer and settings lists are parsed once per instance, while panels are parsed on each
 * read. Unknown resource or class names are logged and become 0 or null, but unknown enum names
 * make valueOf throw.
 */
package com.pelmefen.abiviewersdk.sdk.config

import android.content.Context
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.sdk.catalog.panels.CatalogPanel
import com.pelmefen.abiviewersdk.sdk.magazineManager.MagazineDataManager
import com.pelmefen.abiviewersdk.utils.string.StringUtils
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The UI configuration read from res/raw/vdk_ui_configuration.json: the drawer's sections, the
 * catalog's panels and the settings' sections. Titles and icons are named by resource name,
 * destinations by class name, links by a key of the links given to [init].
 */
class UIConfigurationManager private constructor() {

    companion object {
        private var mAppContext: Context? = null
        private var mInsertIds: List<String> = emptyList()
        private var mLinks: Map<String, String> = emptyMap()

        private var sInstance: UIConfigurationManager? = null

        /**
         * @param insertIds the magazine edition ids of the inserts (supplements)
         * @param links the values of the entries' "link" keys (e.g. "contact_us" to a mail address)
         */
        @Synchronized
        fun init(context: Context, insertIds: List<String>, links: Map<String, String>) {
            mAppContext = context.applicationContext
            mInsertIds = insertIds
            mLinks = links
            // Clearing the instance makes the next getInstance rebuild from the new arguments. An
            // instance already handed out keeps the old ones.
            sInstance = null
        }

        @Synchronized
        fun getInstance(): UIConfigurationManager = sInstance ?: UIConfigurationManager().also { sInstance = it }
    }

    /** The catalog panels, in tab order. */
    class CatalogPanelsConfig(val panels: List<CatalogPanel>?)

    /**
     * Property initialisers run in declaration order, so context must be set before json and the
     * parsed lists that read it.
     */
    private val context: Context = mAppContext
        ?: throw IllegalStateException("UIConfigurationManager.init(context, insertIds, links) was not called")

    private val json: JSONObject = context.resources.openRawResource(R.raw.vdk_ui_configuration)
        .bufferedReader().use { JSONObject(it.readText()) }

    val catalogDrawerConfig: List<UISectionConfig>? = parseSections(json.optJSONArray("drawer"))

    val settingsConfig: List<UISectionConfig>? = parseSections(json.optJSONArray("settings"))

    /**
     * Built on each read: a panel with "magazines": "current" shows the magazine chosen at that
     * time (all magazines while none is chosen).
     */
    val catalogPanelsConfig: CatalogPanelsConfig
        get() = CatalogPanelsConfig(json.optJSONArray("panels")?.objects()?.map { parsePanel(it) })

    private fun parsePanel(panel: JSONObject): CatalogPanel {
        val currentMagazineId = if (MagazineDataManager.getInstance().isInit(context))
            MagazineDataManager.getInstance().getMagazineId(context) else null
        // An empty or missing "inserts" gives no insert ids and removeInserts true. The value
        // "only" gives mInsertIds and removeInserts false. Any other value gives mInsertIds and
        // removeInserts true.
        val inserts = panel.optString("inserts")
        return CatalogPanel(
            type = CatalogPanel.PanelType.valueOf(panel.getString("type")),
            magazineIds = if (panel.optString("magazines") == "current" && StringUtils.isValidString(currentMagazineId, 1))
                listOf(currentMagazineId!!) else null,
            insertIds = if (inserts.isEmpty()) null else mInsertIds,
            removeInserts = inserts != "only",
            labelRes = resourceId(R.string::class.java, panel.optString("label")).takeIf { it != 0 },
            destinationClass = classForName(panel.optString("destination")),
            tag = panel.optString("tag").ifEmpty { null },
            isOnlyToday = panel.optBoolean("onlyToday")
        )
    }

    private fun parseSections(sections: JSONArray?): List<UISectionConfig>? = sections?.objects()?.map { section ->
        UISectionConfig(section.optJSONArray("items")?.objects()?.map { parseItem(it) })
    }

    /**
     * A missing layout defaults to ITEM_VIEW_STANDARD_TYPE. A missing title or icon gives resource
     * id 0, which getTitle turns into null.
     */
    private fun parseItem(item: JSONObject): UIConfigItem {
        // A key found in the links given to init is replaced by its value; any other text, such as
        // a literal URL, is kept as the link itself.
        val link = item.optString("link").ifEmpty { null }
        return UIConfigItem(
            type = item.optString("type").ifEmpty { null }?.let { ActionType.valueOf(it) },
            navigationType = item.optString("navigation").ifEmpty { null }?.let { NavigationType.valueOf(it) },
            layoutType = LayoutType.valueOf(item.optString("layout", LayoutType.ITEM_VIEW_STANDARD_TYPE.name)),
            destinationClass = classForName(item.optString("destination")),
            titleRes = resourceId(R.string::class.java, item.optString("title")),
            subtitle = item.optString("subtitle").ifEmpty { null },
            drawableResId = resourceId(R.drawable::class.java, item.optString("icon")),
            additionalAttributes = link?.let { UIConfigItem.AdditionalAttributes(mLinks[it] ?: it) }
        )
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Reads the id by reflection as a static int field of the given R class, so "ic_menu" reads
     * R.drawable.ic_menu.
     */
    private fun resourceId(resourceClass: Class<*>, name: String): Int = if (name.isEmpty()) 0 else try {
        resourceClass.getField(name).getInt(null)
    } catch (e: NoSuchFieldException) {
        Timber.w("UI configuration: no resource %s", name)
        0
    }

    /**
     * Class.forName needs a fully qualified name; an empty name gives null without logging.
     */
    private fun classForName(name: String): Class<*>? = if (name.isEmpty()) null else try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        Timber.w("UI configuration: no class %s", name)
        null
    }
}
