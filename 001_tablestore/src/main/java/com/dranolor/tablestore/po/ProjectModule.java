package com.dranolor.tablestore.po;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目模块 PO 对象.
 */
@Data
@ApiModel
@Entity
@Table(name = "TS_PROJECT_MODULE")
public class ProjectModule implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "MODULE_ID")
    @ApiModelProperty("模块ID")
    @ValueGenerator(strategy = GeneratorType.UUID22)
    private String moduleId;

    @Column(name = "PROJECT_ID")
    @ApiModelProperty("项目ID")
    private String projectId;

    @Column(name = "MODULE_NAME")
    @ApiModelProperty("模块名称")
    private String moduleName;

    /**
     * {"tables":[{"info":{"tableId":…}}], "views":[{"info":{"viewId":…}}], …}
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "MODULE_DESIGN")
    @ApiModelProperty("模块设计JSON")
    private JSONObject moduleDesign;

    @Column(name = "CREATOR_CODE")
    @ApiModelProperty("创建人")
    private String creatorCode;

    /**
     * The "info" objects of the design's tables (T) and views (V), each with the name of its id key.
     */
    private List<Map.Entry<JSONObject, String>> referenceInfos(String types) {
        List<Map.Entry<JSONObject, String>> infos = new ArrayList<>();
        String[][] references = {{"T", "tables", "tableId"}, {"V", "views", "viewId"}};
        for (String[] reference : references) {
            JSONArray items = moduleDesign == null || !types.contains(reference[0]) ? null
                : moduleDesign.getJSONArray(reference[1]);
            for (Object item : items == null ? new JSONArray() : items) {
                Object info = item instanceof JSONObject ? ((JSONObject) item).get("info") : null;
                if (info instanceof JSONObject) {
                    infos.add(Map.entry((JSONObject) info, reference[2]));
                }
            }
        }
        return infos;
    }

    /**
     * The ids of the tables (T) and views (V) that the design refers to, for the letters in types.
     */
    public List<String> extraReferenceTables(String types) {
        List<String> tableIds = new ArrayList<>();
        for (Map.Entry<JSONObject, String> info : referenceInfos(types)) {
            String tableId = info.getKey().getString(info.getValue());
            if (StringUtils.isNotBlank(tableId)) {
                tableIds.add(tableId);
            }
        }
        return tableIds;
    }

    /**
     * Points the design's tables and views at new ids: old id to new id.
     */
    public void mapReferenceTables(Map<String, String> newTableIds) {
        for (Map.Entry<JSONObject, String> info : referenceInfos("TV")) {
            String newTableId = newTableIds.get(info.getKey().getString(info.getValue()));
            if (newTableId != null) {
                info.getKey().put(info.getValue(), newTableId);
            }
        }
    }

    public JSONObject toModuleJson() {
        return (JSONObject) JSON.toJSON(this);
    }
}
