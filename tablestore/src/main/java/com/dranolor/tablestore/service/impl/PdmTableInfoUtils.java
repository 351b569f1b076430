/*
 * Parses a PowerDesigner model file with a namespace-aware DOM parser and turns its tables into
 * either a name list to choose from or TableStruct objects with columns. Every public method
 * re-reads the file through fetchTables. The helpers children, child and childText look only at
 * direct child elements by local name and return empty or null when a parent is missing, so nested
 * lookups fall through to empty results instead of failing.
 */
package com.dranolor.tablestore.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.metadata.SimpleTableField;
import com.dranolor.support.database.utils.FieldType;
import com.dranolor.tablestore.po.TableStruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the tables of a PowerDesigner physical data model (.pdm), an XML file whose a:, c: and o:
 * prefixes mark attributes, collections and objects. Elements are matched by local name.
 */
public abstract class PdmTableInfoUtils {

    /**
     * Captures the numbers in a size suffix: "varchar(50)" gives 50 and no second group, and
     * "numeric(10, 2)" gives 10 and 2.
     */
    private static final Pattern TYPE_SIZE = Pattern.compile("\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)");

    /**
     * The code and name of every table, in file order, for the user to choose from.
     */
    public static JSONArray getTableNameFromPdm(String pdmFilePath) {
        JSONArray tables = new JSONArray();
        for (Element table : fetchTables(pdmFilePath)) {
            JSONObject json = new JSONObject();
            // tableCode is the value importTableFromPdm later filters on.
            json.put("tableCode", childText(table, "Code"));
            json.put("tableName", childText(table, "Name"));
            tables.add(json);
        }
        return tables;
    }

    public static List<TableStruct> importTableFromPdm(String pdmFilePath) {
        return importTableFromPdm(pdmFilePath, null);
    }

    /**
     * The tables whose code is in tableCodes, ignoring case; a null list gives every table.
     */
    public static List<TableStruct> importTableFromPdm(String pdmFilePath, List<String> tableCodes) {
        List<TableStruct> tableStructs = new ArrayList<>();
        for (Element table : fetchTables(pdmFilePath)) {
            String code = childText(table, "Code");
            // An empty list matches no code and so yields no tables, unlike null.
            if (tableCodes != null && tableCodes.stream().noneMatch(tc -> StringUtils.equalsIgnoreCase(tc, code))) {
                continue;
            }
            TableStruct ts = new TableStruct();
            // Every imported structure is typed T, because fetchTables collects only Table
            // elements.
            ts.setTableType("T");
            ts.setTableName(code);
            ts.setTableLabelName(childText(table, "Name"));
            ts.setTableComment(childText(table, "Comment"));

            Set<String> pkColumnIds = fetchPrimaryKeyColumnIds(table);
            List<SimpleTableField> fields = new ArrayList<>();
            // A table without a Columns collection gets an empty field list.
            for (Element column : children(child(table, "Columns"), "Column")) {
                SimpleTableField field = new SimpleTableField();
                field.setColumnName(childText(column, "Code"));
                field.setFieldLabelName(childText(column, "Name"));
                field.setColumnComment(childText(column, "Comment"));
                String dataType = childText(column, "DataType");
                // Example: DataType numeric(10,2) with no Length or Precision elements gives
                // length 10 and scale 2; a Length element of 12 would win over the 10.
                Matcher sizes = TYPE_SIZE.matcher(StringUtils.defaultString(dataType));
                boolean sized = sizes.find();
                int length = toInt(childText(column, "Length"), sized ? sizes.group(1) : null);
                int scale = toInt(childText(column, "Precision"), sized ? sizes.group(2) : null);
                field.setMaxLength(length);
                field.setScale(scale);
                field.setFieldType(FieldType.mapToFieldType(dataType, length, scale));
                // The column is mandatory only when the element's text is exactly 1; a missing
                // element means optional.
                field.setMandatory("1".equals(childText(column, "Column.Mandatory")));
                // Column Ids are compared with the Ref values carried by the primary key's column
                // references.
                field.setPrimaryKey(pkColumnIds.contains(column.getAttribute("Id")));
                fields.add(field);
            }
            ts.setTableColumns(fields);
            tableStructs.add(ts);
        }
        return tableStructs;
    }

    /**
     * The o:Table objects (those with an Id, not references) held in a c:Tables collection, in
     * file order, wherever they sit in the model.
     */
    private static List<Element> fetchTables(String pdmFilePath) {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null for every element, and none
            // of the local-name matches below would succeed.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new File(pdmFilePath));
        } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
            // Every read or parse failure becomes an ObjectException with code 611 and the
            // parser's message.
            throw new ObjectException(611, "无法读取或解析pdm文件：" + e.getMessage());
        }
        List<Element> tables = new ArrayList<>();
        // The wildcard matches Table in any namespace, at any depth, in document order.
        NodeList nodes = doc.getElementsByTagNameNS("*", "Table");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element table = (Element) nodes.item(i);
            Node parent = table.getParentNode();
            // Ref-only Table elements have no Id and fail the first test.
            if (table.hasAttribute("Id") && parent != null && "Tables".equals(parent.getLocalName())) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * The Ids of the columns in the key that the table's c:PrimaryKey refers to.
     */
    private static Set<String> fetchPrimaryKeyColumnIds(Element table) {
        Set<String> columnIds = new HashSet<>();
        List<Element> pkRefs = children(child(table, "PrimaryKey"), "Key");
        // A table with no PrimaryKey reference has no key columns.
        if (pkRefs.isEmpty()) {
            return columnIds;
        }
        // Only the first key reference is used.
        String keyId = pkRefs.get(0).getAttribute("Ref");
        for (Element key : children(child(table, "Keys"), "Key")) {
            // The key is looked up by Id among the table's own Keys; a Ref with no matching key
            // leaves the set empty.
            if (keyId.equals(key.getAttribute("Id"))) {
                for (Element colRef : children(child(key, "Key.Columns"), "Column")) {
                    columnIds.add(colRef.getAttribute("Ref"));
                }
            }
        }
        return columnIds;
    }

    /**
     * Only direct children are examined, matched by local name whatever the prefix; a null parent
     * yields an empty list.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        if (parent == null) {
            return elements;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static Element child(Element parent, String localName) {
        List<Element> elements = children(parent, localName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String childText(Element parent, String localName) {
        Element element = child(parent, localName);
        // Text is trimmed, and a missing element or blank text both give null.
        return element == null ? null : StringUtils.trimToNull(element.getTextContent());
    }

    private static int toInt(String value, String fallback) {
        // Example: value " 12 " gives 12, and a blank value uses the fallback. Null, signed or
        // decimal text such as "-1" or "1.5" gives 0.
        String number = StringUtils.isNotBlank(value) ? value.trim() : fallback;
        return StringUtils.isNumeric(number) ? Integer.parseInt(number) : 0;
    }
}
