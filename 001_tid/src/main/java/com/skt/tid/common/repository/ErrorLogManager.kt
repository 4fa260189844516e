/*
 * Stores error log strings in a local SQLite table, error_table, and returns them as one
 * ConvertData batch. Each insert first trims the table to its 99 newest rows, so at most 100 rows
 * remain afterwards. Reads return up to 100 of the oldest rows, with their ids, parsed from JSON
 * into ErrorList objects. Deletes remove rows by id on a background coroutine and report through
 * DeleteLogCallback. Every database step holds the same lock and opens and closes its own database
 * handle.
 */
package com.skt.tid.common.repository

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.skt.tid.common.callback.DeleteLogCallback
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.utils.DeviceInfoUtil
import com.skt.tid.common.utils.LogLevel
import com.skt.tid.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ErrorLogManager(context: Context) {

    companion object {
        private const val DATABASE_NAME = "SSOErrorDB"  // database name
        private const val DATABASE_VERSION = 1  // database version
        private const val SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS error_table (_id INTEGER PRIMARY KEY,error_text TEXT, create_date VARCHAR(30))"   // database create SQL
        private const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS error_table"   // database drop SQL

        /**
         * This is a string because SQLiteDatabase.query takes its LIMIT clause as text.
         */
        private const val LIMIT_SELECT = "100"
        /**
         * Used as the offset in limitLogEntries, so the 100th newest row and every older row are
         * removed.
         */
        private const val LIMIT_INSERT = 99
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
    }

    class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE_ENTRIES)
            Logger.log(LogLevel.DEBUG, "_SSOCommon_", "Create Table completed")
        }

        /**
         * Dropping the table means a version bump discards every stored log.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(SQL_DELETE_ENTRIES)
            onCreate(db)
        }
    }

    /**
     * 코루틴 스코프 생성
     */
    private val coroutine = CoroutineScope(Dispatchers.IO)

    /**
     * Each private operation gets a database from this helper and closes it when done, so no
     * handle is held between calls.
     */
    private val databaseHelper = DatabaseHelper(context)

    /**
     * 에러 로그 insert
     * @param log 입력할 로그 String
     */
    suspend fun insertErrorLog(log: String): Int {
        // coroutineScope keeps the caller's dispatcher, so the blocking insert runs on the
        // caller's thread. The result is the new row id, -1 from a failed insert, or 0 for an
        // empty log or an exception.
        return coroutineScope {
            insertLog(log)
        }
    }

    /**
     * 에러 로그 select
     * @return 에러 로그를 담은 ConvertData
     */
    suspend fun selectErrorLog(): ConvertData? {
        // This also runs on the caller's dispatcher, and it returns null when no row could be read
        // or parsed.
        return coroutineScope {
            selectLog()
        }
    }

    /**
     * 선택한 리스트 삭제
     * @param ids 삭제 대상 Id List
     * @param callback 해당 완료 후 콜백
     * @param context 해당 작업 수행 쓰레드
     */
    fun deleteErrorLogsByList(
        ids: List<Int>,
        callback: DeleteLogCallback,
        context: CoroutineDispatcher = Dispatchers.IO
    ) {
        // The launch runs in the class's own IO scope, so this call returns at once. The callback
        // then fires on the given dispatcher with 1, -1 or 0.
        coroutine.launch {
            withContext(context) {
                val result: Int = deleteErrorLogs(ids)
                callback.callback(result)
            }
        }
    }

    /**
     * 에러 로그 datebase 삭제
     * @param list 삭제 대상 Id List
     */
    private fun deleteErrorLogs(list: List<Int>): Int {
        // This returns 1 when rows were deleted, -1 when no id matched, and 0 when no database was
        // available or the delete failed.
        var result = 1
        // Identical string literals are interned, so this block shares one monitor with every
        // other database step in this class, across all instances.
        synchronized("error_table") {
            try {
                val db: SQLiteDatabase = databaseHelper.writableDatabase ?: return 0
                // 삭제 파라미터 가공, ex) 100, 99, 98~
                val paramValues: Array<String> = list.map {
                    it.toString()
                }.toTypedArray()
                // 삭제 쿼리, ex) DELETE FROM TABLE_NAME WHERE _id IN (?, ?, ? ~)
                val query = "_id IN (${paramValues.joinToString(",") { "?" }})"
                // query 및 실제 대상
                val rowCount = db.delete("error_table", query, paramValues)

                // 삭제 대상 row가 없을 때
                if (rowCount == 0) result = -1

                db.close()
            } catch (e: Exception) {
                result = 0
                Logger.log(LogLevel.ERROR, "_SSOCommon_", e.message)
            }
        }
        return result
    }

    @Suppress("SpellCheckingInspection")
    private fun limitLogEntries() {
        synchronized("error_table") {
            try {
                val db: SQLiteDatabase = databaseHelper.writableDatabase ?: return

                // Creating the table first means the subquery below does not throw when the table
                // is missing.
                db.execSQL(SQL_CREATE_ENTRIES)

                // With ids 1 to 150, LIMIT 99, 1 on descending ids picks 51, so ids 1 to 51 are
                // deleted and 99 rows remain. With 99 rows or fewer, the subquery yields NULL, the
                // comparison is never true, and nothing is deleted.
                val cnt = db.delete(
                    "error_table",
                    "_id <= (SELECT _id FROM (SELECT * FROM error_table ORDER BY _id DESC LIMIT $LIMIT_INSERT, 1) A)",
                    null
                )

                Logger.log(LogLevel.DEBUG, "_SSOCommon_", "limitLogEntries:${cnt}")
                db.close()
            } catch (e: Exception) {
                Logger.log(LogLevel.ERROR, "_SSOCommon_", e.message)
            }
        }
    }


    @SuppressLint("SimpleDateFormat")
    private fun insertLog(log: String): Int {
        // Trimming runs before the empty check, so even an empty log prunes old rows.
        limitLogEntries()

        if (log.isNotEmpty()) {
            try {
                synchronized("error_table") {
                    val db: SQLiteDatabase = databaseHelper.writableDatabase ?: return 0

                    val createDate =
                        SimpleDateFormat(DATE_FORMAT).format(Date()) // yyyy-MM-dd HH:mm:ss.SSS

                    val contentValue = ContentValues().apply {
                        put("error_text", log)
                        put("create_date", createDate)
                    }

                    // SQLiteDatabase.insert returns the new row id, or -1 on failure; toInt
                    // narrows that Long.
                    val insertedRow = db.insert("error_table", null, contentValue)

                    Logger.log(LogLevel.DEBUG, "_SSOCommon_", "insertedRow:${insertedRow}")
                    db.close()

                    return insertedRow.toInt()
                }
            } catch (e: Exception) {
                Logger.log(LogLevel.ERROR, "_SSOCommon_", e.message)
            }
        }

        return 0
    }

    private fun selectLog(): ConvertData? {
        val errorLogList: MutableList<ErrorList> = ArrayList()
        val errorLogIdList: MutableList<Int> = ArrayList()
        var convertDataObj: ConvertData? = null

        try {
            synchronized("error_table") {
                val db: SQLiteDatabase = databaseHelper.readableDatabase ?: return null

                // Ordering by _id ascending with LIMIT 100 returns the oldest stored rows first.
                val cursor: Cursor = db.query(
                    "error_table",
                    arrayOf("_id", "error_text"),
                    null,
                    null,
                    null,
                    null,
                    "_id",
                    LIMIT_SELECT
                )

                var errorIndex: Int
                var idIndex: Int
                var errorLogData: ErrorList?
                while (cursor.moveToNext()) {
                    // log data
                    idIndex = cursor.getColumnIndexOrThrow("_id")
                    val id: Int = cursor.getInt(idIndex)
                    errorIndex = cursor.getColumnIndexOrThrow("error_text")
                    // A NULL error_text makes !! throw. The outer catch handles it, so the whole
                    // read returns null.
                    val errorJsonData = cursor.getString(errorIndex)!!
                    try {
                        // A row whose text is not valid ErrorList JSON is logged and left out of
                        // the entries.
                        errorLogData = Gson().fromJson(errorJsonData, ErrorList::class.java)
                    } catch (e: Exception) {
                        errorLogData = null
                        Logger.log(LogLevel.ERROR, "CommonUtils", e.message)
                    }

                    // Ids are added even for rows that failed to parse, so errorLogIdList can be
                    // longer than errorLogList, and the two lists are not matched by position.
                    errorLogIdList.add(id)
                    errorLogData?.let {
                        errorLogList.add(it)
                    }
                }
                // A batch is built only if at least one row parsed; for example, three rows that
                // all fail to parse give null.
                if (errorLogIdList.isNotEmpty() && errorLogList.isNotEmpty()) {
                    convertDataObj = ConvertData(
                        errorLogIdList,
                        errorLogList,
                        DeviceInfoUtil.getDeviceInfo(),
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(Date())
                    )
                }
                cursor.close()
                db.close()
            }
        } catch (e: Exception) {
            Logger.log(LogLevel.ERROR, "_SSOCommon_", e.message)
        }

        return convertDataObj
    }
}
