package com.dranolor.support.database.utils;

/**
 * Replacement (stubs/): the database dialects that DDL is made for.
 */
public enum DBType {
    MySql, Oracle, PostgreSql, SqlServer;

    /**
     * The dialect of the given name, case ignored; the default when there is none.
     */
    public static DBType mapDBType(String name, DBType defaultType) {
        for (DBType type : values()) {
            if (type.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                return type;
            }
        }
        return defaultType;
    }
}
