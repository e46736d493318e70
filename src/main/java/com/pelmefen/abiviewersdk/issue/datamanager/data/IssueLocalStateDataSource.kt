/*
 * Reads and writes the `issue_local_state` SQLite table through `SQLiteHelper`. Reading loads
 * every row into a map keyed by issue id, and writing stores one state row with
 * replace-on-conflict.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueLocalState
import com.pelmefen.abiviewersdk.utils.sqlite.SQLiteHelper

class IssueLocalStateDataSource {

    //region => SELECTs

    fun selectAllIssueLocalState(database: SQLiteDatabase?): HashMap<String, IIssueLocalState> {

        val issueLocalStateMap = HashMap<String, IIssueLocalState>()
        // Each row becomes a local state keyed by its issue id
        SQLiteHelper.select(database, querySelectAllIssueLocalState, null, issueLocalStateMap) { cursor, result ->
            val issueLocalState = IssueLocalState(cursor)
            // If two rows share an issue id, the later row overwrites the earlier one in the map.
            result[issueLocalState.issueId] = issueLocalState
        }

        return issueLocalStateMap

    }

    //endregion

    //region => INSERTs & UPDATEs

    fun insertOrUpdateIssueLocalState(database: SQLiteDatabase?, issueLocalState: IIssueLocalState): Long {

        val values = ContentValues()
        values.put("ID", issueLocalState.issueId)
        val state = issueLocalState.state
        // The state is stored as its enum ordinal, so reordering that enum's constants would
        // change the meaning of saved rows. A null state stores SQL NULL.
        values.put("STATE", state?.ordinal)
        values.put("DOWNLOAD_PROGRESS", issueLocalState.downloadProgress)

        // A row that conflicts on a unique column is replaced, so this one call serves both for
        // first insert and for later updates.
        return SQLiteHelper.insertWithOnConflict(database, "issue_local_state", values, SQLiteDatabase.CONFLICT_REPLACE)

    }

    //endregion

    //region => QUERIEs

    private val querySelectAllIssueLocalState: String
        get() = "SELECT * FROM issue_local_state"

    //endregion

}
