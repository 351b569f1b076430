package com.dranolor.support.database.orm;

/**
 * Replacement (stubs/): how BaseDaoImpl fills a field marked with {@link ValueGenerator}.
 */
public enum GeneratorType {
    /** a 32-character UUID */
    UUID,
    /** a 22-character UUID */
    UUID22,
    /** the value of a function; today() is now */
    FUNCTION
}
