/*
 * Persistent project module whose JSON design lists the tables and views it uses, each entry
 * carrying an "info" object with the id. designInfos walks that JSON and returns the very info
 * objects inside it. extraReferenceTables reads ids from them, and mapReferenceTables rewrites ids
 * in place, which changes moduleDesign itself.
 */
package com.dranolor.tablestore.po;

import com.alibaba.fastjson2.JSON;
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
     * The "info" objects of the design's items under key: "tables" or "views".
     */
    private List<JSONObject> designInfos(String key) {
        List<JSONObject> infos = new ArrayList<>();
        // A null design, a missing key or a non-list value all yield an empty list.
        Object items = moduleDesign == null ? null : moduleDesign.get(key);
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                // Items that are not maps, or whose info is not a JSONObject, are skipped
                // silently.
                if (item instanceof Map && ((Map<?, ?>) item).get("info") instanceof JSONObject) {
                    infos.add((JSONObject) ((Map<?, ?>) item).get("info"));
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
        // Letters are tested with contains, so "TV" gives table ids then view ids, and a string
        // with neither letter gives an empty list.
        if (types.contains("T")) {
            for (JSONObject info : designInfos("tables")) {
                tableIds.add(info.getString("tableId"));
            }
        }
        if (types.contains("V")) {
            for (JSONObject info : designInfos("views")) {
                tableIds.add(info.getString("viewId"));
            }
        }
        // Null and blank ids, from info objects lacking the key, are dropped.
        tableIds.removeIf(StringUtils::isBlank);
        return tableIds;
    }

    /**
     * Points the design's tables and views at new ids: old id to new id.
     */
    public void mapReferenceTables(Map<String, String> newTableIds) {
        for (JSONObject info : designInfos("tables")) {
            // Ids not in the map are left unchanged. Example: map {a1: x9} turns tableId a1 into
            // x9 and leaves b2 alone.
            if (newTableIds.containsKey(info.getString("tableId"))) {
                info.put("tableId", newTableIds.get(info.getString("tableId")));
            }
        }
        for (JSONObject info : designInfos("views")) {
            if (newTableIds.containsKey(info.getString("viewId"))) {
                info.put("viewId", newTableIds.get(info.getString("viewId")));
            }
        }
    }

    public JSONObject toModuleJson() {
        // Serialises the whole entity, design included, with fastjson2; exportProject puts these
        // objects under "modules".
        return (JSONObject) JSON.toJSON(this);
    }
}
