package com.dranolor.framework.core.controller;

/**
 * Replacement (stubs/): how {@link WrapUpResponseBody} writes the data.
 */
public enum WrapUpContentType {
    /** the data as it is */
    DATA,
    /** the data with the texts of its dictionary fields added */
    MAP_DICT
}
