// Stand-in for the host platform's entity metadata: which fields are references, to which entity, and table aliases.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the schema files from the class path: the host's entities from
 * host-entity-schema.properties and the app's own entities from tlmg-entity-schema.properties.
 * A line "entity=field:targetEntity,field2:targetEntity2" names the reference fields of an
 * entity; a line "alias=@entity" makes alias a second name of the same table.
 */
public final class EntitySchema {
    private static final String[] FILES = {"host-entity-schema.properties", "tlmg-entity-schema.properties"};
    private static final Map<String, Map<String, String>> REFERENCES = new HashMap<>();
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        for (String file : FILES) {
            try {
                Enumeration<URL> urls = EntitySchema.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    load(urls.nextElement());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    private EntitySchema() {
    }

    private static void load(URL url) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = url.openStream()) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String entity : properties.stringPropertyNames()) {
            String value = properties.getProperty(entity).trim();
            if (value.startsWith("@")) {
                ALIASES.put(entity, value.substring(1));
                continue;
            }
            Map<String, String> fields = REFERENCES.computeIfAbsent(entity, key -> new HashMap<>());
            for (String pair : value.split(",")) {
                String[] parts = pair.trim().split(":");
                if (parts.length == 2) {
                    fields.put(parts[0].trim(), parts[1].trim());
                }
            }
        }
    }

    /** The table name behind an entity number. */
    public static String canonical(String entity) {
        return ALIASES.getOrDefault(entity, entity);
    }

    /** The entity a reference field points to, or null when the field is no reference. */
    public static String referenceTarget(String entity, String field) {
        if (entity == null) {
            return null;
        }
        Map<String, String> fields = REFERENCES.get(canonical(entity));
        return fields == null ? null : fields.get(field);
    }

    /** The reference fields of an entity and their targets. */
    public static Map<String, String> references(String entity) {
        return REFERENCES.getOrDefault(canonical(entity), new HashMap<>());
    }
}
