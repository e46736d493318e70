package com.pelmefen.abiviewersdk.issue.datamanager.sqlite.local

import android.content.Context
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.TablesSQLiteOpenHelper
import com.pelmefen.abiviewersdk.issue.datamanager.sqlite.local.table.TableIssueLocalState
import java.io.File

/**
 * The device's own database of issue local states.
 */
class SQLiteOpenHelperIssueLocal(context: Context?, file: File, version: Int) :
    TablesSQLiteOpenHelper(context, file, version, listOf(TableIssueLocalState()))
