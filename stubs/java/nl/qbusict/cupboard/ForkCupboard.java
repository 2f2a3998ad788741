// Stand-in for the cupboard fork's constructor Cupboard(DefaultConverterFactory), which cupboard 2.2.0's Cupboard can't
// take beside its own: a 2.2.0 Cupboard using the factory's converters. As in the fork, createTables leaves existing
// tables alone, and a created table gets UNIQUE ('column') ON CONFLICT <onConflict> for each @Column(unique = true).
package nl.qbusict.cupboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class ForkCupboard extends Cupboard {

    public ForkCupboard(DefaultConverterFactory factory) {
        registerEntityConverterFactory(factory);
    }

    @Override
    public DatabaseCompartment withDatabase(SQLiteDatabase db) {
        return withDatabase(new ForkDatabase(db));
    }

    private String forkTable(String sql) {
        if (!sql.startsWith("create table '")) {
            return sql;
        }
        StringBuilder constraints = new StringBuilder();
        for (Class<?> entity : getRegisteredEntities()) {
            if (!sql.startsWith("create table '" + getTable(entity) + "'")) {
                continue;
            }
            for (Class<?> c = entity; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && column.unique()) {
                        constraints.append(", UNIQUE ('").append(column.value().isEmpty() ? field.getName() : column.value())
                                .append("') ON CONFLICT ").append(column.onConflict());
                    }
                }
            }
        }
        return "create table if not exists " + sql.substring("create table ".length(), sql.lastIndexOf(')')) + constraints + ");";
    }

    /** Hands every call to the database, creating tables as the fork does. */
    private class ForkDatabase implements CupboardDatabase {
        private final SQLiteDatabase mDb;

        ForkDatabase(SQLiteDatabase db) {
            mDb = db;
        }

        @Override
        public void execSQL(String sql) {
            mDb.execSQL(forkTable(sql));
        }

        @Override
        public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        }

        @Override
        public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
            return mDb.replaceOrThrow(table, nullColumnHack, values);
        }

        @Override
        public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
            return mDb.update(table, values, selection, selectionArgs);
        }

        @Override
        public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy, String limit) {
            // As in the fork, a lone null argument means no arguments: the app selects with (String) null.
            if (selectionArgs != null && selectionArgs.length == 1 && selectionArgs[0] == null) {
                selectionArgs = null;
            }
            return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            return mDb.rawQuery(sql, selectionArgs);
        }

        @Override
        public int delete(String table, String selection, String[] selectionArgs) {
            return mDb.delete(table, selection, selectionArgs);
        }

        @Override
        public boolean inTransaction() {
            return mDb.inTransaction();
        }

        @Override
        public void beginTransaction() {
            mDb.beginTransaction();
        }

        @Override
        public void yieldIfContendedSafely() {
            mDb.yieldIfContendedSafely();
        }

        @Override
        public void setTransactionSuccessful() {
            mDb.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            mDb.endTransaction();
        }
    }
}
