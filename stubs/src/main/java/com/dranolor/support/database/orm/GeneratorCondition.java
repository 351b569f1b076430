package com.dranolor.support.database.orm;

/**
 * Replacement (stubs/): when a {@link ValueGenerator} fills its field.
 */
public enum GeneratorCondition {
    /** on insert, when the field is empty */
    IFNULL,
    /** on insert and on every update */
    ALWAYS
}
