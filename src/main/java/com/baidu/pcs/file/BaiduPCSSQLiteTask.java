/*
 * Both hooks do nothing by default, so a subclass overrides only the one that matches how it is
 * queued; BaiduPCSTaskDBManager's writes override runTransaction.
 */
package com.baidu.pcs.file;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

/**
 * Work that BaiduPCSAbstractDBHandler runs on its own threads with the open database: a query
 * (runQueryAsync) or a write (runTransactionAsync). handler, when given, takes the results.
 */
public abstract class BaiduPCSSQLiteTask {

    public void runQuery(SQLiteDatabase db, Handler handler) {
    }

    public void runTransaction(SQLiteDatabase db, Handler handler) {
    }
}
