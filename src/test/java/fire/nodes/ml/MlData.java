package fire.nodes.ml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;

import java.util.List;

/**
 * The small labelled set the ML tests share (src/test/resources/ml/labelled.csv, 24 rows): label is 1
 * exactly when x1 > 6 and pred is label with rows 3 and 20 wrong; y = 2*x1 + 3*x2 + 1 and yhat = y + 0.5;
 * cat/text/items/user/ts give categorical, text, basket and time columns; color and z have blanks. Also builds workflows that are not a plain chain.
 */
public final class MlData {

    private MlData() {
    }

    /** A NodeDatasetCSV reading the labelled set. */
    public static String[] csv() {
        return new String[] {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/ml/labelled.csv", "separator=,", "header=true",
                "outputColNames=[\"id\",\"x1\",\"x2\",\"cat\",\"label\",\"pred\",\"y\",\"yhat\",\"text\",\"items\",\"user\",\"ts\",\"color\",\"z\"]",
                "outputColTypes=[\"INTEGER\",\"DOUBLE\",\"DOUBLE\",\"STRING\",\"INTEGER\",\"INTEGER\",\"DOUBLE\",\"DOUBLE\",\"STRING\",\"STRING\",\"STRING\",\"TIMESTAMP\",\"STRING\",\"DOUBLE\"]",
                "outputColFormats=[\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"yyyy-MM-dd HH:mm:ss\",\"\",\"\"]"};
    }

    /** An RFormula node giving features (x1, x2) and label_d, the given column as a double. */
    public static String[] features(String labelCol) {
        return new String[] {"fire.nodes.ml.NodeRFormula", "formula=" + labelCol + " ~ x1 + x2", "featuresCol=features",
                "labelCol=label_d"};
    }

    /** A node spec: class name, then "field=value" pairs. */
    public static String[] node(String nodeClass, String... fields) {
        String[] spec = new String[fields.length + 1];
        spec[0] = nodeClass;
        System.arraycopy(fields, 0, spec, 1, fields.length);
        return spec;
    }

    /** The cells of the last table output with this title, or null. */
    public static String[][] table(List<String> outputs, String title) {
        String[][] found = null;
        for (String s : outputs) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            if (o.has("cellValues") && o.has("title") && title.equals(o.get("title").getAsString())) {
                found = new Gson().fromJson(o.get("cellValues"), String[][].class);
            }
        }
        return found;
    }

    /** The value in the row named name (first cell) of the last table with this title. */
    public static double cell(List<String> outputs, String title, String name) {
        String[][] t = table(outputs, title);
        if (t == null) {
            throw new AssertionError("no table " + title + " in " + outputs);
        }
        for (String[] row : t) {
            if (name.equals(row[0])) {
                return Double.parseDouble(row[1]);
            }
        }
        throw new AssertionError("no row " + name + " in " + title);
    }

    /** The last output of the given type ("model", "modelevaluation", ...), or null. */
    public static JsonObject output(List<String> outputs, String type) {
        JsonObject found = null;
        for (String s : outputs) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            if (o.has("type") && type.equals(o.get("type").getAsString())) {
                found = o;
            }
        }
        return found;
    }

    /** The value named name in the array summary (contentArray of str1/str2 pairs). */
    public static String summary(JsonObject summary, String name) {
        for (com.google.gson.JsonElement e : summary.getAsJsonArray("contentArray")) {
            if (name.equals(e.getAsJsonObject().get("str1").getAsString())) {
                return e.getAsJsonObject().get("str2").getAsString();
            }
        }
        throw new AssertionError("no " + name + " in " + summary);
    }

    /** The given node of the workflow, after running it. */
    public static fire.workflowengine.Node runAndGet(String uiJson, List<String> outputs, int nodeId) throws Exception {
        fire.workflowengine.Workflow wf = TestWorkflows.workflow(uiJson);
        wf.execute(TestWorkflows.jobContext(outputs));
        return wf.getNode(nodeId);
    }

}
