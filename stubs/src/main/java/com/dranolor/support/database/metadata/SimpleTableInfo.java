package com.dranolor.support.database.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Replacement (stubs/) of the outside support library's table description.
 */
@Data
public class SimpleTableInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tableName;
    private String tableLabelName;
    private String tableComment;
    private String tableType;
    private List<SimpleTableField> columns = new ArrayList<>();

    public void addColumn(SimpleTableField column) {
        columns.add(column);
    }

    public SimpleTableField findFieldByColumn(String columnName) {
        for (SimpleTableField column : columns) {
            if (column.getColumnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }
}
