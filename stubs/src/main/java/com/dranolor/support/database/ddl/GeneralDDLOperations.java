package com.dranolor.support.database.ddl;

import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.metadata.SimpleTableField;
import com.dranolor.support.database.metadata.SimpleTableInfo;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.FieldType;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.Index;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Replacement (stubs/) of the outside support library's DDL operations: the create-table and
 * comment statements of a dialect (MySql, Oracle, PostgreSql, SqlServer), and the parsing of a
 * create-table statement.
 */
public class GeneralDDLOperations {
    private final DBType dbType;

    private GeneralDDLOperations(DBType dbType) {
        this.dbType = dbType == null ? DBType.MySql : dbType;
    }

    /**
     * The operations of the dialect; null gives MySql.
     */
    public static GeneralDDLOperations createDDLOperations(DBType dbType) {
        return new GeneralDDLOperations(dbType);
    }

    private static String quoteText(String text) {
        return "'" + StringUtils.replace(text, "'", "''") + "'";
    }

    private static String columnCommentText(SimpleTableField field) {
        return StringUtils.isNotBlank(field.getColumnComment()) ? field.getColumnComment() : field.getFieldLabelName();
    }

    private static String tableCommentText(SimpleTableInfo tableInfo) {
        return StringUtils.isNotBlank(tableInfo.getTableComment()) ? tableInfo.getTableComment() : tableInfo.getTableLabelName();
    }

    /**
     * The column type with its length: varchar-like types get 64 and char types 1 when the length
     * is 0, number and decimal get 24; number and decimal add the scale when it is positive.
     */
    private static String makeColumnType(SimpleTableField field) {
        String columnType = StringUtils.defaultIfBlank(field.getColumnType(), "varchar");
        String type = columnType.toLowerCase();
        int length = field.getMaxLength();
        if (type.contains("varchar")) {
            return columnType + "(" + (length > 0 ? length : 64) + ")";
        }
        if (type.equals("char") || type.equals("nchar")) {
            return columnType + "(" + (length > 0 ? length : 1) + ")";
        }
        if (type.equals("number") || type.equals("decimal")) {
            return columnType + "(" + (length > 0 ? length : 24) + (field.getScale() > 0 ? "," + field.getScale() : "") + ")";
        }
        return columnType;
    }

    /**
     * create table NAME (COL type [default X] [not null], ..., primary key (C1, C2)), without the
     * closing ";". MySql puts the column and table comments inline.
     */
    public String makeCreateTableSql(SimpleTableInfo tableInfo, boolean fieldStartNewLine) {
        List<String> items = new ArrayList<>();
        List<String> primaryKeys = new ArrayList<>();
        for (SimpleTableField field : tableInfo.getColumns()) {
            StringBuilder column = new StringBuilder(field.getColumnName()).append(" ").append(makeColumnType(field));
            if (StringUtils.isNotBlank(field.getDefaultValue())) {
                column.append(" default ").append(field.getDefaultValue());
            }
            if (field.isMandatory()) {
                column.append(" not null");
            }
            String comment = columnCommentText(field);
            if (dbType == DBType.MySql && StringUtils.isNotBlank(comment)) {
                column.append(" comment ").append(quoteText(comment));
            }
            items.add(column.toString());
            if (field.isPrimaryKey()) {
                primaryKeys.add(field.getColumnName());
            }
        }
        if (!primaryKeys.isEmpty()) {
            items.add("primary key (" + StringUtils.join(primaryKeys, ", ") + ")");
        }
        StringBuilder sql = new StringBuilder("create table ").append(tableInfo.getTableName()).append(" (");
        if (fieldStartNewLine) {
            sql.append("\r\n  ").append(StringUtils.join(items, ",\r\n  ")).append("\r\n)");
        } else {
            sql.append(StringUtils.join(items, ", ")).append(")");
        }
        String tableComment = tableCommentText(tableInfo);
        if (dbType == DBType.MySql && StringUtils.isNotBlank(tableComment)) {
            sql.append(" comment = ").append(quoteText(tableComment));
        }
        return sql.toString();
    }

    private String makeCommentSql(String tableName, String columnName, String comment) {
        if (dbType == DBType.SqlServer) {
            return "exec sp_addextendedproperty 'MS_Description', " + quoteText(comment)
                + ", 'SCHEMA', 'dbo', 'TABLE', " + quoteText(tableName)
                + (columnName == null ? "" : ", 'COLUMN', " + quoteText(columnName));
        }
        return (columnName == null ? "comment on table " + tableName : "comment on column " + tableName + "." + columnName)
            + " is " + quoteText(comment);
    }

    /**
     * The statements, without ";", that set the table and column comments (the label when the
     * comment is blank); empty for MySql, whose comments are inline. The second argument is
     * kept for the callers and not used.
     */
    public List<String> makeTableColumnComments(SimpleTableInfo tableInfo, int option) {
        List<String> comments = new ArrayList<>();
        if (dbType == DBType.MySql) {
            return comments;
        }
        String tableComment = tableCommentText(tableInfo);
        if (StringUtils.isNotBlank(tableComment)) {
            comments.add(makeCommentSql(tableInfo.getTableName(), null, tableComment));
        }
        for (SimpleTableField field : tableInfo.getColumns()) {
            String comment = columnCommentText(field);
            if (StringUtils.isNotBlank(comment)) {
                comments.add(makeCommentSql(tableInfo.getTableName(), field.getColumnName(), comment));
            }
        }
        return comments;
    }

    private static String unquoteName(String name) {
        return StringUtils.strip(name, "`\"[]");
    }

    private static String unquoteText(String text) {
        if (text != null && text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text;
    }

    /**
     * The table and its columns described by a create table statement.
     */
    public static SimpleTableInfo parseDDL(String createSql) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(createSql);
        } catch (JSQLParserException e) {
            throw new ObjectException(611, "建表语句解析失败。");
        }
        if (!(statement instanceof CreateTable) || ((CreateTable) statement).getColumnDefinitions() == null) {
            throw new ObjectException(611, "不是建表语句。");
        }
        CreateTable createTable = (CreateTable) statement;
        SimpleTableInfo tableInfo = new SimpleTableInfo();
        tableInfo.setTableName(unquoteName(createTable.getTable().getName()));
        List<String> options = createTable.getTableOptionsStrings();
        for (int i = 0; options != null && i < options.size() - 1; i++) {
            if ("comment".equalsIgnoreCase(options.get(i))) {
                String comment = options.get("=".equals(options.get(i + 1)) && i + 2 < options.size() ? i + 2 : i + 1);
                tableInfo.setTableComment(unquoteText(comment));
                tableInfo.setTableLabelName(tableInfo.getTableComment());
                break;
            }
        }
        for (ColumnDefinition definition : createTable.getColumnDefinitions()) {
            SimpleTableField field = new SimpleTableField();
            field.setColumnName(unquoteName(definition.getColumnName()));
            field.setColumnType(definition.getColDataType().getDataType().toLowerCase());
            List<String> arguments = definition.getColDataType().getArgumentsStringList();
            if (arguments != null && !arguments.isEmpty()) {
                field.setMaxLength(NumberUtils.toInt(arguments.get(0).trim()));
                if (arguments.size() > 1) {
                    field.setScale(NumberUtils.toInt(arguments.get(1).trim()));
                }
            }
            field.setFieldType(FieldType.mapToFieldType(field.getColumnType(), field.getMaxLength(), field.getScale()));
            List<String> specs = definition.getColumnSpecs();
            for (int i = 0; specs != null && i < specs.size() - 1; i++) {
                String word = specs.get(i);
                String next = specs.get(i + 1);
                if ("not".equalsIgnoreCase(word) && "null".equalsIgnoreCase(next)) {
                    field.setMandatory(true);
                } else if ("primary".equalsIgnoreCase(word) && "key".equalsIgnoreCase(next)) {
                    field.setPrimaryKey(true);
                } else if ("default".equalsIgnoreCase(word)) {
                    // a function default such as now() comes as two words: now and ()
                    if (i + 2 < specs.size() && specs.get(i + 2).startsWith("(")) {
                        next = next + specs.get(i + 2);
                    }
                    field.setDefaultValue(next);
                } else if ("comment".equalsIgnoreCase(word)) {
                    field.setColumnComment(unquoteText(next));
                    field.setFieldLabelName(field.getColumnComment());
                }
            }
            tableInfo.addColumn(field);
        }
        if (createTable.getIndexes() != null) {
            for (Index index : createTable.getIndexes()) {
                if ("primary key".equalsIgnoreCase(index.getType())) {
                    for (String columnName : index.getColumnsNames()) {
                        SimpleTableField field = tableInfo.findFieldByColumn(unquoteName(columnName));
                        if (field != null) {
                            field.setPrimaryKey(true);
                        }
                    }
                }
            }
        }
        return tableInfo;
    }
}
