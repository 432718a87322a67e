// Stand-in for the host platform's kd.bos.db.DB: runs SQL unchanged in an in-memory H2 database filled from the stand-in store.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapDataSet;
import kd.bos.orm.store.EntitySchema;
import kd.bos.orm.store.EntityStore;

/**
 * Each store entity e is the table t_e: column fid for the id, f&lt;field&gt;id for a reference
 * field, f&lt;field&gt; for any other; Boolean values are '1'/'0'. The tables the SQL names are
 * rebuilt from the store before each query, so the SQL sees what the store holds. A column the
 * SQL names that no row holds is created empty.
 */
public final class DB {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
    private static final Pattern TABLE = Pattern.compile("\\bt_(\\w+)(?:\\s+(\\w+))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN = Pattern.compile("\\b(\\w+)\\.(f\\w+)\\b", Pattern.CASE_INSENSITIVE);
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("on", "where", "join", "left", "inner", "group", "order", "and"));

    private DB() {
    }

    /**
     * The algoKey and route arguments are ignored in this stub, so every query goes to the one
     * in-memory H2 database, while the platform uses the DBRoute to choose which database runs the
     * SQL.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Map<String, String> aliasToEntity = new HashMap<>();
        Map<String, Set<String>> namedColumns = new LinkedHashMap<>();
        Matcher tables = TABLE.matcher(sql);
        while (tables.find()) {
            String entity = tables.group(1).toLowerCase();
            namedColumns.putIfAbsent(entity, new LinkedHashSet<>());
            String alias = tables.group(2);
            if (alias != null && !KEYWORDS.contains(alias.toLowerCase())) {
                aliasToEntity.put(alias.toLowerCase(), entity);
            }
        }
        Matcher columns = COLUMN.matcher(sql);
        while (columns.find()) {
            String entity = aliasToEntity.get(columns.group(1).toLowerCase());
            if (entity != null) {
                namedColumns.get(entity).add(columns.group(2).toLowerCase());
            }
        }
        try (Connection connection = DriverManager.getConnection(URL)) {
            for (Map.Entry<String, Set<String>> table : namedColumns.entrySet()) {
                fill(connection, table.getKey(), table.getValue());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return new MapDataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void fill(Connection connection, String entity, Set<String> namedColumns) throws SQLException {
        List<Map<String, Object>> rows = EntityStore.rows(entity);
        Map<String, String> references = EntitySchema.references(entity);
        Map<String, String> columnOfField = new LinkedHashMap<>();
        Map<String, String> typeOfColumn = new LinkedHashMap<>();
        columnOfField.put("id", "fid");
        typeOfColumn.put("fid", "BIGINT");
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (field.getValue() instanceof List || "id".equals(field.getKey())) {
                    continue;
                }
                String column = "f" + field.getKey().toLowerCase() + (references.containsKey(field.getKey()) ? "id" : "");
                columnOfField.put(field.getKey(), column);
                typeOfColumn.merge(column, typeOf(field.getValue()), DB::mergeType);
            }
        }
        namedColumns.forEach(column -> typeOfColumn.putIfAbsent(column, "VARCHAR"));
        typeOfColumn.replaceAll((column, type) -> "NULL".equals(type) ? "VARCHAR" : type);
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS t_" + entity);
            StringBuilder create = new StringBuilder("CREATE TABLE t_" + entity + " (");
            typeOfColumn.forEach((column, type) -> create.append(column).append(' ').append(type).append(','));
            create.setLength(create.length() - 1);
            statement.execute(create.append(')').toString());
        }
        List<String> fields = new ArrayList<>(columnOfField.keySet());
        StringBuilder insert = new StringBuilder("INSERT INTO t_" + entity + " (");
        fields.forEach(field -> insert.append(columnOfField.get(field)).append(','));
        insert.setLength(insert.length() - 1);
        insert.append(") VALUES (");
        fields.forEach(field -> insert.append("?,"));
        insert.setLength(insert.length() - 1);
        try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
            for (Map<String, Object> row : rows) {
                for (int i = 0; i < fields.size(); i++) {
                    Object value = row.get(fields.get(i));
                    boolean text = "VARCHAR".equals(typeOfColumn.get(columnOfField.get(fields.get(i))));
                    statement.setObject(i + 1, columnValue(value, text));
                }
                statement.executeUpdate();
            }
        }
    }

    private static String mergeType(String a, String b) {
        if (a.equals(b) || "NULL".equals(b)) {
            return a;
        }
        return "NULL".equals(a) ? b : "VARCHAR";
    }

    private static String typeOf(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return "BIGINT";
        }
        if (value instanceof Number) {
            return "DECIMAL(38,10)";
        }
        return value instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }

    private static Object columnValue(Object value, boolean text) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return text ? new Timestamp(((Date) value).getTime()).toString() : new Timestamp(((Date) value).getTime());
        }
        return text && value != null ? value.toString() : value;
    }
}
