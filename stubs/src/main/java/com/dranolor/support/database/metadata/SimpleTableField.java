package com.dranolor.support.database.metadata;

import com.alibaba.fastjson2.annotation.JSONField;
import com.dranolor.support.database.utils.FieldType;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement (stubs/) of the outside support library's column description.
 */
@Data
public class SimpleTableField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String columnName;
    private String fieldLabelName;
    private String columnComment;
    private String fieldType;
    private String columnType;
    private int maxLength;
    private int scale;
    private boolean mandatory;
    private boolean primaryKey;
    private String defaultValue;

    @JSONField(serialize = false)
    public Class<?> getJavaType() {
        return FieldType.mapToJavaType(fieldType);
    }
}
