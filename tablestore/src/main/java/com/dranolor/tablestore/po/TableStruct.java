/*
 * Stores the description of one table, view or large-field record. Its scalar attributes live in
 * mapped columns, while its column list, indexes and SQL text sit in one JSON object. Most methods
 * read that object's "columns" list of maps and convert it. toTableInfo turns it into a
 * SimpleTableInfo for a given database type; buildCreateTableSql passes that to the DDL generator,
 * and buildEntityClass turns it into Java source. toTableJson and fromTableJson move the same data
 * to and from a flat JSON layout with a "tableInfo" section. Several methods change metadataJson
 * in place, so anyone holding that object sees the edits.
 */
package com.dranolor.tablestore.po;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.annotation.JSONField;
import com.dranolor.framework.core.dao.DictionaryMap;
import com.dranolor.support.algorithm.BooleanBaseOpt;
import com.dranolor.support.algorithm.NumberBaseOpt;
import com.dranolor.support.algorithm.StringBaseOpt;
import com.dranolor.support.database.ddl.GeneralDDLOperations;
import com.dranolor.support.database.metadata.SimpleTableField;
import com.dranolor.support.database.metadata.SimpleTableInfo;
import com.dranolor.support.database.orm.GeneratorCondition;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.FieldType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

/**
 * 表结构 PO 对象.
 */
@ApiModel
@Entity
@Table(name = "TS_TABLE_STRUCT")
public class TableStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key value comes from the UUID22 value generator.
     */
    @Id
    @Column(name = "TABLE_ID")
    @ApiModelProperty("表ID")
    @ValueGenerator(strategy = GeneratorType.UUID22)
    private String tableId;

    @Column(name = "PROJECT_ID")
    @ApiModelProperty("项目ID")
    private String projectId;

    /**
     * Only the single letters T, V or C pass validation. The constructor presets T, and
     * buildCreateTableSql treats only V as a view.
     */
    @Column(name = "TABLE_TYPE")
    @NotBlank(message = "字段不能为空")
    @Pattern(regexp="[TVC]")
    @Length(max = 1, message = "字段长度不能大于{max}")
    @ApiModelProperty("表类别（T-表；V-视图；C-大字段）")
    @DictionaryMap(fieldName="tableTypeText", value="TableType")
    private String tableType;

    @Column(name = "TABLE_NAME")
    @NotBlank(message = "字段不能为空")
    @Length(max = 64, message = "字段长度不能大于{max}")
    @ApiModelProperty("表名")
    @OrderBy
    private String tableName;

    @Column(name = "TABLE_LABEL_NAME")
    @NotBlank(message = "字段不能为空")
    @Length(max = 100, message = "字段长度不能大于{max}")
    @ApiModelProperty("表中文名")
    private String tableLabelName;

    @ApiModelProperty("表描述")
    @Column(name = "TABLE_COMMENT")
    @Length(max = 256, message = "字段长度不能大于{max}")
    private String tableComment;

    @Column(name = "CREATOR_CODE")
    @ApiModelProperty("表创建人")
    private String creatorCode;

    @Column(name = "CREATOR_NAME")
    @ApiModelProperty("表创建人姓名")
    private String creatorName;

    /**
     * The generator uses condition ALWAYS with the function today(), rather than only filling an
     * empty value.
     */
    @Column(name = "LAST_UPDATE_TIME")
    @ApiModelProperty("最后更新时间")
    @ValueGenerator(strategy = GeneratorType.FUNCTION, condition = GeneratorCondition.ALWAYS, value = "today()")
    private Date lastUpdateTIme;

    /**
     * Holds the keys read by the methods below: columns, indexes, viewSql and createSql. columns
     * is a list of maps with columnName, fieldLabelName, columnComment, mandatory, fieldType,
     * maxLength, primaryKey and scale. toTableJson also adds tableInfo. It starts empty, but
     * setMetadataJson can make it null, which most readers check for.
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name="COLUMN_FIELD_JSON")
    @ApiModelProperty("字段信息JSON")
    private JSONObject metadataJson = new JSONObject();

    /**
     * Kept out of JSON in both directions and has no setter. Only getFulltextIndex assigns it,
     * recomputing it from the current values on each call.
     */
    @Column(name = "FULLTEXT_INDEX")
    @Basic(fetch = FetchType.LAZY)
    @JSONField(serialize = false, deserialize = false )
    @ApiModelProperty("全文检索字段")
    private String fulltextIndex;

    @Column(name = "VIEW_TIMES")
    @ApiModelProperty("被查看次数，复制sql语句、导出视为有效查看")
    private Long viewTimes;

    /**
     * Defaults to a plain table, so fromTableJson keeps T when its input has no tableInfo.
     */
    public TableStruct(){
        this.tableType = "T";
    }

    /**
     * Concatenates table name, label and comment, ending in a semicolon. For each column map it
     * then adds columnName and fieldLabelName, plus the comment with its own semicolon when
     * present. Missing values append as the text null, but tableName must be non-null because the
     * StringBuilder constructor rejects null. Example: name T1, label Orders, comment null and one
     * column ID/Key give "T1 Orders null; ID Key".
     */
    public String getFulltextIndex(){
        StringBuilder textBuilder = new StringBuilder(this.tableName)
            .append(" ").append(this.tableLabelName)
            .append(" ").append(this.tableComment).append(";");
        // Column entries that are not maps are skipped. The whole column part is skipped when
        // columns is absent or not a list.
        Object columns = metadataJson == null ? null : metadataJson.get("columns");
        if(columns instanceof List){
            for(Object col : (List<Object>)columns) {
                if(col instanceof Map) {
                    Map<String, Object> colMap = (Map<String, Object>)col;
                    textBuilder.append(" ").append(colMap.get("columnName"))
                    .append(" ").append(colMap.get("fieldLabelName"));
                    Object comments = colMap.get("columnComment");
                    if(comments!=null){
                        textBuilder.append(" ").append(comments).append(";");
                    }
                }
            }
        }
        this.fulltextIndex = textBuilder.toString();
        return this.fulltextIndex;
    }


    /**
     * Returns null, not an empty list, when there is no metadata or indexes is missing or empty.
     * Otherwise fastjson converts each JSONObject entry into a TableIndexInfo and drops other
     * entries, so the result can still be empty.
     */
    public List<TableIndexInfo> fetchIndexes(){
        if(metadataJson==null){
            return null;
        }
        JSONArray indexes = metadataJson.getJSONArray("indexes");
        if(indexes==null||indexes.size()==0){
            return null;
        }
        List<TableIndexInfo> tableIndexes = new ArrayList<>();
        for(Object obj : indexes){
            if(obj instanceof JSONObject){
                JSONObject indJson = (JSONObject)obj;
                TableIndexInfo ind =indJson.toJavaObject(TableIndexInfo.class);
                tableIndexes.add(ind);
            }
        }
        return tableIndexes;
    }

    /**
     * Returns null when the metadata or the key is missing; any other value goes through
     * castObjectToString, as in extraCreateSql.
     */
    public String extraViewSql(){
        return metadataJson == null ? null : StringBaseOpt.castObjectToString(metadataJson.get("viewSql"));
    }

    public String extraCreateSql(){
        return metadataJson == null ? null : StringBaseOpt.castObjectToString(metadataJson.get("createSql"));
    }

    /**
     * Unlike the readers above, this does not check for null metadata, so metadataJson must be
     * set.
     */
    public void clearCreateSql (){
        metadataJson.remove("createSql");
    }


    /**
     * Builds a new SimpleTableInfo from the scalar fields and the columns list; tableName must be
     * non-null since it is trimmed. Each column map uses the defaults false for mandatory and
     * primaryKey and 0 for maxLength and scale, as passed to the cast helpers. Columns with a
     * blank name are dropped, so the result may have fewer columns than the list.
     */
    public SimpleTableInfo toTableInfo(DBType dt){
        SimpleTableInfo tableInfo = new SimpleTableInfo();
        tableInfo.setTableName(tableName.trim());
        tableInfo.setTableLabelName(tableLabelName);
        tableInfo.setTableComment(tableComment);
        tableInfo.setTableType(this.tableType);
        if(metadataJson!=null){
            Object columns = metadataJson.get("columns");
            if(columns instanceof List){
                for(Object col : (List<Object>)columns) {
                    if (col instanceof Map) {
                        SimpleTableField column = new SimpleTableField();
                        Map<String, Object> colMap = (Map<String, Object>) col;
                        column.setColumnName(StringBaseOpt.castObjectToString(colMap.get("columnName")));
                        column.setFieldLabelName(StringBaseOpt.castObjectToString(colMap.get("fieldLabelName")));
                        column.setColumnComment(StringBaseOpt.castObjectToString(colMap.get("columnComment")));
                        column.setMandatory(BooleanBaseOpt.castObjectToBoolean(colMap.get("mandatory"), false));
                        column.setFieldType(StringBaseOpt.castObjectToString(colMap.get("fieldType")));
                        column.setMaxLength(NumberBaseOpt.castObjectToInteger(colMap.get("maxLength"), 0));
                        column.setPrimaryKey(BooleanBaseOpt.castObjectToBoolean(colMap.get("primaryKey"), false));
                        column.setScale(NumberBaseOpt.castObjectToInteger(colMap.get("scale"),0));
                        // This is the bare mapped type with no size suffix; mapColumnType is what
                        // adds sizes.
                        column.setColumnType(FieldType.mapToDatabaseType(column.getFieldType(),dt));
                        if(StringUtils.isNotBlank(column.getColumnName())) {
                            tableInfo.addColumn(column);
                        }
                    }
                }
            }
        }
        return tableInfo;
    }

    /**
     * Marked not to be used by JSON deserialization, so a tableColumns property in input does not
     * reach it. When called, it creates the metadata if needed and replaces the whole columns
     * entry with the JSON form of the given fields.
     */
    @JSONField(deserialize=false)
    @ApiModelProperty(hidden = true)
    public void setTableColumns(Collection<SimpleTableField> columns){
        if(metadataJson==null){
            metadataJson = new JSONObject();
        }
        metadataJson.put("columns",JSON.toJSON(columns));
    }

    /**
     * Returns the stored metadata object itself when one exists and sets its tableInfo entry to
     * the five identity fields, so the entity's metadata gains that key too. Only null metadata
     * leads to a separate new object.
     */
    public JSONObject toTableJson(){
        JSONObject jt = getMetadataJson();
        if(jt==null){
            jt = new JSONObject();
        }
        JSONObject tableInfo = new JSONObject();
        tableInfo.put("tableId", this.getTableId());
        tableInfo.put("tableType", this.getTableType());
        tableInfo.put("tableName", this.getTableName());
        tableInfo.put("tableLabelName", this.getTableLabelName());
        tableInfo.put("tableComment", this.getTableComment());
        jt.put("tableInfo", tableInfo);
        return jt;
    }

    /**
     * Appends a size to the mapped type name, comparing the name case-insensitively. varchar and
     * varchar2 take maxLength or 64; number and decimal take maxLength or 24, plus the scale when
     * positive; char takes maxLength or 1. Other types get no suffix, and a blank mapping becomes
     * UNKNOWN. Examples: decimal with maxLength 10 and scale 2 gives decimal(10,2), number with
     * both 0 gives number(24), and varchar with 0 gives varchar(64).
     */
    protected String mapColumnType(SimpleTableField field, DBType dt){
        String columnType = FieldType.mapToDatabaseType(field.getFieldType(),dt);
        if(StringUtils.isBlank(columnType)) {
            columnType = "UNKNOWN";
        }
        StringBuilder sbCreate = new StringBuilder(columnType);
        if("varchar".equalsIgnoreCase(columnType) ||
            "varchar2".equalsIgnoreCase(columnType)){
            if (field.getMaxLength() > 0) {
                sbCreate.append("(").append(field.getMaxLength()).append(")");
            } else {
                sbCreate.append("(64)");
            }
        }else if("number".equalsIgnoreCase(columnType) ||
            "decimal".equalsIgnoreCase(columnType)){
            if (field.getMaxLength() > 0) {
                sbCreate.append("(").append(field.getMaxLength());
            } else {
                sbCreate.append("(").append(24);
            }
            if (field.getScale() > 0) {
                sbCreate.append(",").append(field.getScale());
            }
            sbCreate.append(")");
        }else if("char".equalsIgnoreCase(columnType)){
            if (field.getMaxLength() > 0) {
                sbCreate.append("(").append(field.getMaxLength()).append(")");
            } else {
                sbCreate.append("(").append(1).append(")");
            }
        }
        return sbCreate.toString();
    }

    /**
     * Writes the sized type from mapColumnType into each column map under columnType, changing the
     * stored metadata in place. Only fieldType, maxLength and scale are read, with 0 for missing
     * sizes.
     */
    public void mapColumnsType(DBType dbtype){
        if(metadataJson!=null){
            Object columns = metadataJson.get("columns");
            if(columns instanceof List){
                for(Object col : (List<Object>)columns) {
                    if (col instanceof Map) {
                        SimpleTableField column = new SimpleTableField();
                        Map<String, Object> colMap = (Map<String, Object>) col;
                        column.setFieldType(StringBaseOpt.castObjectToString(colMap.get("fieldType")));
                        column.setMaxLength(NumberBaseOpt.castObjectToInteger(colMap.get("maxLength"), 0));
                        column.setScale(NumberBaseOpt.castObjectToInteger(colMap.get("scale"),0));
                        colMap.put("columnType",mapColumnType(column, dbtype));
                    }
                }
            }
        }
    }

    /**
     * Reverses the layout of toTableJson. Identity fields come from tableInfo, while columns,
     * indexes and viewSql are read from the top level of jt into a new metadata object. createSql,
     * projectId and the creator fields are not carried over, keys missing from jt are put as null,
     * and jt itself must be non-null.
     */
    public static TableStruct fromTableJson(JSONObject jt){
        TableStruct ts = new TableStruct();
        JSONObject tableInfo = jt.getJSONObject("tableInfo");
        if(tableInfo!=null){
            ts.setTableId(tableInfo.getString("tableId"));
            // A tableInfo without tableType sets the type to null, replacing the constructor's T.
            ts.setTableType(tableInfo.getString("tableType"));
            ts.setTableName(tableInfo.getString("tableName"));
            ts.setTableLabelName(tableInfo.getString("tableLabelName"));
            ts.setTableComment(tableInfo.getString("tableComment"));
        }
        JSONObject metadataJson = new JSONObject();
        metadataJson.put("columns", jt.get("columns"));
        metadataJson.put("indexes", jt.get("indexes"));
        metadataJson.put("viewSql", jt.get("viewSql"));
        ts.setMetadataJson(metadataJson);
        return ts;
    }
    /**
     * 构建建表SQL语句
     * @param dbType dbType
     * @return sql
     */
    public String buildCreateTableSql( DBType dbType){
        // A view becomes one create view statement built from viewSql. Any other type gets the
        // create table statement for the given database, then one statement per index, then a
        // blank line and the column comment statements. Every statement ends in a semicolon and
        // statements are separated by CRLF.
        StringBuilder sqlBuilder = new StringBuilder();
        // Only V takes this branch; C and T both take the table branch.
        if("V".equals(this.getTableType())){
            sqlBuilder.append("create view ")
                .append(this.getTableName()).append(" as \r\n  ")
                .append(this.extraViewSql()).append(";");
        } else {
            GeneralDDLOperations ddlOperations = GeneralDDLOperations.createDDLOperations(dbType);
            SimpleTableInfo tableInfo = this.toTableInfo(dbType);
            sqlBuilder.append(ddlOperations.makeCreateTableSql(tableInfo, true))
                .append(";");

            List<TableIndexInfo> indexes = this.fetchIndexes();
            if (indexes != null && indexes.size() > 0) {
                for(TableIndexInfo ind : indexes) {
                    sqlBuilder.append("\r\n").append(ind.buildCreateIndexSql(this.getTableName(), dbType))
                        .append(";");
                }
            }
            List<String> comments = ddlOperations.makeTableColumnComments(tableInfo, 1);
            if(comments!=null && !comments.isEmpty()){
                sqlBuilder.append("\r\n");
                for(String comment : comments){
                    sqlBuilder.append("\r\n").append(comment)
                        .append(";");
                }
            }
        }
        return sqlBuilder.toString();
    }

    /**
     * Generates Java source for a Lombok and Jakarta Persistence entity: fixed imports, class
     * annotations, a class name mapped from the table name, and one annotated private field per
     * column. Columns come from toTableInfo with MySql as the database type, and each field's Java
     * type comes from SimpleTableField.
     */
    public String buildEntityClass(){
        StringBuilder importBuilder = new StringBuilder();
        StringBuilder entityBuilder = new StringBuilder();
        importBuilder.append("import io.swagger.v3.oas.annotations.media.Schema;").append("\r\n")
            .append("import jakarta.persistence.*;").append("\r\n")
            .append("import lombok.Data;").append("\r\n")
            .append("import java.io.Serial;").append("\r\n")
            .append("import java.io.Serializable;").append("\r\n");

        entityBuilder.append("@Data").append("\r\n")
            .append("@Entity").append("\r\n")
            .append("@Table(name = \"").append(this.getTableName()).append("\")\r\n")
            .append("@Schema(title = \"").append(this.getTableLabelName());

        // The description attribute is added only for a non-blank comment, and the closing quote
        // follows either way. For example, label Orders with no comment yields @Schema(title =
        // "Orders").
        if(StringUtils.isNotBlank(this.getTableComment())) {
            entityBuilder.append("\", description=\"").append(this.getTableComment());
        }
        entityBuilder.append("\")\r\n")
            .append("public class ").append(FieldType.mapClassName(this.getTableName()))
            .append(" implements Serializable {\r\n\r\n\t")
            .append("@Serial").append("\r\n\t")
            .append("private static final long serialVersionUID = 1L;").append("\r\n");

        // Non-java.lang types go into a HashSet, so each is imported once but in no fixed order.
        Set<String> impClasses = new HashSet<>();

        for(SimpleTableField field : this.toTableInfo(DBType.MySql).getColumns()){
            entityBuilder.append("\r\n\t");
            if (field.isPrimaryKey()) {
                entityBuilder.append("@Id").append("\r\n\t");
            }
            entityBuilder.append("@Column(name = \"").append(field.getColumnName()).append("\")\r\n\t")
                .append("@Schema(title = \"").append(field.getFieldLabelName());
            if(StringUtils.isNotBlank(field.getColumnComment())) {
                entityBuilder.append("\", description = \"").append(field.getColumnComment());
            }
            entityBuilder.append("\")\r\n\t")
                .append("private ").append(field.getJavaType().getSimpleName()).append(" ")
                .append(FieldType.mapPropName(field.getColumnName())).append(";\r\n");
            String className = field.getJavaType().getName();
            if (!className.startsWith("java.lang")) {
                impClasses.add(className);
            }
        }
        entityBuilder.append("}");
        if(!impClasses.isEmpty()){
            for(String cn : impClasses){
                importBuilder.append("import ").append(cn).append(";\r\n");
            }
        }
        importBuilder.append("\r\n");
        // Imports come first with a blank line before the class; they are assembled last because
        // the import set is only complete after the column loop.
        return importBuilder.toString() +  entityBuilder.toString();
    }

    public String getTableId() {
        return tableId;
    }
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
    public String getProjectId() {
        return projectId;
    }
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    public String getTableType() {
        return tableType;
    }
    public void setTableType(String tableType) {
        this.tableType = tableType;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableLabelName() {
        return tableLabelName;
    }
    public void setTableLabelName(String tableLabelName) {
        this.tableLabelName = tableLabelName;
    }
    public String getTableComment() {
        return tableComment;
    }
    public void setTableComment(String tableComment) {
        this.tableComment = tableComment;
    }
    public String getCreatorCode() {
        return creatorCode;
    }
    public void setCreatorCode(String creatorCode) {
        this.creatorCode = creatorCode;
    }
    public String getCreatorName() {
        return creatorName;
    }
    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
    public Date getLastUpdateTIme() {
        return lastUpdateTIme;
    }
    public void setLastUpdateTIme(Date lastUpdateTIme) {
        this.lastUpdateTIme = lastUpdateTIme;
    }
    /**
     * Returns the live object, so edits by the caller and by methods such as mapColumnsType and
     * toTableJson are shared.
     */
    public JSONObject getMetadataJson() {return metadataJson;}
    public void setMetadataJson(JSONObject metadataJson) {this.metadataJson = metadataJson;}

    public Long getViewTimes() {
        return viewTimes;
    }

    public void setViewTimes(Long viewTimes) {
        this.viewTimes = viewTimes;
    }
}
