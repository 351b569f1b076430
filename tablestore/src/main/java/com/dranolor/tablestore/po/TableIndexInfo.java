package com.dranolor.tablestore.po;

import com.dranolor.support.database.utils.DBType;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An index of a table, read from the entries of the table's metadataJson "indexes".
 */
@Data
public class TableIndexInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value="索引名称")
    private String indexName;

    @ApiModelProperty(value="是否唯一")
    private boolean unique;

    @ApiModelProperty(value="索引字段")
    private List<String> columns;

    /**
     * create [unique ]index NAME on TABLE (COL1, COL2), without the closing ";". The statement
     * is the same for every dialect.
     */
    public String buildCreateIndexSql(String tableName, DBType dbType) {
        return "create " + (unique ? "unique " : "") + "index " + indexName + " on " + tableName
            + " (" + StringUtils.join(columns, ", ") + ")";
    }
}
