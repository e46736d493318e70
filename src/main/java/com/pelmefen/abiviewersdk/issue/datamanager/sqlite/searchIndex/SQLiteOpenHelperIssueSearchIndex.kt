package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex

import android.content.Context
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.TablesSQLiteOpenHelper
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STablePageTextContent
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.searchIndex.table.STableStoryTextContent
import java.io.File

/**
 * The downloaded search index of one issue: the text of its pages and stories.
 */
class SQLiteOpenHelperIssueSearchIndex(context: Context?, file: File, version: Int) :
    TablesSQLiteOpenHelper(context, file, version, listOf(STablePageTextContent(), STableStoryTextContent()))
