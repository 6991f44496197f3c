/*
 * Runs WorkflowExecuteFromJson.main in-process on the example workflow file and checks what it
 * does by capturing the JSON that JsonWorkflowContext logs. An anonymous Log4j appender is
 * attached before each test and removed after. It parses every logged message that opens with "{"
 * into the shared outputs list. After a run, ofType filters those objects by their "type" field,
 * and printedRows flattens the table posted by node 4 into comma-joined strings. The tests check
 * node start order, the filtered rows, the command-line override of a workflow variable, and how
 * malformed workflow JSON is reported.
 */
package fire.execute;

import fire.TestWorkflows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.workflowengine.JsonWorkflowContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the README's example workflow through WorkflowExecuteFromJson.main and reads the JSON it logs. */
class WorkflowExecuteFromJsonTest {

    /**
     * Every JSON object logged during a test, in logging order; the helpers read it only after the
     * run has returned.
     */
    private final List<JsonObject> outputs = new ArrayList<>();
    /**
     * Cast to the log4j-core Logger because addAppender and setLevel exist on the core
     * implementation, not on the API interface.
     */
    private final Logger logger = (Logger) LogManager.getLogger(JsonWorkflowContext.class);
    private final AbstractAppender appender = new AbstractAppender("outputs", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            String s = event.getMessage().getFormattedMessage();
            // Plain-text log lines are skipped; only messages that open a JSON object are parsed
            // and kept.
            if (s.startsWith("{")) {
                outputs.add(JsonParser.parseString(s).getAsJsonObject());
            }
        }
    };

    @BeforeEach
    void capture() {
        // Spark sets up logging when it first starts in this JVM, which would drop an appender added before.
        TestWorkflows.session();
        // The field is static, so clearing it stops a variable left by an earlier run in this JVM
        // from applying to this one.
        WorkflowExecuteUI.vars = null;
        appender.start();
        logger.addAppender(appender);
        // INFO lets messages at INFO and above reach the appender whatever level the configuration
        // set.
        logger.setLevel(Level.INFO);
    }

    @AfterEach
    void release() {
        // Detaching keeps later tests in the same JVM from adding to this instance's list.
        logger.removeAppender(appender);
    }

    private void run(String... vars) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("examples/workflow.json")), "UTF-8");
        // Each variable becomes its own -v pair; for example run("minAge=45") gives [-c, false,
        // -w, json, -v, minAge=45].
        List<String> args = new ArrayList<>(List.of("-c", "false", "-w", json));
        for (String v : vars) {
            args.add("-v");
            args.add(v);
        }
        WorkflowExecuteFromJson.main(args.toArray(new String[0]));
    }

    private List<JsonObject> ofType(String type) {
        return outputs.stream().filter(o -> o.has("type") && type.equals(o.get("type").getAsString())).collect(Collectors.toList());
    }

    /** Cells of the table that the last node (id 4) printed. */
    private List<String> printedRows() {
        // If node 4 posted several tables, reduce keeps the last one; get() throws when none was
        // logged, which fails the test.
        JsonObject table = ofType("table").stream().filter(o -> o.get("id").getAsInt() == 4).reduce((a, b) -> b).get();
        List<String> rows = new ArrayList<>();
        for (com.google.gson.JsonElement row : table.getAsJsonArray("cellValues")) {
            JsonArray cells = row.getAsJsonArray();
            List<String> values = new ArrayList<>();
            cells.forEach(c -> values.add(c.getAsString()));
            rows.add(String.join(",", values));
        }
        return rows;
    }

    @Test
    void runsTheExampleInEdgeOrderAndFilters() throws Exception {
        run();
        List<Integer> started = ofType("nodestatus").stream().filter(o -> o.get("state").getAsString().equals("started"))
                .map(o -> o.get("id").getAsInt()).collect(Collectors.toList());
        // Nodes must start in id order 1, 2, 3, 4, following the workflow's edges.
        assertEquals(List.of(1, 2, 3, 4), started);
        List<String> rows = printedRows();
        assertEquals("name,age", rows.get(0));
        // Row 0 is the header and data rows start at index 2; with the workflow's own minAge,
        // three people pass the filter.
        assertEquals(List.of("Alice,34", "Carol,41", "Eve,52"), rows.subList(2, rows.size()));
        assertEquals(1, ofType("success").size());
    }

    @Test
    void commandLineParameterOverridesTheWorkflowsOwn() throws Exception {
        run("minAge=45");
        List<String> rows = printedRows();
        // minAge=45 from the command line leaves only Eve,52, so a -v value wins over the value
        // stored in the workflow.
        assertEquals(List.of("Eve,52"), rows.subList(2, rows.size()));
    }

    @Test
    void badWorkflowJsonIsReportedAsFailure() {
        // The truncated array makes the JSON malformed: main must throw and also log exactly one
        // failure object and no success.
        assertThrows(Exception.class, () -> WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-w", "{\"nodes\": [}"}));
        assertEquals(1, ofType("failure").size());
        assertTrue(ofType("success").isEmpty());
    }
}
