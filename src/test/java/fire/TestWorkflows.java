package fire;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.JsonWorkflowContext;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import java.util.List;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Shared test helpers: a local JobContext whose outputs are collected as JSON, and UI workflow JSON built and
 * turned into a Workflow the way the runners do it (WorkflowUI -> WorkflowSerializer -> Serializer).
 */
public final class TestWorkflows {

    private static SparkSession spark;

    private TestWorkflows() {
    }

    /** The shared local SparkSession, made again only when a test has stopped it. */
    public static SparkSession session() {
        if (spark == null || spark.sparkContext().isStopped()) {
            spark = CreateSparkContext.createSession(new String[] {"local"});
        }
        return spark;
    }

    /** A JobContext on the shared local SparkSession; every output's JSON is added to outputs. */
    public static JobContext jobContext(List<String> outputs) {
        JsonWorkflowContext ctx = new JsonWorkflowContext() {
            @Override
            public String sendMessage(String s) {
                outputs.add(s);
                return "success";
            }
        };
        return new JobContextImpl(session(), ctx);
    }

    /**
     * UI workflow JSON of nodes linked in a chain, in the given order. Each node is
     * {"fully.qualified.NodeClass", "field=value", ...}; a value starting with '[' is written as a JSON array
     * (widget "variables"), any other as text.
     */
    public static String chain(String[]... nodes) {
        JsonObject wf = new JsonObject();
        JsonArray ns = new JsonArray();
        JsonArray es = new JsonArray();
        for (int i = 0; i < nodes.length; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("id", i + 1);
            n.addProperty("name", "node" + (i + 1));
            n.addProperty("nodeClass", nodes[i][0]);
            JsonArray fields = new JsonArray();
            for (int f = 1; f < nodes[i].length; f++) {
                String[] kv = nodes[i][f].split("=", 2);
                JsonObject field = new JsonObject();
                field.addProperty("name", kv[0]);
                field.addProperty("value", kv[1]);
                field.addProperty("widget", kv[1].startsWith("[") ? "variables" : "textfield");
                field.addProperty("title", kv[0]);
                fields.add(field);
            }
            n.add("fields", fields);
            ns.add(n);
            if (i > 0) {
                JsonObject e = new JsonObject();
                e.addProperty("id", i);
                e.addProperty("source", String.valueOf(i));
                e.addProperty("target", String.valueOf(i + 1));
                es.add(e);
            }
        }
        wf.add("nodes", ns);
        wf.add("edges", es);
        return wf.toString();
    }

    /**
     * UI workflow JSON of the nodes (ids 1..n in order) joined by the given edges instead of a chain. An edge is
     * "from>to", optionally followed by ":targetAnchor" and ":sourceAnchor" (either may be empty).
     */
    public static String graph(String[][] nodes, String... edges) {
        JsonObject wf = JsonParser.parseString(chain(nodes)).getAsJsonObject();
        JsonArray es = new JsonArray();
        for (int i = 0; i < edges.length; i++) {
            String[] parts = edges[i].split(":", -1);
            String[] ends = parts[0].split(">");
            JsonObject e = new JsonObject();
            e.addProperty("id", i + 1);
            e.addProperty("source", ends[0]);
            e.addProperty("target", ends[1]);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                e.addProperty("targetAnchor", parts[1]);
            }
            if (parts.length > 2 && !parts[2].isEmpty()) {
                e.addProperty("sourceAnchor", parts[2]);
            }
            es.add(e);
        }
        wf.add("edges", es);
        return wf.toString();
    }

    /** The Workflow the runners build from UI JSON, with the workflow's own parameters applied. */
    public static Workflow workflow(String uiJson) throws Exception {
        String json = WorkflowSerializer.updateParametersInWorkflowJson(uiJson, new Properties());
        return WorkflowSerializer.toFireWorkflow(WorkflowUI.fromJSON(json));
    }

    /** Runs the UI workflow JSON and returns the frame of the last node that ran. */
    public static Dataset<Row> run(String uiJson, List<String> outputs) throws Exception {
        JobContext jc = jobContext(outputs);
        workflow(uiJson).execute(jc);
        return jc.latestDataframe;
    }
}
