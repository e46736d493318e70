package com.pelmefen.abiviewersdk.issue.datamanager.sqlite

import android.content.Context
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableArea
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItem
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemPage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableIndexItemStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STablePage
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStory
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.table.STableStoryPage
import java.io.File

/**
 * The downloaded database of one issue (its descriptor).
 */
class SQLiteOpenHelperIssue(context: Context?, file: File, version: Int) : TablesSQLiteOpenHelper(
    context, file, version,
    listOf(STablePage(), STableStory(), STableStoryPage(), STableArea(), STableExtraContent(), STableIndexItem(),
        STableIndexItemPage(), STableIndexItemStory())
)
