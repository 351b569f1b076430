package com.dranolor.support.database.utils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Replacement (stubs/) of the outside support library's field types: the type names a table
 * structure keeps, and their database types, Java types and names.
 */
public abstract class FieldType {
    public static final String STRING = "string";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String DOUBLE = "double";
    public static final String MONEY = "money";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";
    public static final String DATETIME = "datetime";
    public static final String TIMESTAMP = "timestamp";
    public static final String TEXT = "text";
    public static final String FILE = "file";

    /**
     * The bare database type (no length) of a field type in the dialect: MySql, Oracle,
     * PostgreSql, SqlServer.
     */
    public static String mapToDatabaseType(String fieldType, DBType dbType) {
        String[] types;
        switch (StringUtils.defaultString(fieldType).toLowerCase()) {
            case STRING: types = new String[]{"varchar", "varchar2", "varchar", "varchar"}; break;
            case INTEGER: types = new String[]{"int", "number", "integer", "int"}; break;
            case LONG: types = new String[]{"bigint", "number", "bigint", "bigint"}; break;
            case DOUBLE: types = new String[]{"double", "number", "double precision", "float"}; break;
            case MONEY: types = new String[]{"decimal", "number", "decimal", "decimal"}; break;
            case BOOLEAN: types = new String[]{"char", "char", "char", "char"}; break;
            case DATE: types = new String[]{"date", "date", "date", "date"}; break;
            case DATETIME: types = new String[]{"datetime", "date", "timestamp", "datetime"}; break;
            case TIMESTAMP: types = new String[]{"timestamp", "timestamp", "timestamp", "datetime"}; break;
            case TEXT: types = new String[]{"longtext", "clob", "text", "text"}; break;
            case FILE: types = new String[]{"longblob", "blob", "bytea", "varbinary(max)"}; break;
            default: return null;
        }
        return types[(dbType == null ? DBType.MySql : dbType).ordinal()];
    }

    /**
     * The field type of a database type such as VARCHAR2(64) or NUMBER, given its length and scale.
     */
    public static String mapToFieldType(String columnType, int length, int scale) {
        String type = StringUtils.substringBefore(StringUtils.defaultString(columnType), "(").trim().toLowerCase();
        if (type.contains("char")) {
            return STRING;
        }
        if (type.equals("bigint")) {
            return LONG;
        }
        if (type.contains("int")) {
            return INTEGER;
        }
        if (type.equals("number") || type.equals("decimal") || type.equals("numeric")) {
            return scale > 0 ? MONEY : length > 9 || length == 0 ? LONG : INTEGER;
        }
        if (type.equals("float") || type.startsWith("double") || type.equals("real")) {
            return DOUBLE;
        }
        if (type.equals("date") || type.equals("datetime") || type.equals("timestamp")) {
            return type.equals("date") ? DATE : type.equals("datetime") ? DATETIME : TIMESTAMP;
        }
        if (type.contains("text") || type.contains("clob")) {
            return TEXT;
        }
        if (type.contains("blob") || type.contains("binary") || type.equals("bytea")) {
            return FILE;
        }
        return type.equals("bit") || type.equals("boolean") ? BOOLEAN : STRING;
    }

    public static Class<?> mapToJavaType(String fieldType) {
        switch (StringUtils.defaultString(fieldType).toLowerCase()) {
            case INTEGER: return Integer.class;
            case LONG: return Long.class;
            case DOUBLE: return Double.class;
            case MONEY: return BigDecimal.class;
            case BOOLEAN: return Boolean.class;
            case DATE: case DATETIME: case TIMESTAMP: return Date.class;
            case FILE: return Blob.class;
            default: return String.class;
        }
    }

    /**
     * USER_ID gives userId.
     */
    public static String mapPropName(String columnName) {
        StringBuilder name = new StringBuilder();
        for (String part : StringUtils.split(StringUtils.defaultString(columnName).toLowerCase(), '_')) {
            name.append(name.length() == 0 ? part : StringUtils.capitalize(part));
        }
        return name.toString();
    }

    /**
     * T_USER_INFO gives TUserInfo.
     */
    public static String mapClassName(String tableName) {
        return StringUtils.capitalize(mapPropName(tableName));
    }
}
