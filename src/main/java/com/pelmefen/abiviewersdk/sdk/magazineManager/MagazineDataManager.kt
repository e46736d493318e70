package com.pelmefen.abiviewersdk.sdk.magazineManager

import android.content.Context

/**
 * The magazine the user reads, chosen among the flavour's magazines and kept in the preferences.
 * Not initialised (no magazines) means the app has no magazine choice.
 */
class MagazineDataManager private constructor() {

    companion object {
        private const val PREFERENCES = "magazine_data_manager"
        private const val KEY_MAGAZINE_ID = "magazine_id"

        private var mMagazineIds: List<String> = emptyList()

        private val sInstance: MagazineDataManager by lazy { MagazineDataManager() }

        fun init(magazineIds: List<String>) {
            mMagazineIds = magazineIds
        }

        fun getInstance(): MagazineDataManager = sInstance
    }

    /** The magazines the user can choose among. */
    val magazineIds: List<String>
        get() = mMagazineIds

    fun isInit(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = mMagazineIds.isNotEmpty()

    /** The chosen magazine id, empty while none is chosen. */
    fun getMagazineId(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_MAGAZINE_ID, null) ?: ""

    fun setMagazineId(context: Context, magazineId: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_MAGAZINE_ID, magazineId).apply()
    }
}
