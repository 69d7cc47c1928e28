/*
 * Stand-in for couchbase-lite-android's AndroidSQLiteStorageEngine: the SQLite storage engine of
 * Couchbase Lite's java-core, here over sqlite-jdbc (whose natives run on Linux) instead of the
 * Android-only native SQLite library.
 *
 * One JDBC connection per engine, in WAL mode, with the REVID and JSON collations registered.
 * Transactions follow android.database.sqlite.SQLiteDatabase: they belong to the thread that
 * begins them and nest; a level ended without setTransactionSuccessful() marks the whole
 * transaction to be rolled back, and the outermost endTransaction() commits or rolls back. While a
 * thread holds a transaction, other threads wait for it to end before touching the database, so
 * they never see uncommitted data. Query results are read in full before rawQuery returns, so a
 * cursor holds no lock or statement. Every value is bound as a parameter.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;
import com.couchbase.lite.util.Log;

import org.sqlite.SQLiteConfig;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidSQLiteStorageEngine implements SQLiteStorageEngine {
    private static final String TAG = "SQLiteStorageEngine";

    /** Held by a thread for each operation, and from beginTransaction to its endTransaction. */
    private final ReentrantLock lock = new ReentrantLock();
    /** Per open transaction level, whether setTransactionSuccessful() was called on it. */
    private final Deque<Boolean> levels = new ArrayDeque<Boolean>();
    /** Whether a level of the current transaction ended without success. */
    private boolean rollbackOnly;
    private volatile Connection connection;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        if (encryptionKey != null) {
            throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE,
                    "Encryption is not supported by this storage engine");
        }
        lock.lock();
        try {
            if (isOpen()) {
                return true;
            }
            SQLiteConfig config = new SQLiteConfig();
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);
            config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
            config.setBusyTimeout(10000);
            Connection opened = config.createConnection("jdbc:sqlite:" + path);
            try {
                SQLiteCollations.register(opened);
            } catch (java.sql.SQLException e) {
                opened.close();
                throw e;
            }
            connection = opened;
            return true;
        } catch (java.sql.SQLException e) {
            throw toSQLException("Cannot open database " + path, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isOpen() {
        Connection c = connection;
        try {
            return c != null && !c.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    /**
     * Closes the connection. Waits for another thread's transaction to end; one of this thread's
     * own is rolled back and ended.
     */
    @Override
    public void close() {
        lock.lock();
        int ownLevels = levels.size();
        try {
            if (connection != null) {
                if (ownLevels > 0) {
                    Log.w(TAG, "Closing the database inside a transaction; it is rolled back");
                }
                connection.close();
            }
        } catch (java.sql.SQLException e) {
            Log.w(TAG, "Error closing the database", e);
        } finally {
            connection = null;
            levels.clear();
            for (int i = 0; i <= ownLevels; i++) {
                lock.unlock();
            }
        }
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        // PRAGMA takes no parameters; the value is an int, formatted as one.
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            if (levels.isEmpty()) {
                // Android's SQLiteDatabase.beginTransaction() issues BEGIN EXCLUSIVE, but this
                // stub issues BEGIN IMMEDIATE. With the WAL journal that open() sets, the two act
                // alike: other connections can still read the last committed data.
                run("BEGIN IMMEDIATE");
                rollbackOnly = false;
            }
            levels.push(Boolean.FALSE);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void setTransactionSuccessful() {
        checkInTransaction();
        // Android's SQLiteDatabase throws IllegalStateException when setTransactionSuccessful() is
        // called a second time on the same level. This stub makes no such check and marks the
        // innermost level again.
        levels.pop();
        levels.push(Boolean.TRUE);
    }

    @Override
    public void endTransaction() {
        checkInTransaction();
        try {
            if (!levels.pop()) {
                rollbackOnly = true;
            }
            if (levels.isEmpty() && rollbackOnly) {
                run("ROLLBACK");
            } else if (levels.isEmpty()) {
                try {
                    run("COMMIT");
                } catch (SQLException e) {
                    rollbackQuietly();
                    throw e;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void rollbackQuietly() {
        try {
            run("ROLLBACK");
        } catch (SQLException e) {
            Log.v(TAG, "No transaction left to roll back", e);
        }
    }

    private void checkInTransaction() {
        if (!lock.isHeldByCurrentThread() || levels.isEmpty()) {
            throw new IllegalStateException("No transaction is in progress on this thread");
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        run(sql);
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        lock.lock();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            // Android's execSQL(String, Object[]) throws IllegalArgumentException when bindArgs is
            // null. Here bind() simply binds nothing, and the statement runs as it is.
            bind(statement, bindArgs);
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw toSQLException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, selectionArgs);
            List<Object[]> rows = new ArrayList<Object[]>();
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    int columns = resultSet.getMetaData().getColumnCount();
                    while (resultSet.next()) {
                        Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
            // Android's rawQuery returns a cursor that fills its window from the statement as rows
            // are read. Here every row is copied into memory before the method returns, so a large
            // result costs its full memory at once.
            return new RowsCursor(rows);
        } catch (java.sql.SQLException e) {
            throw toSQLException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            Log.e(TAG, "Error inserting into " + table, e);
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
            throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /**
     * Inserts a row; returns its row id, or -1 when CONFLICT_IGNORE skipped it. Throws
     * SQLException (code SQLITE_CONSTRAINT for a constraint violation) when the insert fails.
     */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
                                     int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT");
        if (conflictAlgorithm == CONFLICT_IGNORE) {
            sql.append(" OR IGNORE");
        } else if (conflictAlgorithm == CONFLICT_REPLACE) {
            sql.append(" OR REPLACE");
        }
        sql.append(" INTO ").append(table);
        List<Object> args = new ArrayList<Object>();
        if (values == null || values.size() == 0) {
            if (nullColumnHack != null) {
                sql.append(" (").append(nullColumnHack).append(") VALUES (NULL)");
            } else {
                sql.append(" DEFAULT VALUES");
            }
        } else {
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                sql.append(args.isEmpty() ? " (" : ",").append(entry.getKey());
                marks.append(args.isEmpty() ? "?" : ",?");
                args.add(entry.getValue());
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        lock.lock();
        try (PreparedStatement statement = connection().prepareStatement(sql.toString())) {
            bind(statement, args.toArray());
            if (statement.executeUpdate() == 0) {
                return -1;
            }
            try (Statement query = connection().createStatement();
                 ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                return rowId.next() ? rowId.getLong(1) : -1;
            }
        } catch (java.sql.SQLException e) {
            throw toSQLException(sql.toString(), e);
        } finally {
            lock.unlock();
        }
    }

    /** Updates rows; returns how many changed. Throws SQLException when the update fails. */
    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                args.add(arg);
            }
        }
        return executeForChanges(appendWhere(sql, whereClause), args.toArray());
    }

    /** Deletes rows; returns how many were deleted. Throws SQLException when the delete fails. */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        return executeForChanges(appendWhere(sql, whereClause), whereArgs);
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        return null;
    }

    private static String appendWhere(StringBuilder sql, String whereClause) {
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
        }
        return sql.toString();
    }

    private int executeForChanges(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw toSQLException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    /** Runs SQL without parameters; it may hold several statements separated by semicolons. */
    private void run(String sql) {
        lock.lock();
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate(sql);
        } catch (java.sql.SQLException e) {
            throw toSQLException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    private Connection connection() {
        Connection c = connection;
        if (c == null) {
            throw new SQLException(SQLException.SQLITE_ERROR, "The database is not open");
        }
        return c;
    }

    /** Binds values as Android does: integers, reals, text, blobs, booleans as 1/0, else text. */
    private static void bind(PreparedStatement statement, Object[] args)
            throws java.sql.SQLException {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = i + 1;
            if (arg == null) {
                statement.setNull(index, java.sql.Types.NULL);
            } else if (arg instanceof byte[]) {
                statement.setBytes(index, (byte[]) arg);
            } else if (arg instanceof Double || arg instanceof Float) {
                statement.setDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short
                    || arg instanceof Byte) {
                statement.setLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                statement.setLong(index, (Boolean) arg ? 1 : 0);
            } else {
                statement.setString(index, arg.toString());
            }
        }
    }

    private static SQLException toSQLException(String sql, java.sql.SQLException e) {
        int code = (e.getErrorCode() & 0xff) == SQLException.SQLITE_CONSTRAINT
                ? SQLException.SQLITE_CONSTRAINT : SQLException.SQLITE_ERROR;
        SQLException result = new SQLException(code, e);
        Log.v(TAG, "SQL failed: " + sql, e);
        return result;
    }

    /**
     * A cursor over rows already read, with Android's positioning: before the first row until
     * moveToNext(); isAfterLast() once moved past the last row (or at once when there is none).
     * Getters convert between types as SQLite does.
     */
    private static final class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            if (position < rows.size()) {
                position++;
            }
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position >= rows.size();
        }

        private Object value(int column) {
            if (position < 0 || position >= rows.size()) {
                throw new IllegalStateException("The cursor is not on a row (position "
                        + position + " of " + rows.size() + ")");
            }
            return rows.get(position)[column];
        }

        @Override
        public boolean isNull(int column) {
            return value(column) == null;
        }

        @Override
        public String getString(int column) {
            Object value = value(column);
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = value(column);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value == null) {
                return 0;
            }
            String text = getString(column).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException notLong) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException notNumber) {
                    return 0;
                }
            }
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = value(column);
            if (value == null || value instanceof byte[]) {
                return (byte[]) value;
            }
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * The body is empty. An Android cursor's close() releases its window, after which the
         * cursor cannot be read. Here value() never checks for close, so the rows stay readable
         * afterwards.
         */
        @Override
        public void close() {
        }
    }
}
