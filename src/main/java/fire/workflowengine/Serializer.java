package fire.workflowengine;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON for nodes, workflows and outputs, through one Jackson mapper that works on fields only:
 * public fields of Java nodes, and the private fields behind Scala vars (@BeanProperty or
 * not). Getters and setters are never called. Transient, static and @JsonIgnore fields are
 * skipped, WRITE_ONLY fields are read but not written, and final fields (Scala vals such as
 * loggers) are neither read nor written. Properties and map entries are written sorted, so the
 * same node always gives the same text (it is used as a cache signature).
 * A node is written as ["fully.qualified.Class", {fields}].
 */
public class Serializer {

    private static final Logger logger = LoggerFactory.getLogger(Serializer.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .disable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .addModule(new SimpleModule().setSerializerModifier(new SkipFinalFields()))
            .build();

    static {
        for (Class<?> c : new Class<?>[]{Logger.class, Dataset.class, SparkSession.class, SparkContext.class}) {
            MAPPER.configOverride(c).setIsIgnoredType(true);
        }
    }

    /** Drops properties backed by final fields (Scala vals) from the output. */
    private static class SkipFinalFields extends BeanSerializerModifier {
        private static final long serialVersionUID = 1L;

        @Override
        public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                         List<BeanPropertyWriter> beanProperties) {
            beanProperties.removeIf(p -> {
                AnnotatedMember m = p.getMember();
                return m instanceof AnnotatedField && Modifier.isFinal(m.getMember().getModifiers());
            });
            return beanProperties;
        }
    }

    /**
     * Reads ["fully.qualified.Class", {...}] as built by WorkflowSerializer.toFireNode. String
     * values are coerced into number, boolean, enum (any case) and array fields; unknown
     * properties are ignored; a blank string for a non-string field keeps the field's default.
     */
    public static Node nodefromjson(String json) throws Exception {
        return nodeFromTree(MAPPER.readTree(json));
    }

    private static Node nodeFromTree(JsonNode arr) throws Exception {
        if (arr == null || !arr.isArray() || arr.size() < 2 || !arr.get(0).isTextual() || !arr.get(1).isObject()) {
            throw new Exception("Node JSON must be [\"<node class>\", {...}], got: " + arr);
        }
        Class<?> cls = Class.forName(arr.get(0).asText(), false, Serializer.class.getClassLoader());
        if (!Node.class.isAssignableFrom(cls)) {
            throw new Exception("Not a node class: " + cls.getName());
        }
        ObjectNode props = (ObjectNode) arr.get(1);
        dropBlankNonStringValues(props, cls);
        return (Node) MAPPER.treeToValue(props, cls);
    }

    /**
     * Removes "" and blank values whose field is not a String (a blank char stays), so the field
     * keeps its default.
     */
    private static void dropBlankNonStringValues(ObjectNode props, Class<?> cls) {
        Iterator<Map.Entry<String, JsonNode>> it = props.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getValue().isTextual() || !e.getValue().asText().trim().isEmpty()) {
                continue;
            }
            Field f = findField(cls, e.getKey());
            if (f == null) {
                continue;
            }
            Class<?> t = f.getType();
            boolean isChar = t == char.class || t == Character.class;
            if (!CharSequence.class.isAssignableFrom(t) && t != Object.class
                    && !(isChar && !e.getValue().asText().isEmpty())) {
                it.remove();
            }
        }
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Writes n as ["fully.qualified.Class", {fields}]; the inverse of nodefromjson. */
    public static String nodetojson(Node n) throws Exception {
        return MAPPER.writeValueAsString(new Object[]{n.getClass().getName(), n});
    }

    /** Any object (e.g. an Output) as JSON of its fields. */
    public static String tojson(Object o) throws Exception {
        return MAPPER.writeValueAsString(o);
    }

    /**
     * Writes the engine workflow format read by fromjson:
     * {"batchDurationInSeconds", "category", "edges":[{edge fields}], "name",
     * "nodeDebugConfigs":{"nodeId":{...}}, "nodes":[["class",{...}],...], "uuid"}.
     */
    public static String workflowtojson(Workflow wf) throws Exception {
        List<Object[]> nodes = new ArrayList<Object[]>();
        for (Node n : wf.nodes) {
            nodes.add(new Object[]{n.getClass().getName(), n});
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("name", wf.name);
        root.put("uuid", wf.uuid);
        root.put("category", wf.category);
        root.put("batchDurationInSeconds", wf.batchDurationInSeconds);
        root.put("nodes", nodes);
        root.put("edges", wf.edges);
        root.put("nodeDebugConfigs", wf.nodeDebugConfigs);
        return MAPPER.writeValueAsString(root);
    }

    /**
     * Builds a Workflow from the format written by workflowtojson. Nodes are added in order, then
     * edges are linked in ascending edgeNumber order (an edge without edgeNumber uses its id);
     * edges whose ends match no node are dropped. Empty name, uuid and category default to
     * "Fire", "uuid" + name and "-", as for UI workflows.
     */
    public static Workflow fromjson(String json) throws Exception {
        JsonNode root = MAPPER.readTree(json);
        if (root == null || !root.isObject()) {
            throw new Exception("Workflow JSON must be an object");
        }
        Workflow wf = new Workflow();

        wf.name = root.path("name").asText("");
        if (wf.name.isEmpty()) {
            wf.name = "Fire";
        }
        wf.uuid = root.path("uuid").asText("");
        if (wf.uuid.isEmpty()) {
            wf.uuid = "uuid" + wf.name;
        }
        wf.category = root.path("category").asText("");
        if (wf.category.isEmpty()) {
            wf.category = "-";
        }
        wf.batchDurationInSeconds = root.path("batchDurationInSeconds").asInt(0);

        for (JsonNode n : root.path("nodes")) {
            wf.addNode(nodeFromTree(n));
        }

        List<Edge> edges = new ArrayList<Edge>();
        for (JsonNode e : root.path("edges")) {
            Edge edge = MAPPER.treeToValue(e, Edge.class);
            if (!e.has("edgeNumber")) {
                edge.edgeNumber = edge.id;
            }
            edges.add(edge);
        }
        edges.sort(Comparator.comparingInt(e -> e.edgeNumber));
        for (Edge e : edges) {
            Node from = wf.getNode(e.from);
            Node to = wf.getNode(e.to);
            if (from != null && to != null) {
                wf.addLink(from, to, e.edgeNumber, e.sourceAnchor, e.targetAnchor);
            } else {
                logger.warn("Dropping edge " + e.edgeNumber + ": node " + e.from + " or " + e.to + " not found");
            }
        }

        Iterator<Map.Entry<String, JsonNode>> it = root.path("nodeDebugConfigs").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isNull()) {
                continue;
            }
            DebugConfig dc = MAPPER.treeToValue(e.getValue(), DebugConfig.class);
            dc.nodeId = Integer.parseInt(e.getKey());
            wf.nodeDebugConfigs.put(dc.nodeId, dc);
        }
        return wf;
    }
}
