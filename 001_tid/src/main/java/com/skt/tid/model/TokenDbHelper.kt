/*
 * Creates and versions the SQLite database "SDKOidcDB", which holds a single token_tank table with
 * columns for both tokens, the code verifier, the expiry and the creation date.
 */
package com.skt.tid.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.skt.tid.utils.Debug

/**
 * Schema version is 1; raising this number makes SQLiteOpenHelper call onUpgrade on the next open
 * instead of onCreate.
 */
class TokenDbHelper(context: Context) : SQLiteOpenHelper(context, "SDKOidcDB", null,1) {
    override fun onCreate(db: SQLiteDatabase) {
        val CREATE_TOKEN_TANK =
            "CREATE TABLE IF NOT EXISTS token_tank" +
                    " (id INTEGER PRIMARY KEY," +
                    "access_token VARCHAR(300) NOT NULL, " +
                    "refresh_token VARCHAR(300) NOT NULL, " +
                    "code_verifier VARCHAR(50), " +
                    "expires_in INTEGER, " +
                    "create_date VARCHAR(30));"
        db.execSQL(CREATE_TOKEN_TANK)
        Debug.d("Create Table completed")
    }

    /**
     * Upgrading discards every stored row, because the table is dropped and then rebuilt. The
     * CREATE statement here must stay identical to the one in onCreate, or fresh and upgraded
     * installs end up with different schemas.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val DROP_TOKEN_TANK = "DROP TABLE IF EXISTS token_tank"
        db.execSQL(DROP_TOKEN_TANK)
        val CREATE_TOKEN_TANK =
            "CREATE TABLE IF NOT EXISTS token_tank" +
                    " (id INTEGER PRIMARY KEY," +
                    "access_token VARCHAR(300) NOT NULL, " +
                    "refresh_token VARCHAR(300) NOT NULL, " +
                    "code_verifier VARCHAR(50), " +
                    "expires_in INTEGER, " +
                    "create_date VARCHAR(30));"
        db.execSQL(CREATE_TOKEN_TANK)
        Debug.d("Create Table completed")
    }
}
