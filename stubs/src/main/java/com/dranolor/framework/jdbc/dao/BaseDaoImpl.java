package com.dranolor.framework.jdbc.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.algorithm.UuidOpt;
import com.dranolor.support.database.orm.GeneratorCondition;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;
import com.dranolor.support.database.utils.FieldType;
import com.dranolor.support.database.utils.PageDesc;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Replacement (stubs/) of the outside framework's DAO base: a small mapper over Spring JDBC,
 * driven by the entity's @Table, @Column, @Id, @EmbeddedId and @ValueGenerator annotations.
 * Values are read and written through the entity's properties; JSON fields are kept as text.
 */
public abstract class BaseDaoImpl<T, PK> {
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    private final Class<T> poClass;
    private final String tableName;
    private final List<ColumnMapping> columns = new ArrayList<>();

    /**
     * A column: the property path (ptId.projectId for a part of an embedded key), its simple
     * property name and field.
     */
    private static class ColumnMapping {
        String path;
        String name;
        String column;
        Field field;
        boolean id;
    }

    @SuppressWarnings("unchecked")
    protected BaseDaoImpl() {
        poClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        tableName = poClass.getAnnotation(Table.class).name();
        for (Field field : poClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(EmbeddedId.class)) {
                for (Field keyField : field.getType().getDeclaredFields()) {
                    addColumn(field.getName() + ".", keyField, true);
                }
            } else {
                addColumn("", field, field.isAnnotationPresent(Id.class));
            }
        }
    }

    private void addColumn(String pathPrefix, Field field, boolean id) {
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            ColumnMapping mapping = new ColumnMapping();
            mapping.path = pathPrefix + field.getName();
            mapping.name = field.getName();
            mapping.column = column.name();
            mapping.field = field;
            mapping.id = id;
            columns.add(mapping);
        }
    }

    public Map<String, String> getFilterField() {
        return null;
    }

    private static BeanWrapper wrap(Object obj) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(obj);
        wrapper.setAutoGrowNestedPaths(true);
        return wrapper;
    }

    private static Object toDatabaseValue(Object value) {
        if (value instanceof Map || value instanceof JSONArray) {
            return JSON.toJSONString(value);
        }
        return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
    }

    private static Object fromDatabaseValue(Object value) {
        return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
    }

    /**
     * Fills the generated fields: on insert when empty, with condition ALWAYS on update too.
     */
    private void generateValues(BeanWrapper wrapper, boolean insert) {
        for (ColumnMapping mapping : columns) {
            ValueGenerator generator = mapping.field.getAnnotation(ValueGenerator.class);
            if (generator != null && (generator.condition() == GeneratorCondition.ALWAYS
                || insert && StringUtils.isBlank(Objects.toString(wrapper.getPropertyValue(mapping.path), null)))) {
                // FUNCTION: the only function the entities name is today()
                wrapper.setPropertyValue(mapping.path, generator.strategy() == GeneratorType.UUID22 ? UuidOpt.getUuidAsString22()
                    : generator.strategy() == GeneratorType.UUID ? UUID.randomUUID().toString().replace("-", "") : new Date());
            }
        }
    }

    public int saveNewObject(T object) {
        BeanWrapper wrapper = wrap(object);
        generateValues(wrapper, true);
        List<Object> values = new ArrayList<>();
        for (ColumnMapping mapping : columns) {
            values.add(toDatabaseValue(wrapper.getPropertyValue(mapping.path)));
        }
        return jdbcTemplate.update("insert into " + tableName + " ("
            + columns.stream().map(c -> c.column).collect(Collectors.joining(", ")) + ") values ("
            + StringUtils.repeat("?", ", ", columns.size()) + ")", values.toArray());
    }

    public int updateObject(T object) {
        BeanWrapper wrapper = wrap(object);
        generateValues(wrapper, false);
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (ColumnMapping mapping : columns) {
            if (!mapping.id) {
                sets.add(mapping.column + " = ?");
                values.add(toDatabaseValue(wrapper.getPropertyValue(mapping.path)));
            }
        }
        StringBuilder where = new StringBuilder();
        for (ColumnMapping mapping : columns) {
            if (mapping.id) {
                where.append(where.length() == 0 ? " where " : " and ").append(mapping.column).append(" = ?");
                values.add(wrapper.getPropertyValue(mapping.path));
            }
        }
        return jdbcTemplate.update("update " + tableName + " set " + String.join(", ", sets) + where, values.toArray());
    }

    /**
     * The key's column values: the id itself, or the parts of an embedded key.
     */
    private Map<String, Object> idFilter(PK id) {
        Map<String, Object> filter = new HashMap<>();
        for (ColumnMapping mapping : columns) {
            if (mapping.id) {
                filter.put(mapping.name, mapping.path.contains(".") ? wrap(id).getPropertyValue(mapping.name) : id);
            }
        }
        return filter;
    }

    public T getObjectById(PK id) {
        List<T> objects = listObjectsByProperties(idFilter(id));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public int deleteObjectById(PK id) {
        return deleteObjectsByProperties(idFilter(id));
    }

    /**
     * The where clause of the filter's keys that are properties of the entity: equal, null,
     * or in the values of a non-empty collection or array. Other keys are ignored.
     */
    private String buildWhere(Map<String, Object> filter, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (ColumnMapping mapping : columns) {
            if (!filter.containsKey(mapping.name)) {
                continue;
            }
            Object value = filter.get(mapping.name);
            where.append(where.length() == 0 ? " where " : " and ").append(mapping.column);
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
            if (value == null) {
                where.append(" is null");
            } else if (values == null) {
                where.append(" = ?");
                params.add(value);
            } else {
                where.append(" in (").append(StringUtils.repeat("?", ", ", values.size())).append(")");
                params.addAll(values);
            }
        }
        return where.toString();
    }

    public int deleteObjectsByProperties(Map<String, Object> filter) {
        List<Object> params = new ArrayList<>();
        return jdbcTemplate.update("delete from " + tableName + buildWhere(filter, params), params.toArray());
    }

    public List<T> listObjectsByProperties(Map<String, Object> filter) {
        return listObjectsByProperties(filter, null);
    }

    public List<T> listObjectsByProperties(Map<String, Object> filter, PageDesc pageDesc) {
        List<Object> params = new ArrayList<>();
        String where = buildWhere(filter, params);
        return listObjectsBySql("select * from " + tableName + where, pageDesc, params.toArray());
    }

    private T mapObject(ResultSet rs) throws SQLException {
        T object = BeanUtils.instantiateClass(poClass);
        BeanWrapper wrapper = wrap(object);
        for (ColumnMapping mapping : columns) {
            Class<?> type = mapping.field.getType();
            if (wrapper.isWritableProperty(mapping.path)) {
                Object value = fromDatabaseValue(JdbcUtils.getResultSetValue(rs, rs.findColumn(mapping.column),
                    Map.class.isAssignableFrom(type) ? String.class : type));
                if (value != null || !type.isPrimitive()) {
                    wrapper.setPropertyValue(mapping.path, value instanceof String && Map.class.isAssignableFrom(type)
                        ? JSON.parseObject((String) value) : value);
                }
            }
        }
        return object;
    }

    /**
     * The rows of the query; when a page is given, that page of them, with its total rows set.
     */
    private <R> List<R> queryPage(String sql, PageDesc pageDesc, Object[] params, RowMapper<R> rowMapper) {
        if (pageDesc == null) {
            return jdbcTemplate.query(sql, rowMapper, params);
        }
        Integer totalRows = jdbcTemplate.queryForObject("select count(*) from (" + sql + ") T_PAGE", Integer.class, params);
        pageDesc.setTotalRows(totalRows == null ? 0 : totalRows);
        List<Object> pageParams = new ArrayList<>(Arrays.asList(params));
        Collections.addAll(pageParams, pageDesc.getPageSize(), (Math.max(pageDesc.getPageNo(), 1) - 1) * pageDesc.getPageSize());
        return jdbcTemplate.query(sql + " limit ? offset ?", rowMapper, pageParams.toArray());
    }

    /**
     * The entities that the query selects.
     */
    protected List<T> listObjectsBySql(String sql, PageDesc pageDesc, Object... params) {
        return queryPage(sql, pageDesc, params, (rs, rowNum) -> mapObject(rs));
    }

    /**
     * The rows of the query as JSON objects, their keys the property names of the columns
     * (PROJECT_NAME gives projectName).
     */
    protected JSONArray listObjectsBySqlAsJson(String sql, PageDesc pageDesc, Object... params) {
        return new JSONArray(queryPage(sql, pageDesc, params, (rs, rowNum) -> {
            ResultSetMetaData metaData = rs.getMetaData();
            JSONObject row = new JSONObject();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(FieldType.mapPropName(JdbcUtils.lookupColumnName(metaData, i)), fromDatabaseValue(rs.getObject(i)));
            }
            return row;
        }));
    }
}
