/*
 * Wraps the app-private SharedPreferences file named token_table. A static volatile field can hold
 * one shared instance, and a static field refers to the token migrator.
 */
package com.skt.tid.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public final class TokenPreferences {
    public volatile static TokenPreferences instance;
    public final SharedPreferences pref;

    public final static TokenMigrator migrator = TokenMigrator.INSTANCE;


    public TokenPreferences(@NonNull Context context) {
        this.pref = context.getSharedPreferences("token_table", Context.MODE_PRIVATE);
    }
}
