package fire.workflowengine;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A graph of nodes joined by edges. Graph links live in Node.nextNodes; edges keep the ids and
 * anchors of each link. Parent and root lookups go by node identity, so nodes sharing an id still
 * form a correct graph.
 * When two edges join the same pair of nodes, the pair-based lookups (getEdge, getEdgeId,
 * getEdgeNumber) return the first of them.
 */
public class Workflow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(Workflow.class);

    public ArrayList<Node> nodes = new ArrayList<Node>();
    public ArrayList<Edge> edges = new ArrayList<Edge>();

    public String name = "Fire";
    public String uuid = "uuidFire";
    public String category = "-";

    /** Read by nodes without a null check when jobContext.debug is set. */
    public Map<Integer, DebugConfig> nodeDebugConfigs = new HashMap<Integer, DebugConfig>();

    /** Batch interval of DStream workflows; zero or less lets the caller use its default. */
    public int batchDurationInSeconds = 0;

    public Workflow() {
    }

    /** Appends the node unless this very object is already in the workflow. */
    public void addNode(Node node) {
        for (Node n : nodes) {
            if (n == node) {
                return;
            }
        }
        nodes.add(node);
    }

    public void addLink(Node from, Node to, int edgeNumber) {
        addLink(from, to, edgeNumber, null, null);
    }

    /**
     * Links from to to: both nodes are added if absent, to becomes the next node of from, and an
     * Edge with id and edgeNumber set to edgeNumber keeps the anchors as given.
     */
    public void addLink(Node from, Node to, int edgeNumber, String sourceAnchor, String targetAnchor) {
        addNode(from);
        addNode(to);
        from.addNextNode(edgeNumber, to);
        to.numIncomingEdges++;

        Edge edge = new Edge(from.id, to.id);
        edge.id = edgeNumber;
        edge.edgeNumber = edgeNumber;
        edge.sourceAnchor = sourceAnchor;
        edge.targetAnchor = targetAnchor;
        edges.add(edge);
    }

    /** First node with the given id, or null. */
    public Node getNode(int id) {
        for (Node n : nodes) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    /** First edge going from the id of from to the id of to, or null. */
    public Edge getEdge(Node from, Node to) {
        for (Edge edge : edges) {
            if (edge.from == from.id && edge.to == to.id) {
                return edge;
            }
        }
        return null;
    }

    public int getEdgeId(Node from, Node to) {
        return getEdge(from, to).id;
    }

    public int getEdgeNumber(Node from, Node to) {
        return getEdge(from, to).edgeNumber;
    }

    /**
     * Outgoing edges of from in the order of from.nextNodes, so index i is the edge to
     * nextNodes.get(i). A next node listed twice gets the second matching edge the second time.
     */
    public ArrayList<Edge> getEdges(Node from) {
        ArrayList<Edge> result = new ArrayList<Edge>();
        for (Node next : from.nextNodes) {
            for (Edge edge : edges) {
                if (edge.from == from.id && edge.to == next.id && !containsSame(result, edge)) {
                    result.add(edge);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean containsSame(ArrayList<Edge> list, Edge edge) {
        for (Edge e : list) {
            if (e == edge) {
                return true;
            }
        }
        return false;
    }

    /**
     * The direct parents of node, one entry per incoming edge, ordered by edge id.
     */
    public ArrayList<Node> getParentNodes(Node node) {
        ArrayList<Node> parents = new ArrayList<Node>();
        for (Node n : nodes) {
            for (Node next : n.nextNodes) {
                if (next == node) {
                    parents.add(n);
                }
            }
        }
        parents.sort(Comparator.comparingInt(p -> getEdgeId(p, node)));
        return parents;
    }

    /**
     * node and all its ancestors, each once. Parents come before their children, so node is last.
     */
    public ArrayList<Node> getAllNodesInWorkflowTillNode(Node node) {
        ArrayList<Node> result = new ArrayList<Node>();
        addAncestors(node, result, new IdentityHashMap<Node, Boolean>());
        return result;
    }

    private void addAncestors(Node node, ArrayList<Node> result, IdentityHashMap<Node, Boolean> visited) {
        if (visited.put(node, Boolean.TRUE) != null) {
            return;
        }
        for (Node parent : getParentNodes(node)) {
            addAncestors(parent, result, visited);
        }
        result.add(node);
    }

    /**
     * True when node has not run yet and every parent has, so a node with several inputs runs
     * only after the last of them.
     */
    public boolean canExecuteNode(Node node) {
        if (node.nodeExecuted) {
            return false;
        }
        for (Node parent : getParentNodes(node)) {
            if (!parent.nodeExecuted) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new list ordered by distance to the target node, nearest first; nodes that cannot reach it
     * come last. Equal distances keep their order.
     */
    public static ArrayList<Node> orderNodesBasedOnDistanceToNode(ArrayList<Node> nodes, int targetId) {
        IdentityHashMap<Node, Integer> distances = new IdentityHashMap<Node, Integer>();
        for (Node n : nodes) {
            int d = n.distanceToNode(targetId, 0);
            distances.put(n, d < 0 ? Integer.MAX_VALUE : d);
        }
        ArrayList<Node> result = new ArrayList<Node>(nodes);
        result.sort(Comparator.comparingInt(n -> distances.get(n)));
        return result;
    }

    /** Sets numIncomingEdges of every node from the links, which Java serialization drops. */
    private void countIncomingEdges() {
        for (Node n : nodes) {
            n.numIncomingEdges = 0;
        }
        for (Node n : nodes) {
            for (Node next : n.nextNodes) {
                next.numIncomingEdges++;
            }
        }
    }

    /** Nodes with no incoming edge, in workflow order. Call after countIncomingEdges. */
    private ArrayList<Node> rootNodes() {
        ArrayList<Node> roots = new ArrayList<Node>();
        for (Node n : nodes) {
            if (n.numIncomingEdges == 0) {
                roots.add(n);
            }
        }
        return roots;
    }

    /**
     * Runs the workflow: every root that can run is executed, and each node runs its next nodes.
     * Exceptions from nodes propagate to the caller.
     */
    public void execute(JobContext jobContext) throws Exception {
        jobContext.workflow = this;
        jobContext.stopExecution = false;

        countIncomingEdges();
        for (Node n : nodes) {
            n.nodeExecuted = false;
            n.dataFrame = null;
            n.dataFrame1 = null;
            n.dataFrames = new HashMap<String, ArrayList<EdgeDataFrameTuple>>();
            n.outputDataFrames = new ArrayList<>();
            n.inputSchemas = new HashMap<String, ArrayList<EdgeFireSchemaTuple>>();
            n.models = new ArrayList<>();
            n.mlmodel = null;
            n.mojoModel = null;
            n.binaryModel = null;
            n.nodeVariables = new HashMap<String, Object>();
        }

        ArrayList<Node> roots = rootNodes();
        for (Node root : roots) {
            if (root.isTraversalCircular(0)) {
                throw new Exception("Workflow contains a cycle, or a path of more than 500 nodes, starting at node "
                        + root.id + " " + root.name);
            }
        }
        if (jobContext.executeTillNodeId >= 0) {
            roots = orderNodesBasedOnDistanceToNode(roots, jobContext.executeTillNodeId);
        }

        logger.info("Executing workflow " + name + " with " + nodes.size() + " nodes and " + roots.size() + " root nodes");
        for (Node root : roots) {
            if (jobContext.stopExecution) {
                return;
            }
            if (canExecuteNode(root)) {
                root.printExecutingNodeAndInputSchema(jobContext, root);
                root.nodeExecuted = true;
                root.executeTop(jobContext);
            }
        }
        if (!jobContext.stopExecution) {
            jobContext.workflowctx().outSuccess(null, "Workflow executed successfully");
        }
    }

    /**
     * Input schemas of node nodeId, found by walking the schemas from the roots. Returns null when
     * the walk cannot reach the node.
     */
    public ArrayList<FireSchema> getInputSchema(Workflow wf, int nodeId) {
        countIncomingEdges();
        for (Node n : nodes) {
            n.inputSchemas = new HashMap<String, ArrayList<EdgeFireSchemaTuple>>();
        }
        for (Node root : rootNodes()) {
            ArrayList<FireSchema> result = root.getInputSchema(wf, nodeId, null, -1);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The input schemas already collected on node nodeId by generatePysparkCode, ordered like
     * Node.getInputSchema: the "model" anchor last, and "multiinput" schemas by edge id.
     */
    public ArrayList<FireSchema> getInputSchemaForPysparkCode(Workflow wf, int nodeId) {
        Node node = wf.getNode(nodeId);
        ArrayList<String> anchors = new ArrayList<String>(node.inputSchemas.keySet());
        anchors.sort((a, b) -> Boolean.compare(isModelAnchor(a), isModelAnchor(b)));
        ArrayList<FireSchema> result = new ArrayList<FireSchema>();
        for (String anchor : anchors) {
            ArrayList<EdgeFireSchemaTuple> tuples = node.inputSchemas.get(anchor);
            if (anchor != null && anchor.equalsIgnoreCase("multiinput")) {
                tuples.sort(Comparator.comparingInt(t -> t.edge));
            }
            for (EdgeFireSchemaTuple tuple : tuples) {
                result.add(tuple.fireSchema);
            }
        }
        return result;
    }

    private static boolean isModelAnchor(String anchor) {
        return anchor != null && anchor.equalsIgnoreCase("model");
    }

    /** Parameters of the nodes from the roots down to node nodeId. */
    public FireParameters getParametersOfNode(Workflow wf, int nodeId) {
        for (Node n : nodes) {
            n.nodeParametersExecuted = false;
        }
        FireParameters fireParameters = new FireParameters();
        countIncomingEdges();
        for (Node root : rootNodes()) {
            root.getParametersOfNodeParent(wf, nodeId, fireParameters, false);
        }
        return fireParameters;
    }

    /**
     * PySpark code of the whole workflow. The input schemas of all nodes are collected first, as
     * some nodes read them while generating.
     */
    public StringBuffer generatePysparkCode() throws Exception {
        // No node has this id, so the schema walk visits every edge.
        getInputSchema(this, Integer.MIN_VALUE);
        for (Node n : nodes) {
            n.nodeExecuted = false;
        }
        StringBuffer sb = new StringBuffer();
        for (Node root : rootNodes()) {
            root.generatePysparkCodeParent(sb, this, 0);
        }
        return sb;
    }

    /** True when any node is a DStream node (package fire.nodes.streaming). */
    public boolean isStreamingWorkflow() {
        for (Node n : nodes) {
            if (n.getClass().getName().startsWith("fire.nodes.streaming.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any node, or one of its superclasses, has "StructuredStreaming" in its name.
     * Some structured streaming sinks extend Node directly.
     */
    public boolean isStructuredStreamingWorkflow() {
        for (Node n : nodes) {
            for (Class<?> c = n.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getSimpleName().contains("StructuredStreaming")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isH2OWorkflow() {
        for (Node n : nodes) {
            if (n.isH2O()) {
                return true;
            }
        }
        return false;
    }

    /** True when a node is a Databricks node or a dataset reads a databricks: or dbfs: path. */
    public boolean isDatabricksWorkflow() {
        for (Node n : nodes) {
            if (n.getClass().getName().startsWith("fire.nodes.databricks.")) {
                return true;
            }
        }
        for (NodeDataset n : datasetNodes()) {
            String path = n.path == null ? "" : n.path.trim().toLowerCase();
            if (path.startsWith("databricks:") || path.startsWith("dbfs:")) {
                return true;
            }
        }
        return false;
    }

    public int getBatchDurationInSeconds() {
        return batchDurationInSeconds;
    }

    /** The dataset nodes themselves, so changes to their paths apply to the workflow. */
    public ArrayList<NodeDataset> datasetNodes() {
        ArrayList<NodeDataset> result = new ArrayList<NodeDataset>();
        for (Node n : nodes) {
            if (n instanceof NodeDataset) {
                result.add((NodeDataset) n);
            }
        }
        return result;
    }

    public String tojson() throws Exception {
        return Serializer.workflowtojson(this);
    }
}
