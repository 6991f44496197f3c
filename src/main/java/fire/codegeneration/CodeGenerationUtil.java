package fire.codegeneration;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Helpers for PySpark code generation. The output frame of a node is held in the Python variable
 * df_<id>. A split node (isSplit() true) writes one frame per outgoing edge, df_<id>_<edgeId>.
 * The inputs of a node are the outputs of its parents, in incoming edge id order, so
 * getfirstinputdf(child) is always the name the parent wrote.
 */
public class CodeGenerationUtil {

    private static final String TAB = "    ";

    public static void addCode(StringBuffer sb, String code, int numTabs) {
        addCode(sb, code, numTabs, true);
    }

    /**
     * Appends code indented by numTabs levels of four spaces and ending with a newline. With
     * doFormat every line of a multi-line code is indented and trailing blanks are cut, so
     * "a = 1\nb = 2\n" gives two indented lines. Without it the code is appended as given after
     * the indentation of its first line.
     */
    public static void addCode(StringBuffer sb, String code, int numTabs, boolean doFormat) {
        String indent = TAB.repeat(Math.max(numTabs, 0));
        if (!doFormat) {
            sb.append(indent).append(code);
            if (!code.endsWith("\n")) {
                sb.append("\n");
            }
            return;
        }
        // split drops trailing empty strings, so a final "\n" adds no blank line; "" still gives one.
        for (String line : code.split("\n")) {
            line = line.stripTrailing();
            if (line.isEmpty()) {
                sb.append("\n");
            } else {
                sb.append(indent).append(line).append("\n");
            }
        }
    }

    public static String getoutputdf(Workflow wf, Node node) {
        return "df_" + node.id;
    }

    /**
     * Output variable of node for the edge to nextNode, used by nodes with one output per edge.
     */
    public static String getoutputdf(Workflow wf, Node node, Node nextNode) {
        return getoutputdf(wf, node) + "_" + wf.getEdgeId(node, nextNode);
    }

    /**
     * Variable holding the idx-th input (0 = first) of node, or None when there is no such input.
     */
    public static String getInputDf(Workflow wf, Node node, int idx) {
        Node parent = inputNode(wf, node, idx);
        if (parent == null) {
            return "None";
        }
        if (parent.isSplit()) {
            return getoutputdf(wf, parent, node);
        }
        return getoutputdf(wf, parent);
    }

    public static String getfirstinputdf(Workflow wf, Node node) {
        return getInputDf(wf, node, 0);
    }

    public static String getSecondinputdf(Workflow wf, Node node) {
        return getInputDf(wf, node, 1);
    }

    public static String getThirdinputdf(Workflow wf, Node node) {
        return getInputDf(wf, node, 2);
    }

    public static String getFourthinputdf(Workflow wf, Node node) {
        return getInputDf(wf, node, 3);
    }

    public static String getFifthinputdf(Workflow wf, Node node) {
        return getInputDf(wf, node, 4);
    }

    /**
     * Python identifier for the node, built from its name and id: "MinMax Scaler" with id 4
     * gives minmax_scaler_4.
     */
    public static String currentNodeName(Node node) {
        String base = node.name == null ? "" : node.name.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) {
            base = "node";
        } else if (Character.isDigit(base.charAt(0))) {
            base = "node_" + base;
        }
        return base + "_" + node.id;
    }

    /**
     * currentNodeName of the node on the first incoming edge, or None when there is none.
     */
    public static String previousNodeName(Workflow wf, Node node) {
        Node parent = inputNode(wf, node, 0);
        if (parent == null) {
            return "None";
        }
        return currentNodeName(parent);
    }

    /**
     * The items as comma separated Python strings without brackets, e.g. "a", "b". A null or
     * empty array gives "", so callers writing "[" + ... + "]" get [].
     */
    public static String generateCodeForArray(String[] a) {
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(a[i] == null ? "None" : pythonString(a[i]));
        }
        return sb.toString();
    }

    /**
     * A Python expression for the list of the values as floats, e.g.
     * [float(v) for v in ["5", "10"]]. The values are converted when the generated code runs.
     */
    public static String stringArrayToDoubleArray(String[] a) {
        return "[float(v) for v in [" + generateCodeForArray(a) + "]]";
    }

    private static Node inputNode(Workflow wf, Node node, int idx) {
        ArrayList<Node> parents = wf.getParentNodes(node);
        parents.sort(Comparator.comparingInt(p -> wf.getEdgeId(p, node)));
        if (idx < 0 || idx >= parents.size()) {
            return null;
        }
        return parents.get(idx);
    }

    /** A double-quoted Python string literal of s, with \\, ", newline and CR escaped. */
    public static String pythonString(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
