/*
 * Stand-in for SQLCipher for Android's SQLiteStatement: the members the app calls, handed to
 * Android's own android.database.sqlite.SQLiteStatement (see SQLiteDatabase beside it).
 */
package net.zetetic.database.sqlcipher;

import java.io.Closeable;

public final class SQLiteStatement implements Closeable {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) { statement.bindString(index, value); }

    public void bindLong(int index, long value) { statement.bindLong(index, value); }

    public void bindNull(int index) { statement.bindNull(index); }

    public void clearBindings() { statement.clearBindings(); }

    public long executeInsert() { return statement.executeInsert(); }

    public int executeUpdateDelete() { return statement.executeUpdateDelete(); }

    @Override
    public void close() { statement.close(); }
}
