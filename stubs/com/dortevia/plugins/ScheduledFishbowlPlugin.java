package com.dortevia.plugins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Stand-in for the host's base class of scheduled tasks, and for its scheduler (main). */
public abstract class ScheduledFishbowlPlugin {

    private static boolean pluginAccess = false;

    /** Only tests call it. */
    public static void setPluginAccess(boolean granted) { pluginAccess = granted; }

    public void setModuleName(String moduleName) { }

    public abstract void run(HashMap parameters) throws Exception;

    public boolean hasPluginAccess() { return pluginAccess; }

    public List<Map<String, Object>> runQuery(String sql, Object... parameters) {
        try (var connection = DriverManager.getConnection(System.getProperty("db.url"));
             var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (var result = statement.execute() ? statement.getResultSet() : null; result != null && result.next(); ) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= result.getMetaData().getColumnCount(); c++) {
                    row.put(result.getMetaData().getColumnLabel(c), result.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getPluginData(String key) { return pluginData().getProperty(key); }

    public void savePluginData(String key, String value) {
        Properties data = pluginData();
        data.setProperty(key, value);
        try (var writer = Files.newBufferedWriter(Path.of(System.getProperty("plugin.data")))) {
            data.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Properties pluginData() {
        Properties data = new Properties();
        try (var reader = Files.newBufferedReader(Path.of(System.getProperty("plugin.data")))) {
            data.load(reader);
        } catch (IOException e) {
            // none saved yet
        }
        return data;
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        ScheduledFishbowlPlugin task = (ScheduledFishbowlPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        try {
            task.run(new HashMap());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
