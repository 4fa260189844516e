/*
 * Stores SDK error strings in a small SQLite table, returns up to 100 of the oldest as a
 * ConvertData batch, and deletes rows by id once the caller is done with them. Each insert first
 * trims the table so that the new row brings it to at most 100 rows. Every database step runs
 * inside a lock on the same constant table-name string, so reads, inserts, trims and deletes from
 * any instance never overlap. Each step opens the database through DatabaseHelper and closes it
 * with use before returning.
 */
package com.skt.tid.log.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.skt.tid.log.callback.LogStatusCallback
import com.skt.tid.log.data.ConvertData
import com.skt.tid.log.data.ErrorList
import com.skt.tid.log.utils.getLocalIpAddress
import com.skt.tid.log.utils.parseErrorList
import com.skt.tid.utils.DateFormatProvider
import com.skt.tid.utils.SdkMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 오류 로그 관리를 담당하는 클래스로, SQLite 데이터베이스를 이용해 오류 로그를 저장, 조회, 삭제합니다.
 * @param context 애플리케이션 컨텍스트를 사용하여 데이터베이스 헬퍼를 초기화하는 데 사용됩니다.
 */
internal class ErrorLogManager(context: Context) {
    // 코루틴 스코프 생성
    private val coroutine = CoroutineScope(Dispatchers.IO)

    // 데이터베이스 헬퍼 객체 초기화
    private val databaseHelper = DatabaseHelper(context)

    /**
     * SQLite 데이터베이스를 관리하는 헬퍼 클래스로, 테이블 생성과 업데이트를 담당합니다.
     * @param context 데이터베이스에 접근하기 위한 Context 객체
     */
    internal class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE_ENTRIES)
            SdkMonitor.d("Create Table completed")
        }

        // Upgrading drops the table and every stored log, then rebuilds the empty schema through
        // onCreate.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(SQL_DELETE_ENTRIES)
            onCreate(db)
        }
    }

    /**
     * 주어진 ID 목록에 해당하는 오류 로그들을 삭제합니다.
     * @param idList 삭제할 오류 로그의 ID 목록
     * @return 삭제 결과:
     *         1 - 삭제 성공
     *         0 - 데이터베이스를 열 수 없음 또는 예외 발생
     *         -1 - 삭제할 항목 없음
     */
    private fun deleteErrorLogs(idList: List<Int>): Int {
        // An exception skips the inner return and reaches the final return 0, as does a
        // writableDatabase of null; a delete that removes no rows returns -1.
        return synchronized(ERROR_LOG_TABLE_NAME) {
            try {
                val db = databaseHelper.writableDatabase ?: return 0
                db.use {
                    val ids = idList.map(Int::toString).toTypedArray()
                    val whereClause =
                        "_id IN (${ids.joinToString(prefix = "", separator = ",", postfix = "") {"?"}})"
                    val deletedRow = db.delete(ERROR_LOG_TABLE_NAME, whereClause, ids)
                    return if (deletedRow == 0) {
                        -1
                    } else {
                        1
                    }
                }
            } catch (e: Throwable) {
                SdkMonitor.e(e.message)
            }
            return 0
        }
    }

    /**
     * error table의 데이터가 100건 이상 저장되지 않도록 관리합니다.
     */
    private fun limitLogEntries() {
        synchronized(ERROR_LOG_TABLE_NAME) {
            try {
                val db = databaseHelper.writableDatabase ?: return
                db.use {
                    // The table is created if it is missing, so the delete below cannot fail on an
                    // absent table.
                    db.execSQL(SQL_CREATE_ENTRIES)
                    val deleteCount = db.delete(
                        ERROR_LOG_TABLE_NAME,
                        "_id <= (SELECT _id FROM (SELECT * FROM $ERROR_LOG_TABLE_NAME ORDER BY _id DESC LIMIT $LIMIT_INSERT, 1) A)",
                        null
                    )
                    SdkMonitor.d("limitLogEntries:$deleteCount")
                }
            } catch (e: Throwable) {
                SdkMonitor.e(e.message)
            }
        }
    }

    /**
     * 전달받은 로그 문자열을 데이터베이스에 삽입합니다.
     * @param errorText 삽입할 로그 문자열
     * @return Int
     * 삽입된 row ID
     * 0 - 삽입할 값 없음, 데이터베이스를 열 수 없음 또는 예외 발생
     * -1 - 저장 실패
     */
    private fun insertLog(errorText: String): Int {
        // Trimming runs before the empty-string check, so it happens even when nothing is
        // inserted.
        limitLogEntries()

        // 삽입할 값이 없는 경우
        if (errorText.isEmpty()) {
            return 0 // 성공 여부 0 (실패)로 리턴
        }

        var insertRow = 0
        synchronized(ERROR_LOG_TABLE_NAME) {
            try {
                val db = databaseHelper.writableDatabase
                // If the database is null, rowId stays null and the result becomes 0.
                val rowId = db?.use {
                    val timestamp = DateFormatProvider.formattedWithMillis()
                    val values = ContentValues()
                    values.put("error_text", errorText)
                    values.put("create_date", timestamp)
                    // row ID 를 리턴 받는다. 만약 insert 에 실패했다면 -1 를 리턴 한다.
                    val insertedRowId = db.insert(ERROR_LOG_TABLE_NAME, null, values)
                    SdkMonitor.d("insertedRow:$insertedRowId")
                    insertedRowId
                }
                // The SQLite row id is a Long and is narrowed to Int here. A failed insert keeps
                // -1.
                insertRow = (rowId ?: 0L).toInt()
            } catch (e: Throwable) {
                SdkMonitor.e(e.message)
            }
        }

        return insertRow
    }

    /**
     * 데이터베이스에서 오류 로그를 조회하여 반환합니다.
     * @return ConvertData 객체, 데이터가 없거나 예외 발생 시 null을 반환합니다.
     */
    private fun selectLog(): ConvertData? {
        var data: ConvertData? = null
        val columnIdList = mutableListOf<Int>()
        val logList = mutableListOf<ErrorList>()
        synchronized(ERROR_LOG_TABLE_NAME) {
            try {
                val db = databaseHelper.readableDatabase ?: return data
                db.use {
                    val cursor = db.query(
                        ERROR_LOG_TABLE_NAME,
                        arrayOf("_id", "error_text"),
                        null, null, null, null, "_id", LIMIT_SELECT
                    )
                    cursor.use { c ->
                        while (c.moveToNext()) {
                            val index = c.getColumnIndexOrThrow("_id")
                            var indexValue = c.getInt(index)
                            val columnValue: String =
                                c.getString(c.getColumnIndexOrThrow("error_text"))
                            val errorLogEntry = parseErrorList(columnValue)
                            // Every id read is kept, even when its text fails to parse, so a later
                            // delete also clears unparsable rows. logList holds only the entries
                            // that parsed.
                            columnIdList.add(indexValue)
                            errorLogEntry?.let {
                                logList.add(it)
                            }
                        }
                    }
                    // The batch is built only when at least one row parsed. Otherwise null is
                    // returned, the same as for an error.
                    if (columnIdList.isNotEmpty() && logList.isNotEmpty()) {
                        data = ConvertData(
                            columnIdList,
                            logList,
                            getLocalIpAddress(),
                            DateFormatProvider.dateTime
                        )
                    }
                }
            } catch (e: Throwable) {
                SdkMonitor.e(e.message)
            }
        }

        return data
    }

    /**
     * 전달받은 오류 로그 문자열을 데이터베이스에 삽입합니다.
     * @param log 삽입할 로그 문자열
     * @return Int 삽입 결과를 나타냅니다:
     * 삽입된 row ID
     * 0 - 예외 발생 또는 삽입할 값 없음
     * -1 - 저장 실패
     */
    suspend fun insertErrorLog(log: String) = coroutineScope {
        // coroutineScope does not change dispatcher, so this blocking database work runs on the
        // caller's thread.
        insertLog(log)
    }

    /**
     * 데이터베이스에서 오류 로그를 조회하여 반환합니다.
     * @return ConvertData 객체, 데이터가 없거나 예외 발생 시 null을 반환합니다.
     */
    suspend fun selectErrorLog() = coroutineScope {
        selectLog()
    }

    /**
     * 전달받은 ids의 로그를 deleteErrorLogs 함수를 이용해 삭제하고 결과를 콜백으로 전달합니다.
     * @param ids 데이터베이스 column의 id
     * @param callback 오류 로그 관련 콜백을 처리하는 함수
     * @param context 삭제를 실행할 디스패처 (기본값: IO)
     */
    fun deleteErrorLogsByList(
        ids: List<Int>,
        callback: LogStatusCallback,
        context: CoroutineDispatcher = Dispatchers.IO
    ) {
        coroutine.launch {
            // Only the delete runs on the given dispatcher. The callback then runs back in the
            // manager's own Dispatchers.IO scope, not on the main thread.
            val result = withContext(context) {
                deleteErrorLogs(ids)
            }
            callback.onResult(result)
        }
    }

    companion object {
        private const val ERROR_LOG_TABLE_NAME = "error_table"
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "SSOErrorDB"
        /**
         * Used as the OFFSET in limitLogEntries, so the trim keeps 99 rows and the next insert
         * makes 100.
         */
        private const val LIMIT_INSERT = 99 // (100 -1)
        /**
         * A String because SQLiteDatabase.query takes its limit as text.
         */
        private const val LIMIT_SELECT = "100"
        private const val SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS $ERROR_LOG_TABLE_NAME (_id INTEGER PRIMARY KEY," +
                    "error_text TEXT, create_date VARCHAR(30))"
        private const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $ERROR_LOG_TABLE_NAME"
    }
}
