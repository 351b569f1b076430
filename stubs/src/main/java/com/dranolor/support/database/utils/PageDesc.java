package com.dranolor.support.database.utils;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement (stubs/): a page of a query, bound from the pageNo and pageSize parameters;
 * the query fills totalRows.
 */
@Data
public class PageDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private int pageNo = 1;
    private int pageSize = 20;
    private int totalRows;
}
