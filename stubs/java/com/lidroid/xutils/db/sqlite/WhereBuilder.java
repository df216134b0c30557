// Stand-in for xUtils 2 (com.lidroid.xutils) WhereBuilder: one "column op ?" condition with its value
// bound as a parameter.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

    private final String sql;
    private final Object value;

    private WhereBuilder(String columnName, String op, Object value) {
        this.sql = columnName + " " + op + " ?";
        this.value = value;
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder(columnName, op, value);
    }

    /** The condition, with one "?" for the value. */
    @Override
    public String toString() {
        return sql;
    }

    public Object getBindArg() {
        return value;
    }
}
