/*
 * Stand-in for com.rentevio.storage.db.LocalDatabase (vendor storage library, not served):
 * the app's SQLite helper, holding the chat messages table.
 */
package com.rentevio.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDatabase extends SQLiteOpenHelper {

    public LocalDatabase(Context context) {
        super(context, "local.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, peer_id TEXT NOT NULL, type INTEGER NOT NULL,"
                + " text TEXT, path TEXT, created_at INTEGER NOT NULL, outgoing INTEGER NOT NULL, unread INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
