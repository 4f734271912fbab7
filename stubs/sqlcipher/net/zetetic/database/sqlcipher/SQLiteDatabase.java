/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, whose native library is Android-only and
 * cannot load here. It has only the members the app calls and hands the SQL to Android's own
 * android.database.sqlite, with bind arguments kept typed. The key is NOT applied: the database
 * file is plain SQLite.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;

import java.io.File;

public final class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The key is accepted and not applied. */
    public static SQLiteDatabase openOrCreateDatabase(File file, byte[] key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(
            file.getPath(), factory,
            android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler));
    }

    public boolean enableWriteAheadLogging() { return db.enableWriteAheadLogging(); }

    public void rawExecSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql, Object[] args) { db.execSQL(sql, args); }

    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }

    /** Each argument is bound by its type: null, integer, real, blob or text. */
    public Cursor rawQuery(String sql, Object... args) {
        return db.rawQueryWithFactory((database, driver, table, query) -> {
            for (int i = 0; i < args.length; i++) bind(query, i + 1, args[i]);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null);
    }

    static void bind(SQLiteProgram program, int index, Object value) {
        if (value == null) program.bindNull(index);
        else if (value instanceof Double || value instanceof Float)
            program.bindDouble(index, ((Number) value).doubleValue());
        else if (value instanceof Number) program.bindLong(index, ((Number) value).longValue());
        else if (value instanceof Boolean) program.bindLong(index, (Boolean) value ? 1 : 0);
        else if (value instanceof byte[]) program.bindBlob(index, (byte[]) value);
        else program.bindString(index, value.toString());
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public void beginTransaction() { db.beginTransaction(); }

    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }

    public void endTransaction() { db.endTransaction(); }

    public boolean isOpen() { return db.isOpen(); }

    public void close() { db.close(); }
}
