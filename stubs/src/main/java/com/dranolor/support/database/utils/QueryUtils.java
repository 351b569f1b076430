package com.dranolor.support.database.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Replacement (stubs/) of the outside support library's query helpers: the fields and tables
 * of a select statement.
 */
public abstract class QueryUtils {

    private static String unquoteName(String name) {
        return StringUtils.strip(name, "`\"[]");
    }

    private static void putTable(Map<String, String> tables, FromItem fromItem) {
        if (fromItem instanceof Table) {
            String tableName = unquoteName(((Table) fromItem).getName());
            tables.put(tableName, fromItem.getAlias() == null ? tableName : unquoteName(fromItem.getAlias().getName()));
        }
    }

    /**
     * The select items as (output name, expression text) in their order, e.g. ("NAME", "u.NAME"),
     * ("USER_NAME", "u.NAME") for u.NAME as USER_NAME, ("*", "*") and ("t.*", "t.*"); and the
     * tables of the from clause and its joins as table name to alias (the name itself when there
     * is no alias). Null when the SQL is blank, cannot be parsed or is not a plain select.
     */
    public static Pair<List<Pair<String, String>>, Map<String, String>> extraFieldAndTable(String selectSql) {
        if (StringUtils.isBlank(selectSql)) {
            return null;
        }
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(selectSql);
        } catch (JSQLParserException e) {
            return null;
        }
        if (!(statement instanceof PlainSelect)) {
            return null;
        }
        PlainSelect select = (PlainSelect) statement;
        List<Pair<String, String>> fields = new ArrayList<>();
        for (SelectItem<?> item : select.getSelectItems()) {
            Expression expression = item.getExpression();
            String text = expression.toString();
            String name;
            if (item.getAlias() != null) {
                name = unquoteName(item.getAlias().getName());
            } else if (expression instanceof Column) {
                name = unquoteName(((Column) expression).getColumnName());
            } else {
                name = text;
            }
            fields.add(Pair.of(name, text));
        }
        Map<String, String> tables = new LinkedHashMap<>();
        putTable(tables, select.getFromItem());
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                putTable(tables, join.getFromItem());
            }
        }
        return Pair.of(fields, tables);
    }
}
