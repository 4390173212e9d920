/*
 * Abstracts a SQLite connection: transactions, statement compilation, plain and argument-bound
 * execution, and queries that return Android Cursors, optionally cancellable via
 * CancellationSignal. It is Closeable.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {
    void beginTransaction();

    SqliteStatement compileStatement(String sql);

    void endTransaction();

    void execSql(String sql);

    void execSqlWithArgs(String sql, Object[] bindArgs);

    List<Pair<String, String>> getAttachedDatabases();

    String getPath();

    boolean isOpen();

    boolean isWriteAheadLoggingEnabled();

    Cursor query(SqlQuery sqlQuery);

    Cursor queryWithSignal(SqlQuery sqlQuery, CancellationSignal cancellationSignal);

    Cursor rawQuery(String query);

    void setTransactionSuccessful();
}
