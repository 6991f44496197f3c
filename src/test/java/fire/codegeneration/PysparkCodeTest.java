package fire.codegeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Workflow.generatePysparkCode() over each family of code-generating nodes: the script must be valid Python, and
 * each node's part must read the frame its parent wrote.
 */
class PysparkCodeTest {

    private static final Pattern FRAME = Pattern.compile("\\bdf_\\d+(_\\d+)?\\b");

    private static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/people.csv",
        "separator=,", "header=true", "outputColNames=[\"id\",\"name\",\"age\",\"city\",\"salary\"]",
        "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\",\"DOUBLE\"]"};
    private static final String[] CITIES = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/cities.csv",
        "separator=,", "header=true", "outputColNames=[\"city\",\"state\"]", "outputColTypes=[\"STRING\",\"STRING\"]"};

    /**
     * UI workflow JSON of the nodes (ids 1..n, names node1..noden) joined by the edges "from>to" or
     * "from>to:targetAnchor"; edge ids follow the order given.
     */
    private static String graph(String[][] nodes, String... edges) {
        JsonObject wf = JsonParser.parseString(TestWorkflows.chain(nodes)).getAsJsonObject();
        JsonArray es = new JsonArray();
        for (int i = 0; i < edges.length; i++) {
            String[] parts = edges[i].split(":");
            String[] ends = parts[0].split(">");
            JsonObject e = new JsonObject();
            e.addProperty("id", i + 1);
            e.addProperty("source", ends[0]);
            e.addProperty("target", ends[1]);
            if (parts.length > 1) {
                e.addProperty("targetAnchor", parts[1]);
            }
            es.add(e);
        }
        wf.add("edges", es);
        return wf.toString();
    }

    /**
     * Generates the script of the workflow and checks it: python3 -m py_compile accepts it, every frame variable
     * is assigned before it is read, and the part of each edge's target reads the frame its source wrote (the
     * source's df_id, or df_id_edgeId for a node in splitEdges' sources). Returns the parts by node id.
     */
    private static Map<Integer, String> generate(String uiJson, int... splitNodes) throws Exception {
        String code = TestWorkflows.workflow(uiJson).generatePysparkCode().toString();
        Path py = Files.createTempFile("workflow", ".py");
        try {
            Files.writeString(py, code, StandardCharsets.UTF_8);
            Process p = new ProcessBuilder("python3", "-m", "py_compile", py.toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor(), out + "\n" + code);
        } finally {
            Files.deleteIfExists(py);
            Files.deleteIfExists(Path.of(py.toString() + "c"));
        }

        Set<String> written = new HashSet<>();
        Map<Integer, String> parts = new LinkedHashMap<>();
        int current = 0;
        for (String line : code.split("\n")) {
            String t = line.trim();
            if (t.matches("#node\\d+")) {
                current = Integer.parseInt(t.substring(5));
                parts.put(current, "");
                continue;
            }
            parts.merge(current, line + "\n", String::concat);
            Matcher assigned = Pattern.compile("^\\s*(df_\\d+(_\\d+)?)\\s*=[^=]").matcher(line);
            String target = assigned.find() ? assigned.group(1) : null;
            Matcher m = FRAME.matcher(target == null ? line : line.substring(assigned.end(1)));
            while (m.find()) {
                assertTrue(written.contains(m.group()), m.group() + " read before it is written:\n" + code);
            }
            if (target != null) {
                written.add(target);
            }
        }
        JsonArray edges = JsonParser.parseString(uiJson).getAsJsonObject().getAsJsonArray("edges");
        Set<Integer> split = new HashSet<>();
        for (int s : splitNodes) {
            split.add(s);
        }
        for (int i = 0; i < edges.size(); i++) {
            JsonObject e = edges.get(i).getAsJsonObject();
            int from = e.get("source").getAsInt();
            int to = e.get("target").getAsInt();
            String frame = "df_" + from + (split.contains(from) ? "_" + e.get("id").getAsInt() : "");
            assertTrue(written.contains(frame), frame + " never written:\n" + code);
            assertTrue(Pattern.compile("\\b" + frame + "\\b").matcher(parts.get(to)).find(),
                    "node" + to + " does not read " + frame + ":\n" + code);
        }
        return parts;
    }

    @Test
    void sparkOnlyReadFilterJoinSave() throws Exception {
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {"fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 30"},
            CITIES,
            {"fire.nodes.etl.NodeJoinUsingColumn", "joinCol=city", "joinType=inner"},
            {"fire.nodes.save.NodeSaveCSV", "path=/tmp/people_out", "saveMode=Overwrite", "header=true"},
            {"fire.nodes.etl.NodeFilterByNumberRange"}},
            "1>2", "2>4:multiInput", "3>4:multiInput", "4>5", "4>6"));
        assertTrue(parts.get(1).contains("df_1= spark.read.format(\"csv\").option(\"header\", \"true\")"), parts.get(1));
        assertTrue(parts.get(1).contains("StructField(\"age\",IntegerType(), True)"), parts.get(1));
        assertTrue(parts.get(1).contains(".load(\"src/test/resources/etl/people.csv\")"), parts.get(1));
        assertTrue(parts.get(2).contains("df_2= df_1.filter(\"\"\"age > 30\"\"\")"), parts.get(2));
        assertTrue(parts.get(4).contains("joindf = df_2\njoindf = joindf.join(df_3, ['city'], 'inner')\ndf_4 = joindf"), parts.get(4));
        assertTrue(parts.get(5).contains("df_4.write.csv(path=\"/tmp/people_out\",mode=\"Overwrite\",header=\"true\")"), parts.get(5));
        // a node without code generation says so and passes its input on
        assertTrue(parts.get(6).contains("#fire.nodes.etl.NodeFilterByNumberRange not yet implemented!."), parts.get(6));
        assertTrue(parts.get(6).contains("df_6=df_4"), parts.get(6));
    }
}
