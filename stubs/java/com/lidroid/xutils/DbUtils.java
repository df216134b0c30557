// Stand-in for xUtils 2 (com.lidroid.xutils) DbUtils: stores beans in an SQLite database, one table per
// bean class (named after the class, '.' -> '_'), one column per non-static, non-transient field of a
// plain type (String, boolean, numbers); the @Id field (else a field named "id" or "_id") is the
// primary key. Values always go in as bound parameters.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields of any other type, such as java.util.Date, char or byte[], get no column, so they are
 * neither stored nor read back, whereas xUtils stores such fields through its column converters.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private final Context context;
    private final SQLiteDatabase database;

    private DbUtils(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /** One instance per database name (and application). */
    public static synchronized DbUtils create(Context context, String dbName) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DbUtils dbUtils = INSTANCES.get(dbName);
        if (dbUtils == null || dbUtils.context != appContext || !dbUtils.database.isOpen()) {
            dbUtils = new DbUtils(appContext, appContext.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(dbName, dbUtils);
        }
        return dbUtils;
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        if (!tableExists(type)) {
            return null;
        }
        String sql = "SELECT * FROM " + tableName(type);
        String[] args = null;
        WhereBuilder where = selector.getWhereBuilder();
        if (where != null) {
            sql += " WHERE " + where;
            args = new String[]{String.valueOf(toSqlValue(where.getBindArg()))};
        }
        sql += " LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            if (!cursor.moveToFirst()) {
                return null;
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndex(field.getName());
                Object value = index >= 0 ? fromCursor(cursor, index, field.getType()) : null;
                // A NULL cell leaves a primitive field at its default.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(entity, value);
                }
            }
            return (T) entity;
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void save(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNotExists(type);
        List<Field> columns = columns(type);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append('"').append(columns.get(i).getName()).append('"');
            marks.append('?');
            args[i] = toSqlValue(get(columns.get(i), entity));
        }
        execute("INSERT INTO " + tableName(type) + " (" + names + ") VALUES (" + marks + ")", args);
    }

    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        Class<?> type = entity.getClass();
        if (!tableExists(type)) {
            return;
        }
        List<String> wanted = updateColumnNames == null || updateColumnNames.length == 0
                ? null : Arrays.asList(updateColumnNames);
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        Field id = idField(type);
        for (Field field : columns(type)) {
            if (wanted == null ? field.equals(id) : !wanted.contains(field.getName())) {
                continue;
            }
            if (set.length() > 0) {
                set.append(',');
            }
            set.append('"').append(field.getName()).append("\"=?");
            args.add(toSqlValue(get(field, entity)));
        }
        if (set.length() == 0) {
            throw new DbException("no column of " + type.getName() + " to update: " + wanted);
        }
        String sql = "UPDATE " + tableName(type) + " SET " + set;
        if (whereBuilder != null) {
            sql += " WHERE " + whereBuilder;
            args.add(toSqlValue(whereBuilder.getBindArg()));
        }
        execute(sql, args.toArray());
    }

    private void execute(String sql, Object[] args) throws DbException {
        try {
            database.execSQL(sql, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(Class<?> type) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{tableName(type)});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void createTableIfNotExists(Class<?> type) throws DbException {
        Field id = idField(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type)).append(" (");
        List<Field> columns = columns(type);
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
            // The key column gets no AUTOINCREMENT, and save inserts the id as it stands. xUtils
            // instead makes an int or long id AUTOINCREMENT and leaves it out of the insert, so
            // here a second save of a bean whose int id is still 0 breaks the primary key and
            // throws DbException.
            if (field.equals(id)) {
                sql.append(" PRIMARY KEY");
            }
        }
        execute(sql.append(')').toString(), new Object[0]);
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> columns = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    private static Field idField(Class<?> type) {
        Field named = null;
        for (Field field : columns(type)) {
            if (field.isAnnotationPresent(Id.class)) {
                return field;
            }
            if (named == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                named = field;
            }
        }
        return named;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == boolean.class || type == Boolean.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class || type == short.class || type == Short.class
                || type == byte.class || type == Byte.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return null;
    }

    private static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static Object fromCursor(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        long value = cursor.getLong(index);
        if (type == int.class || type == Integer.class) {
            return (int) value;
        }
        if (type == short.class || type == Short.class) {
            return (short) value;
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) value;
        }
        return value;
    }
}
