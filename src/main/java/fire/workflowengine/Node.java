/*
 * Base class for one node in a workflow graph. Nodes are walked depth-first through nextNodes.
 * Each node gets its input dataframes keyed by anchor and edge, runs, then hands its output
 * dataframes, models and variables to its next nodes and runs them. executeTop wraps every run
 * with status events, and in the editor's locally synchronous mode it can replay cached edge
 * dataframes. The same graph walk is reused for schema propagation, parameter collection and
 * PySpark code generation. Run state lives in transient fields that the clear methods reset
 * between runs.
 */
package fire.workflowengine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import fire.cachedataset.CachedDataframeLookup;
import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.context.JobStreamingContextImpl;
import fire.mlmodels.FireMLModel;
import fire.nodes.ml.NodePredictor;
import fire.nodes.util.NodePrintFirstNRows;
import fire.output.OutputCount;
import fire.output.OutputDataPreview;
import fire.output.OutputNodeStatus;
import fire.output.OutputTable;
import fire.util.NodeStorageCredentialUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.ml.Model;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because the class is Serializable, Java deserialization does not run its field initializers. The
 * transient maps and lists below therefore come back null, and the ints and booleans zero or
 * false, not with the values set here.
 */
public abstract class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matched against jobContext.executeTillNodeId, against debug config keys and against the
     * target id of schema and parameter walks, so it must be unique within a workflow.
     */
    public int id;
    public String name;
    /**
     * Handed to the editor preview in executeNextNodes to choose whether column types are shown.
     */
    public boolean displayDataType = true;
    /**
     * Read by getSparkStorageLevel; the value "DEFAULT", null or blank means output dataframes are
     * not persisted.
     */
    public String storageLevel = "DEFAULT";
    /**
     * These storage credential fields are marked write-only for Jackson: they are read from
     * incoming JSON but left out when a node is written back out. executeTopInternal applies them
     * through NodeStorageCredentialUtil before every run.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsAuthenticationType = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsAccessKeyId = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsSecretKey = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsRoleArn = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsRegion = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAwsEndPointUrl = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureAccessType = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureStorageAccount = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureFileSystem = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureClientId = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureClientSecret = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureTenantId = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageAzureEndPointUrl = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageGcpProjectId = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageGcpJsonKeyFileContent = "";
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String storageGcpBucket = "";


    /**
     * Kept out of JSON. Its order is the edge index used by getNode, by the idx overloads and by
     * getOutputSchemaForEdgeIdx.
     */
    @JsonIgnore()
    public ArrayList<Node> nextNodes = new ArrayList<Node>();

    /**
     * Primary input: the lowest-edge-id dataframe when inputs arrived on a single anchor.
     * addDataFrame keeps it current.
     */
    public transient Dataset<Row> dataFrame = null;
    /**
     * Set to the most recently added dataframe once inputs span more than one anchor. It is
     * cleared to null while only one anchor is filled.
     */
    public transient Dataset<Row> dataFrame1 = null;

    /**
     * Input dataframes grouped by target anchor name. Each list is kept sorted by edge id, and
     * each edge holds at most one entry.
     */
    public transient HashMap<String,ArrayList<EdgeDataFrameTuple>> dataFrames = new HashMap<String,ArrayList<EdgeDataFrameTuple>>();
    /**
     * Rebuilt by every pass method. It holds what persistOutputDataframes persists for this node.
     */
    public transient ArrayList<Dataset<Row>> outputDataFrames = new ArrayList<Dataset<Row>>();

    /**
     * getInputSchema returns null until this many schemas have been collected across all anchors.
     */
    public transient int numIncomingEdges = 0;
    public transient boolean nodeExecuted = false;
    /**
     * Schemas gathered during a schema walk, keyed by target anchor. Entries build up across calls
     * until the clear methods replace the map.
     */
    public transient HashMap<String,ArrayList<EdgeFireSchemaTuple>> inputSchemas = new HashMap<String,ArrayList<EdgeFireSchemaTuple>>();

    /**
     * Every model handed to this node, in arrival order. The three fields below point only at the
     * latest model of each kind.
     */
    public transient ArrayList<FireMLModel> models = new ArrayList<FireMLModel>();
    public transient FireMLModel mlmodel;
    public transient FireMLModel mojoModel;
    public transient FireMLModel binaryModel;

    /**
     * Values pushed down by upstream nodes; a later value for the same name replaces the earlier
     * one.
     */
    public transient HashMap<String, Object> nodeVariables = new HashMap<String, Object>();

    private static final Logger logger = LoggerFactory.getLogger(Node.class);

    /**
     * Not transient, unlike the other run flags. canExecuteParameters reads it on parent nodes to
     * decide whether a child is ready for the parameter walk.
     */
    public Boolean nodeParametersExecuted = false;

    public transient List<Anchor> inputAnchors;
    public transient List<Anchor> outputAnchors;

    /**
     * Returning false makes executeNextNodes warn and stop in the editor's locally synchronous
     * mode when it reaches this node.
     */
    public boolean canRunSynchronous() {
        return true;
    }

    public boolean isH2O() {
        return false;
    }
    public boolean isSplit() {
        return false;
    }

    /**
     * Casts the stored model object to a Spark ML Model. The cast fails if a model of another kind
     * was stored in mlmodel.
     */
    public Model getMLModel(){
        if (mlmodel == null) {
            return null;
        } else {
            return (Model) mlmodel.model;
        }
    }

    /**
     * Null when no Spark ML model has been received.
     */
    public String getMLModelUUID(){
        if (mlmodel == null) {
            return null;
        } else {
            return mlmodel.uuid;
        }
    }

    /**
     * Every model is recorded in models, but only a SPARK_ML model also replaces mlmodel; models
     * of other types are kept in the list alone.
     */
    public void addFireMLModel(FireMLModel fireMLModel) {
        models.add(fireMLModel);
        // type 0: Spark ML model
        if (fireMLModel.type == FireMLModel.SPARK_ML) {
            mlmodel = fireMLModel;
        }
    }

    /**
     * The string argument does not affect anything; the type alone decides the slot. H2O goes to
     * mojoModel and H2O_BINARY to binaryModel, while any other type is only added to models.
     */
    public void addFireMLModel(FireMLModel fireMLModel, String mojo) {
        models.add(fireMLModel);
        // type 1: H2O mojo model, type 3: H2O binary model
        if (fireMLModel.type == FireMLModel.H2O) {
            mojoModel = fireMLModel;
        }
        if(fireMLModel.type == FireMLModel.H2O_BINARY){
            binaryModel = fireMLModel;
        }
    }

    /**
     * Also registers the new model on this node through the one-argument addFireMLModel, so the
     * producing node lists it too.
     */
    public FireMLModel createFireMLModel(int modelType, Object model) {
        FireMLModel fireMLModel = new FireMLModel(modelType,model);
        addFireMLModel(fireMLModel);
        return fireMLModel;
    }

    // for models passing from SageMaker
    public void passSageMakerModelToNextNodes(JobContext jobContext,Object model) {
    }

    // for models passing from H2O
    public FireMLModel passH2OMojoModelToNextNodes(JobContext jobContext,Object model) {
        // The mojo model is kept in this node's models list and handed to each direct next node
        // through the two-argument add, which fills their mojoModel.
        FireMLModel fireMLModel = createFireMLModel(FireMLModel.H2O, model);
        for(Node nextNode : nextNodes) {
            nextNode.addFireMLModel(fireMLModel, "mojo");
        }
        return fireMLModel;
    }

    /**
     * Both models are registered on this node. Each next node then receives the mojo model in
     * mojoModel and the binary model in binaryModel. Only the mojo wrapper is returned.
     */
    public FireMLModel passH2OMojoModelToNextNodes(JobContext jobContext,Object model, Object binaryModel) {
        FireMLModel fireMLModel = createFireMLModel(FireMLModel.H2O, model);
        FireMLModel fireMLModelBinary = createFireMLModel(FireMLModel.H2O_BINARY, binaryModel);
        for(Node nextNode : nextNodes) {
            nextNode.addFireMLModel(fireMLModel, "mojo");
            nextNode.addFireMLModel(fireMLModelBinary,"binary_mojo");
        }
        return fireMLModel;
    }

    /**
     * Each direct next node gets the model as its mlmodel. Nodes further down get it only if those
     * nodes pass it on themselves.
     */
    public FireMLModel passSparkMLModelToNextNodes(JobContext jobContext,Object model) {
        FireMLModel fireMLModel = createFireMLModel(FireMLModel.SPARK_ML, model);
        for(Node nextNode : nextNodes) {
            nextNode.addFireMLModel(fireMLModel);
        }
        return fireMLModel;
    }

    /**
     * Hands over an existing wrapper without creating one. Through the one-argument add, only
     * SPARK_ML models fill the next nodes' mlmodel.
     */
    public FireMLModel passModelToNextNodes(JobContext jobContext,FireMLModel fireMLModel) {
        for(Node nextNode : nextNodes) {
            nextNode.addFireMLModel(fireMLModel);
        }
        return fireMLModel;
    }

    /**
     * Default returns a new empty list on every call.
     */
    public ArrayList<String> getValue1d(String valueOf) {
        return new ArrayList<String>();
    }

    /**
     * Public entry point for running a node. It is final so that every node run gets the same
     * status reporting around executeTopInternal.
     */
    public final void  executeTop(JobContext jobContext) throws Exception {
        WorkflowContext workflowContext = null;
        // If the workflow context cannot be obtained, that is treated the same as having none: the
        // node runs without status events.
        try {
            workflowContext = jobContext.workflowctx();
        } catch (Throwable e) {
            workflowContext = null;
        }
        if (workflowContext == null) {
            executeTopInternal(jobContext);
            return;
        }
        // Start time, used for durationMillis on both the completed and the failed event.
        long startedAt = System.currentTimeMillis();
        // Records this node as the one executing on this context until the finally block clears
        // it, even when the run throws.
        ExecutingNode.set(workflowContext, id, name);
        try {
            workflowContext.outNodeStatus(new OutputNodeStatus(id, name, "started"));
            executeTopInternal(jobContext);
            OutputNodeStatus done = new OutputNodeStatus(id, name, "completed");
            done.durationMillis = System.currentTimeMillis() - startedAt;
            workflowContext.outNodeStatus(done);
        } catch (Exception e) {
            OutputNodeStatus failed = new OutputNodeStatus(id, name, "failed");
            failed.durationMillis = System.currentTimeMillis() - startedAt;
            // The message falls back to toString when getMessage is null, so the event always has
            // text such as the exception class name.
            failed.message = e.getMessage() == null ? e.toString() : e.getMessage();
            // A failure while reporting the failure is swallowed, so the original exception is the
            // one rethrown.
            try {
                workflowContext.outNodeStatus(failed);
            } catch (Throwable ignored) {}
            throw e;
        } finally {
            ExecutingNode.clear();
        }
    }

    private void executeTopInternal(JobContext jobContext) throws Exception {

        // Credentials are applied before either branch, so both the cached replay and a real run
        // see them.
        NodeStorageCredentialUtil.applyNodeStorageCredentials(jobContext, this);

        // Cache replay is only tried in the editor's locally synchronous mode; every other mode
        // always runs execute.
        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {

            int idx = 0;
            ArrayList<Dataset<Row>> arr = new ArrayList<Dataset<Row>>();
            Boolean allCachedDataframesFound = true;
            // Looks up a cached dataframe for each outgoing edge in nextNodes order. The first
            // miss stops the search, because one miss is enough to force a real run.
            for(Node nextNode : nextNodes) {
                int edgeId = jobContext.workflow.getEdgeId(this, nextNode);
                CachedDataframeLookup cachedDataframeLookup = CachedDataframeLookup.getInstance();
                Dataset<Row> df = cachedDataframeLookup.getDataframe(jobContext, jobContext.userName, jobContext.workflow, id, edgeId);
                if(df == null) {
                    logger.info("===============DID NOT FIND CACHED DATAFRAME=======" + name + " edge : " + edgeId);
                    allCachedDataframesFound = false;
                    break;
                }
                logger.info("===============USING CACHED DATAFRAME=======" + name + " edge : " + edgeId);
                arr.add(df);
                idx++;
            }

            // With no next nodes the loop finds nothing to miss, so this forces a real run;
            // otherwise a leaf node would count as fully cached and never execute.
            if(nextNodes.size() == 0){
                logger.info("THIS NODE HAS NO NEXT NODES. SO WILL NOT USE CACHED DATAFRAMES");
                allCachedDataframesFound = false;
            }

            // Replay: each cached dataframe goes to the next node at the same index, then all next
            // nodes run with the first cached dataframe as the output. For example, with edges to
            // nodes A and B both cached, A gets the first and B the second.
            if(allCachedDataframesFound){
                logger.info("===============ALL OUTPUT DATAFRAMES OF THIS NODE ARE CACHED===============" + name);
                idx = 0;
                for(Dataset<Row> df : arr){
                    Node nextNode = nextNodes.get(idx);
                    passDataFrameToNextNode(jobContext, df, nextNode);
                    idx++;
                }
                if(arr.size()>0) {
                    executeNextNodes(jobContext, arr.get(0));
                }

                return;
            }else{
                logger.info("===============NOT ALL OUTPUT DATAFRAMES OF HIS NODE ARE CACHED. SO EXECUTING IT.===============");
                // execute in turn is expected to pass its output on and run the next nodes; the
                // default implementation does so.
                execute(jobContext);
                return;
            }
        }else{
            execute(jobContext);
            return;
        }
    }

    /**
     * Depth-first search that returns the depth of the first path found, not the shortest one.
     * With 1→2→5 listed before 1→5, distanceToNode(5, 0) on node 1 returns 2. It returns
     * curDistance when called on the target itself, and -1 when the target cannot be reached.
     */
    public int distanceToNode(int distanceToNodeId, int curDistance){
        if(this.id == distanceToNodeId){
            return curDistance;
        }

        for(Node temp : nextNodes){
            int distance = temp.distanceToNode(distanceToNodeId, curDistance+1);
            if(distance >=0){
                return distance;
            }
        }

        return -1;
    }

    /**
     * Resets run state on every descendant but not on this node. A descendant reachable by several
     * paths is reset once per path.
     */
    public void clearExecutedOfNextNodes(JobContext jobContext) throws Exception {
        for(Node node : nextNodes) {
            node.nodeExecuted = false;
            node.dataFrame = null;
            node.dataFrame1 = null;
            node.dataFrames = new  HashMap<String,ArrayList<EdgeDataFrameTuple>>();
            node.inputSchemas = new  HashMap<String,ArrayList<EdgeFireSchemaTuple>>();
            // Node variables are cleared here as well; the loop variant below keeps them.
            node.nodeVariables = new HashMap<>();
            node.clearExecutedOfNextNodes(jobContext);
        }
    }

    /**
     * Same reset as clearExecutedOfNextNodes except that nodeVariables are left in place, so
     * values pushed into the loop body survive between iterations.
     */
    public void clearExecutedOfNextNodesForLoop(JobContext jobContext) throws Exception {
        for(Node node : nextNodes) {
            node.nodeExecuted = false;
            node.dataFrame = null;
            node.dataFrame1 = null;
            node.dataFrames = new  HashMap<String,ArrayList<EdgeDataFrameTuple>>();
            node.inputSchemas = new  HashMap<String,ArrayList<EdgeFireSchemaTuple>>();
            node.clearExecutedOfNextNodesForLoop(jobContext);
        }
    }

    /**
     * Called on each next node when a node generated value is set.
     * Override this function in the nodes that need it.
     */
    public void processNodeGeneratedValue(JobContext jobContext, String key, String value) {
        return;
    }

    /**
     * A null key is ignored. Otherwise the value is stored globally in nodeGeneratedParameters and
     * announced only to direct next nodes, not to deeper descendants.
     */
    public final void setNodeGeneratedValue(JobContext jobContext, String key, String value) {
        if (key == null) {
            return;
        }
        jobContext.nodeGeneratedParameters.put(key, value);
        for (Node node: nextNodes) {
            node.processNodeGeneratedValue(jobContext, key, value);
        }
    }

    /**
     * Reaches only direct next nodes; use passVariablesToAllNextNodes for the whole subtree.
     */
    public void passVariableToNextNodes(JobContext jobContext,String name, Object value) {
        for(Node nextNode : nextNodes) {
            nextNode.addNodeVariable(name,value);
        }
    }

    /**
     * Recurses through every descendant. A node reachable by two paths receives the value twice,
     * and since the map put overwrites, it ends with a single entry.
     */
    public void passVariablesToAllNextNodes(JobContext jobContext,String name, Object value) {
        for(Node nextNode : nextNodes) {
            nextNode.addNodeVariable(name,value);
            nextNode.passVariablesToAllNextNodes(jobContext,name, value);
        }
    }

    /**
     * Anchor-less variant: the anchor is recovered from an earlier tuple for the same edge. On the
     * first arrival no tuple exists, so the dataframe is filed under the null key, which HashMap
     * allows.
     */
    public void addDataFrame(JobContext jobContext,int fromNodeId,int edgeId, Dataset<Row> df) throws Exception {
        // While a target node is set, each edge's dataframe is also cached. executeTopInternal
        // reads that cache back to replay edges on later editor runs.
        if (jobContext.executeTillNodeId >= 0) {
            CachedDataframeLookup cachedDataframeLookup = CachedDataframeLookup.getInstance();
            cachedDataframeLookup.putDataframe(jobContext.userName, jobContext.workflow, df, fromNodeId, edgeId);
        }
        // Searches every anchor list from the end, removes the old tuple for this edge and
        // remembers its anchor, so a re-sent edge replaces its entry instead of adding a
        // duplicate.
        String anchorName = null;
        for(ArrayList<EdgeDataFrameTuple> list : dataFrames.values()) {
            for(int i=list.size()-1;i>=0;i--){
                EdgeDataFrameTuple temp = list.get(i);
                if(temp.edge == edgeId) {
                    anchorName = temp.anchor;
                    list.remove(i);
                    break;
                }
            }
        }
        // The list stays sorted by edge id, so index 0 is always the input from the lowest edge
        // id.
        if(dataFrames.containsKey(anchorName)){
            ArrayList<EdgeDataFrameTuple> currentEdgeDataFrameTuple = dataFrames.get(anchorName);
            currentEdgeDataFrameTuple.add(new EdgeDataFrameTuple(edgeId,df,anchorName,""));
            currentEdgeDataFrameTuple.sort(Comparator.comparingInt(t -> t.edge));
            dataFrames.put(anchorName, currentEdgeDataFrameTuple);
        }else{
            ArrayList<EdgeDataFrameTuple> temp = new ArrayList<EdgeDataFrameTuple>();
            temp.add(new EdgeDataFrameTuple(edgeId,df,anchorName,""));
            dataFrames.put(anchorName,temp);
        }
        // For a single anchor, dataFrame is the lowest-edge-id input, not the latest one. Lists
        // for edges 7 and 3 make dataFrame the edge-3 dataframe. With two or more anchors,
        // dataFrame keeps its earlier value and dataFrame1 becomes df.
        if(dataFrames.size() == 1) {
            this.dataFrame = dataFrames.get(anchorName).get(0).dataFrame;
            this.dataFrame1 = null;
        } else {
            this.dataFrame1 = df;
        }
    }

    /**
     * Edge-aware variant that every pass method uses; the anchor comes from edge.targetAnchor
     * rather than from earlier tuples.
     */
    public void addDataFrame(JobContext jobContext,int fromNodeId,int edgeId, Dataset<Row> df, Edge edge) throws Exception {
        if (jobContext.executeTillNodeId >= 0) {
            CachedDataframeLookup cachedDataframeLookup = CachedDataframeLookup.getInstance();
            cachedDataframeLookup.putDataframe(jobContext.userName, jobContext.workflow, df, fromNodeId, edgeId);
        }
        String inputAnchorName = edge.targetAnchor;
        // computeIfAbsent guarantees a list for the anchor before the search, so a first arrival
        // on a new anchor still goes through the containsKey branch below.
        ArrayList<EdgeDataFrameTuple> list = dataFrames.computeIfAbsent(inputAnchorName, k -> new ArrayList<>());
        // Only this anchor's list is searched for a previous tuple of the same edge, which is
        // removed so that sending again replaces it.
        for(int i=list.size()-1;i>=0;i--){
            EdgeDataFrameTuple temp = list.get(i);
            if(temp.edge == edgeId) {
                list.remove(i);
                break;
            }
        }
        if(dataFrames.containsKey(inputAnchorName)){
            ArrayList<EdgeDataFrameTuple> currentEdgeDataFrameTuple = dataFrames.get(inputAnchorName);
            currentEdgeDataFrameTuple.add(new EdgeDataFrameTuple(edgeId,df,inputAnchorName,""));
            currentEdgeDataFrameTuple.sort(Comparator.comparingInt(t -> t.edge));
            dataFrames.put(inputAnchorName, currentEdgeDataFrameTuple);
        }else{
            ArrayList<EdgeDataFrameTuple> temp = new ArrayList<EdgeDataFrameTuple>();
            temp.add(new EdgeDataFrameTuple(edgeId,df,inputAnchorName,""));
            dataFrames.put(inputAnchorName,temp);
        }
        // Same rule as the other overload: one anchor means dataFrame is the lowest-edge-id entry
        // and dataFrame1 is null; more anchors means dataFrame1 is the newest dataframe.
        if(dataFrames.size() == 1) {
            this.dataFrame = dataFrames.get(inputAnchorName).get(0).dataFrame;
            this.dataFrame1 = null;
        } else {
            this.dataFrame1 = df;
        }
    }

    public Node() {

    }


    /**
     * Bounds-checked on the upper side only. With two next nodes, idx 1 returns the second node
     * and idx 2 returns null. A negative idx reaches ArrayList.get and throws.
     */
    public Node getNode(int idx) {
        if(nextNodes.size()>= idx + 1) {
            return nextNodes.get(idx);
        } else {
            return null;
        }
    }

    /**
     * The edge argument has no effect. The call order sets the position in nextNodes, which
     * getNode and the idx overloads use.
     */
    public void addNextNode(int edge,Node node) {
        nextNodes.add(node);
    }
    public Node(int i,String nm) {
        id = i;
        name = nm;
    }

    /**
     * The Integer is rebound on each call, so numNodesVisited holds the depth along the current
     * path, not a total count. Any path longer than 500 nodes, as a cycle would give, returns
     * true. A plain chain of 501 nodes also returns true, at its last node.
     */
    public boolean isTraversalCircular(Integer numNodesVisited){
        numNodesVisited++;
        if(numNodesVisited>500) {
            return true;
        }
        for(Node nextNode : nextNodes) {
            boolean result  = nextNode.isTraversalCircular(numNodesVisited);
            if(result) {
                return result;
            }
        }
        return false;
    }

    /**
     * Expects a "multiInput" entry to exist; the key is matched exactly, unlike the
     * case-insensitive checks in getInputSchema.
     */
    public void sortInputSchemasByEdgeId(){
        ArrayList<EdgeFireSchemaTuple> tempSchema = inputSchemas.get("multiInput");
        Collections.sort(tempSchema, new EdgeFireSchemaTupleComparator());
        inputSchemas.put("multiInput",tempSchema);
    }

    /**
     * Used when schemas came in on several anchors. Lists are appended anchor by anchor, and the
     * "model" anchor goes last.
     */
    private ArrayList<FireSchema> collectOrderedInputSchemas() {
        ArrayList<FireSchema> result = new ArrayList<FireSchema>();
        ArrayList<String> keys = new ArrayList<String>(inputSchemas.keySet());
        // false sorts before true and the sort is stable, so non-model anchors keep the map's
        // iteration order and "model" (any case) ends the list. Keys {model, input} give the input
        // schemas first, then the model schema.
        keys.sort((a, b) -> Boolean.compare(isModelAnchor(a), isModelAnchor(b)));
        for(String key : keys) {
            logger.info("Input Anchor Name: " + key);
            ArrayList<EdgeFireSchemaTuple> inputSchemaOfAnchor = inputSchemas.get(key);
            if (inputSchemaOfAnchor == null) {
                continue;
            }
            // A multiinput anchor is ordered by edge id, so schema positions match edge order
            // whichever parent reported first.
            if (key != null && key.toLowerCase().equals("multiinput")) {
                inputSchemaOfAnchor.sort(Comparator.comparingInt(t -> t.edge));
            }
            for(int i=0;i<inputSchemaOfAnchor.size();i++) {
                result.add(inputSchemaOfAnchor.get(i).fireSchema);
            }
        }
        return result;
    }

    /**
     * A null key, as the anchor-less addDataFrame can produce, is treated as a non-model anchor.
     */
    private static boolean isModelAnchor(String key) {
        return key != null && key.equalsIgnoreCase("model");
    }

    /**
     *
     * @param wf is the workflow the node belongs to
     * @return returns true if the node can do something at present.
     */
    public boolean canGeneratePysparkCode(Workflow wf) {
        return wf.canExecuteNode(this);
    }

    public int generatePysparkCodeTabsIncrement() {
        return 0;
    }

    /**
     * this method is final, need not be overridden.
     *
     */
    public final void generatePysparkCodeParent(StringBuffer  sb, Workflow wf, int numTabs) throws Exception {
        // Nodes that are not ready yet return here. They are expected to generate when reached
        // again from another parent, once they are ready.
        boolean result = canGeneratePysparkCode(wf);
        if (!result) {
            return;
        }
        // The flag is set before this node's code is written, so canGeneratePysparkCode can tell
        // it has already been generated.
        nodeExecuted = true;
        // Every node except sticky notes gets a "#name" heading line; the check is
        // case-insensitive on the node's name.
        if (!name.toLowerCase().contains("sticky")) {
            String str = "#" + name;
            CodeGenerationUtil.addCode(sb, str, numTabs, false);
        }
        generatePysparkCode(sb, wf, numTabs);
        // the code of the next nodes is indented by this node's tab increment
        int nodeIncrementNumTabs = generatePysparkCodeTabsIncrement();
        int nTabs = numTabs + nodeIncrementNumTabs;
        // Children all start at the same indentation. With numTabs 1 and an increment of 1, every
        // next node is written at 2 tabs.
        for(Node nextNode : nextNodes) {
            nextNode.generatePysparkCodeParent(sb, wf, nTabs);
        }
    }

    /**
     * Default code generation: emits a not implemented note and passes
     * the first input dataframe through to the output.
     */
    public void generatePysparkCode(StringBuffer  sb, Workflow wf, int numTabs) throws Exception {
        // Sticky notes produce no code. The match is on the fully qualified class name, so a
        // subclass with another name gets the default output.
        if (this.getClass().getName().equals("fire.nodes.doc.NodeStickyNote")) {
            return;
        }
        CodeGenerationUtil.addCode(sb, "#" + this.getClass().getName() + " not yet implemented!.", numTabs);
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

        // Pass-through assignment so that later nodes can still refer to this node's output name.
        CodeGenerationUtil.addCode(sb, outputDF + "=" + inputDF, numTabs);
    }

    /**
     * Depth-first walk that lets each node add its parameters to fireParameters until the node
     * with nodeId has added its own.
     */
    public final void getParametersOfNodeParent(Workflow workflow, int nodeId, FireParameters fireParameters,
                                                Boolean nodeIdFound){
        logger.info("============================");
        logger.info("Node::getParametersOfNodeParent() :: "+id+" :: "+name+" :: ");
        logger.info("============================");
        // Lets a caller stop the walk by passing true.
        if(nodeIdFound){
            return;
        }
        // Marked before children are visited, so canExecuteParameters on each child sees this
        // parent as done.
        nodeParametersExecuted = true;

        addParametersOfNode(workflow,nodeId, fireParameters);

        // The target adds its own parameters first and then returns, so its descendants are not
        // visited from it.
        if(nodeId == this.id) {
            nodeIdFound = true;
            return;
        }

        int edgeidx = 0;
        for(Node nextNode : nextNodes) {
            // A child with another parent that has not been walked yet is skipped here; it is
            // reached later through that parent.
            if(!nextNode.canExecuteParameters(workflow)){
                continue;
            }
            nextNode.getParametersOfNodeParent(workflow, nodeId, fireParameters,nodeIdFound);

        }
    }


    /**
     * True only when every parent returned by the workflow has nodeParametersExecuted set. For a
     * join with parents 3 and 4, walking 3 first skips the join, and walking 4 then visits it.
     */
    private final Boolean canExecuteParameters(Workflow workflow){
        ArrayList<Node> parentNodes =  workflow.getParentNodes(this);
        for (int i=0;i<parentNodes.size();i++) {
            Node n = parentNodes.get(i);
            if (n.nodeParametersExecuted == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Default adds nothing and returns the same object.
     */
    public FireParameters addParametersOfNode(Workflow workflow, int nodeId, FireParameters fireParameters){
        return  fireParameters;
    }

    /**
     * Propagates schemas from the walk's start down to the node with nodeId and returns that
     * node's input schemas. The result is null while the target cannot yet be reached with all its
     * inputs.
     */
    public final ArrayList<FireSchema> getInputSchema(Workflow workflow, int nodeId, FireSchema inputSchemaOfThisNode, int fromNodeId){

        logger.info("============================");
        logger.info("Node::getInputSchema() :: "+id+" :: "+name+" :: "+(inputSchemaOfThisNode == null ? "null" : inputSchemaOfThisNode.toJSON()));
        // A null incoming schema records nothing, and the call goes straight to the counting step
        // below.
        if(inputSchemaOfThisNode != null) {
            // When a parent is known, its schema is filed under the edge's target anchor,
            // defaulting to "input", together with that edge's id.
            if(fromNodeId >=0) {
                Node fromNode = workflow.getNode(fromNodeId);
                int edgeId = workflow.getEdgeId(fromNode, this);
                String inputAnchor = workflow.getEdge(fromNode, this).targetAnchor;
                if(inputAnchor == null){
                    inputAnchor = "input";
                }
                EdgeFireSchemaTuple edgeFireSchemaTuple = new EdgeFireSchemaTuple(edgeId,inputSchemaOfThisNode);
                ArrayList<EdgeFireSchemaTuple> schemas = inputSchemas.getOrDefault(inputAnchor,new ArrayList<EdgeFireSchemaTuple>());
                schemas.add(edgeFireSchemaTuple);
                inputSchemas.put(inputAnchor,schemas);
            } else {
                // Without a parent (fromNodeId below zero) the schema is this node's starting
                // input, filed under "input" with edge id 0.
                EdgeFireSchemaTuple edgeFireSchemaTuple = new EdgeFireSchemaTuple(0,inputSchemaOfThisNode);
                String inputAnchor = "input";
                ArrayList<EdgeFireSchemaTuple> schemas = inputSchemas.getOrDefault(inputAnchor,new ArrayList<EdgeFireSchemaTuple>());
                schemas.add(edgeFireSchemaTuple);
                inputSchemas.put(inputAnchor,schemas);
            }
        }

        // Counts schemas over all anchors. With numIncomingEdges 2 and only one parent reported so
        // far, numSchema is 1 and the call returns null, leaving the schema stored for when the
        // second parent arrives.
        if(inputSchemas != null){
            int numSchema = 0;
            for(String key : inputSchemas.keySet()) {
                ArrayList<EdgeFireSchemaTuple> inputSchemaOfAnchor = inputSchemas.get(key);
                numSchema += inputSchemaOfAnchor.size();
            }
            if(numIncomingEdges > numSchema){
                logger.info("Number of Incoming edges not met. So returning null");
                return null;
            }
        }

        // The target has been reached with all its inputs.
        if(nodeId == this.id) {
            logger.info("Got input schema for node :: "+id+" :: "+name);
            if (inputSchemas != null) {
                for(String key : inputSchemas.keySet()) {
                    logger.info("Input Anchor Name: " + key);
                    ArrayList<EdgeFireSchemaTuple> inputSchemaOfAnchor = inputSchemas.get(key);
                    for(int i=0;i<inputSchemaOfAnchor.size();i++) {
                        logger.info(inputSchemaOfAnchor.get(i).fireSchema.toJSON());
                    }
                }
            }
            ArrayList<FireSchema> result = new ArrayList<FireSchema>();
            // An empty list, not null, means the target was reached but has no input schemas.
            if(inputSchemas.size() == 0){
                return result;
            }
            // With a single anchor its list is returned as stored, except that a multiinput anchor
            // (any case) is first sorted by edge id.
            if (inputSchemas.size() == 1) {
                for(String key : inputSchemas.keySet()) {
                    logger.info("Input Anchor Name: " + key);
                    ArrayList<EdgeFireSchemaTuple> inputSchemaOfAnchor = inputSchemas.get(key);
                    if(key.toLowerCase().equals("multiinput")) {
                        inputSchemaOfAnchor.sort(Comparator.comparingInt(t -> t.edge));
                    }
                    for(int i=0;i<inputSchemaOfAnchor.size();i++) {
                        result.add(inputSchemaOfAnchor.get(i).fireSchema);
                    }
                }
                return result;
            } else {
                // Several anchors are merged by collectOrderedInputSchemas, which puts the model
                // anchor last.
                return collectOrderedInputSchemas();
            }
        } else{
            logger.info("Passing control to next nodes as id did not match");
            int edgeidx = 0;
            for(Node nextNode : nextNodes) {
                // A fresh copy for each edge, so an override that changes the schema for one child
                // does not affect the schema given to the next.
                FireSchema tempSchema = new FireSchema(inputSchemaOfThisNode);

                // Nodes with different output schemas per output edge override getOutputSchemaForEdgeIdx,
                // otherwise the common getOutputSchema is used.
                FireSchema nextNodeInputSchema = getOutputSchemaForEdgeIdx(workflow,tempSchema,edgeidx);
                if(nextNodeInputSchema == null){
                    nextNodeInputSchema = getOutputSchema(workflow, tempSchema);
                }

                // A node that cannot produce an output schema ends the whole search with null.
                if(nextNodeInputSchema == null){
                    logger.info("Output schema of this node is null");
                    return null;
                }
                logger.info("Output schema :: "+nextNodeInputSchema.toJSON());
                // The first child whose subtree returns schemas ends the loop. A null result, such
                // as a join still waiting for its other parent, moves on to the next child.
                ArrayList<FireSchema> schemas = nextNode.getInputSchema(workflow, nodeId, nextNodeInputSchema, this.id);
                if(schemas != null) {
                    return schemas;
                }

                edgeidx++;
            }
        }
        return null;
    }

    /**
     * Default passes the input schema through unchanged.
     */
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
        return inputSchema;
    }

    /**
     * Null means "use getOutputSchema".
     */
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx){
        return null;
    }

    /**
     * Readiness check used before a node runs in executeNextNodes; the decision belongs to the
     * workflow.
     */
    public boolean canExecute(JobContext jobContext) {
        return jobContext.workflow.canExecuteNode(this);
    }

    @JsonIgnore()
    public boolean hasStorageConnectionCredentials() {
        return isNotBlank(storageAwsAccessKeyId)
                || isNotBlank(storageAwsRoleArn)
                || isNotBlank(storageAwsAuthenticationType)
                || isNotBlank(storageAzureClientId)
                || isNotBlank(storageGcpJsonKeyFileContent);
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Default is a pass-through: the current primary input is handed on and the next nodes run.
     */
    public void execute(JobContext jobContext) throws Exception {
        logger.info("Executing Node :: "+id+"::"+name);
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    /**
     * idx -1 means every next node is considered.
     */
    public void executeNextNodes(JobContext jobContext, Dataset<Row> outputDataFrame) throws Exception {
        executeNextNodes(jobContext, outputDataFrame, -1);
    }

    /**
     * A "stop" message from the UI ends the walk here. A streaming workflow also has its streaming
     * context stopped (a DStream run), or else its Spark session, unless the context is already
     * stopped.
     */
    public void executeNextNodes(JobContext jobContext, Dataset<Row> outputDataFrame, int idx) throws Exception {
        // Checked before the preview and the target handling, so a stop request skips both. When a
        // workflow context exists, messageFromUI has to be non-null for this comparison.
        if (jobContext.workflowctx() != null && jobContext.workflowctx().messageFromUI.equals("stop"))
        {
            logger.info("Executing Node : Received message to stop executing the workflow. So not executing next nodes of : " + id + " " + name);
            // Only streaming workflows are shut down here; a batch workflow just stops walking at
            // this node.
            if(jobContext.workflow.isStreamingWorkflow()){
                logger.info("This is a streaming workflow. Stopping the streaming program...");
                if (jobContext instanceof JobStreamingContextImpl) {
                    // The streaming context is stopped, with its SparkContext, so that the runner's
                    // awaitTermination returns; from another thread, as this one runs one of its jobs.
                    JavaStreamingContext ssc = ((JobStreamingContextImpl) jobContext).ssc();
                    new Thread(() -> ssc.stop(true, false), "stop streaming context").start();
                } else if(!jobContext.sc().sc().isStopped()){
                    jobContext.session().stop();
                }
            }
            return;
        }

        // While a target node is set in the editor, every node that reaches this point sends a
        // preview of its output, bounded by numRowsForLocallySynchronous rows.
        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.executeTillNodeId > -1) {
            int numrows = jobContext.numRowsForLocallySynchronous;
            NodePrintFirstNRows.outputDataFrameToJobContext(jobContext, outputDataFrame, this, numrows, "Preview", this.displayDataType);
        }

        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.executeTillNodeId == this.id){
            logger.info("Executing Node : Finished execution till Node with the given id : "+id + "::" + name);
            logger.info("Executing Node : So stopping executing more nodes : "+id+ "::" + name);
            jobContext.stopExecution = true;
            if (outputDataFrame == null) {
                FireSchema outputSchema = new FireSchema();
                jobContext.workflowctx().outputSchema = outputSchema;
            } else {
                FireSchema outputSchema = new FireSchema(outputDataFrame.schema());
                jobContext.workflowctx().outputSchema = outputSchema;
            }

            return;
        }
        logger.info("Executing Next Nodes of : "+id + "::" + name);

        // Null outputs leave latestDataframe as it was, so it keeps the last real output.
        if(outputDataFrame != null) {
            System.out.println("Setting the latest dataframe of the jobContext to the output dataframe of this node : "+id+ "::" + name);
            jobContext.latestDataframe = outputDataFrame;
        }

        ArrayList<Node> orderedNodesBasedOnDistance = new ArrayList<Node>();
        // A non-negative idx runs only the child at that position; an out-of-range idx runs
        // nothing.
        if (idx >= 0 ) {
            Node tempNode = this.getNode(idx);
            if (tempNode != null) {
                orderedNodesBasedOnDistance.add(tempNode);
            }
        } else {
            // With a target set, children are reordered relative to it, so the branch that leads
            // to the target runs before the others.
            if (jobContext.executeTillNodeId >= 0) {
                orderedNodesBasedOnDistance = Workflow.orderNodesBasedOnDistanceToNode(nextNodes, jobContext.executeTillNodeId);
            } else {
                orderedNodesBasedOnDistance = nextNodes;
            }
        }

        for(Node nextNode : orderedNodesBasedOnDistance) {
            // Checked before each child because an earlier child's subtree may have reached the
            // target.
            if(jobContext.stopExecution){
                return;
            }
            if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
                // These use return rather than continue, so children after a predictor, or after a
                // node that cannot run synchronously, are not run either.
                if (nextNode instanceof NodePredictor) {
                    jobContext.workflowctx().outWarning(nextNode, nextNode.getClass().getSimpleName() + " node is not enabled to be run in the Workflow Editor.<br> Execute the workflow, for " + nextNode.getClass().getSimpleName() + " node to be executed.");
                    return;
                }
                if (nextNode.canRunSynchronous() == false){
                    jobContext.workflowctx().outWarning(nextNode, nextNode.getClass().getSimpleName() + " node is not enabled to be run in the Workflow Editor. <br> Execute the workflow, for " + nextNode.getClass().getSimpleName() + " node to be executed.");
                    return;
                }
            }
            // The child is marked executed before its run starts, so the flag is already set while
            // its own subtree runs.
            if(nextNode.canExecute(jobContext)) {
                printExecutingNodeAndInputSchema(jobContext, nextNode);
                nextNode.nodeExecuted = true;
                nextNode.executeTop(jobContext);
            } else{
                continue;
            }
        }
        return;
    }

    /**
     * With a target node set, the first numRowsForLocallySynchronous rows are collected to the
     * driver and rebuilt into a new dataframe with the same schema. With a limit of 100, a
     * million-row input reaches the next node as 100 rows. This applies in every running mode.
     */
    private Dataset<Row>  handleLimit(JobContext jobContext, Dataset<Row> df) {
        if (df == null) {
            return null;
        }
        if(jobContext.executeTillNodeId > -1) {
            StructType schema = df.schema();
            List<Row> rows = df.takeAsList(jobContext.numRowsForLocallySynchronous);
            return jobContext.session().createDataFrame( rows, schema);
        }
        return df;
    }


    /**
     * Maps storageLevel to a Spark StorageLevel. Null means "do not persist".
     */
    public StorageLevel getSparkStorageLevel() {
        if ((storageLevel == null) || (storageLevel.trim().length() == 0) || (storageLevel.trim().equals("DEFAULT"))) {
            return null;
        }
        // The switch uses the raw, case-sensitive value, while the DEFAULT check above trims it.
        // "memory_only", or a name with surrounding spaces, falls to the default branch and gives
        // null.
        switch (storageLevel) {
        case "NONE":
            return StorageLevel.NONE();
        case "DISK_ONLY":
            return StorageLevel.DISK_ONLY();
        case "DISK_ONLY_2":
            return StorageLevel.DISK_ONLY_2();
        case "MEMORY_ONLY":
            return StorageLevel.MEMORY_ONLY();
        case "MEMORY_ONLY_2":
            return StorageLevel.MEMORY_ONLY_2();
        case "MEMORY_ONLY_SER":
            return StorageLevel.MEMORY_ONLY_SER();
        case "MEMORY_ONLY_SER_2":
            return StorageLevel.MEMORY_ONLY_SER_2();
        case "MEMORY_AND_DISK":
            return StorageLevel.MEMORY_AND_DISK();
        case "MEMORY_AND_DISK_2":
            return StorageLevel.MEMORY_AND_DISK_2();
        case "MEMORY_AND_DISK_SER":
            return StorageLevel.MEMORY_AND_DISK_SER();
        case "MEMORY_AND_DISK_SER_2":
            return StorageLevel.MEMORY_AND_DISK_SER_2();
        case "OFF_HEAP":
            return StorageLevel.OFF_HEAP();
        default:
            return null;
        }
    }

    /**
     * Nothing is persisted in the editor's locally synchronous mode, and nothing when no storage
     * level maps. Otherwise each non-null output is marked with that level.
     */
    private void persistOutputDataframes(JobContext jobContext) {
        if (jobContext.runningOn  == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            return;
        }
        if (outputDataFrames == null) {
            return;
        }
        StorageLevel sparkStorageLevel = getSparkStorageLevel();
        if (sparkStorageLevel == null) {
            return;
        }
        for (int i = 0; i < outputDataFrames.size(); i++) {
            Dataset<Row> df = outputDataFrames.get(i);
            if (df != null) {
                df.persist(sparkStorageLevel);
            }
        }
    }

    /**
     * Hands df to only the next node at position idx. With no node there, the method still records
     * and persists df, then returns.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df, int idx) throws Exception {
        logger.info("Executing Node : Passing DataFrame from : "+id + "::" + name);
        // The full df is recorded and persisted. Only the copy handed on is cut by handleLimit.
        outputDataFrames = new ArrayList<Dataset<Row>>();
        outputDataFrames.add(df);
        persistOutputDataframes(jobContext);


        df = handleLimit(jobContext, df);

        Node nextNode = this.getNode(idx);
        if (nextNode == null) {
            return;
        }
        // The edge lookup relies on the workflow holding an edge from this node to nextNode.
        int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
        Edge edge = jobContext.workflow.getEdge(this,nextNode);
        String inputAnchorName = edge.targetAnchor;
        nextNode.addDataFrame(jobContext, this.id, edgeId, df, edge);
    }

    /**
     * Hands the same (possibly row-limited) df to every next node through its edge's target
     * anchor, without running them.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df) throws Exception {

        logger.info("Executing Node : Passing DataFrame from : "+id + "::" + name);
        outputDataFrames = new ArrayList<Dataset<Row>>();
        outputDataFrames.add(df);
        persistOutputDataframes(jobContext);


        // The limit applies after persisting, so the persisted dataframe is the full one.
        df = handleLimit(jobContext, df);

        for(Node nextNode : nextNodes) {
            int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
            Edge edge = jobContext.workflow.getEdge(this,nextNode);
            nextNode.addDataFrame(jobContext, this.id, edgeId, df, edge);
        }
    }

    /**
     * Single-target form used by the cache replay in executeTopInternal. It still replaces
     * outputDataFrames with just this df.
     */
    public void passDataFrameToNextNode(JobContext jobContext, Dataset<Row> df, Node nextNode) throws Exception {

        logger.info("Executing Node : Passing DataFrame from : "+id + "::" + name);
        outputDataFrames = new ArrayList<Dataset<Row>>();
        outputDataFrames.add(df);
        persistOutputDataframes(jobContext);

        df = handleLimit(jobContext, df);

        int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
        Edge edge = jobContext.workflow.getEdge(this,nextNode);
        nextNode.addDataFrame(jobContext, this.id, edgeId, df, edge);
    }


    /**
     * Positional form: passes df to the child at idx and runs only that child. The debug preview
     * still takes its edge number from the first child.
     */
    public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df, int idx) throws Exception {
        logger.info("Executing Node : called passDataFrameToNextNodesAndExecute :: Executing them from : "+idx + "::" + name);
        outputDataFrames = new ArrayList<Dataset<Row>>();
        outputDataFrames.add(df);
        persistOutputDataframes(jobContext);

        // A preview is built only in debug mode, for a node with a debug config whose nodeId
        // equals its own id. rowCount == 1 runs df.count(), a full Spark job over the output.
        if(jobContext.debug && df != null) {
            Map<Integer,DebugConfig> debugConfigs = jobContext.workflow.nodeDebugConfigs;
            if(debugConfigs.containsKey(this.id)) {
                DebugConfig debugConfig = debugConfigs.get(this.id);
                if(id == debugConfig.nodeId) {
                    boolean isRowColumnCountEnabled = false;
                    long rowCount = -1;
                    int colCount = -1;
                    if(debugConfig.rowCount == 1){
                        isRowColumnCountEnabled = true;
                        rowCount = df.count();
                    }
                    if(debugConfig.columnCount == 1){
                        isRowColumnCountEnabled = true;
                        colCount = df.schema().names().length;
                    }
                    OutputCount outputCount = new OutputCount();
                    // The edge number in the titles comes from the first next node, or is -1 when
                    // there is none.
                    int edgeNumber = -1;
                    Node nextNode1 = this.getNode(0);
                    if(nextNode1 != null) {
                        edgeNumber = jobContext.workflow.getEdgeNumber(this, nextNode1);
                    }
                    if (isRowColumnCountEnabled) {
                        outputCount.title = name + "(" + id + ")";
                        outputCount.rowCount = rowCount;
                        outputCount.columnCount = colCount;
                        outputCount.nodeId = id;
                        outputCount.edgeId = edgeNumber;
                        outputCount.id = id;
                        logger.info(name + ": " + id + " row count: " + rowCount);
                    }
                    OutputTable outputTable = new OutputTable();
                    // A sample table is preferred. A schema table is built only when sampleCount
                    // is zero or less and showOnlySchema is 1. Otherwise the preview carries an
                    // empty table.
                    if (debugConfig.sampleCount > 0) {
                        outputTable = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df, this, debugConfig.sampleCount, "Preview - " + name + "(" + id + ")", true);
                    }
                    if (debugConfig.sampleCount <= 0 && debugConfig.showOnlySchema == 1) {
                        int c = df.schema().names().length;
                        outputTable = NodePrintFirstNRows.outputSchemaToTable(jobContext, df, "Schema - " + name + "(" + id + ")  &  Columns:" + c, this);
                    }
                    OutputDataPreview outputDataPreview = new OutputDataPreview();
                    outputDataPreview.id = id;
                    outputDataPreview.title = name + "(" + id + "-" + edgeNumber + ")";
                    outputDataPreview.outputCount = outputCount;
                    outputDataPreview.outputTable = outputTable;
                    jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                }
                // A stopped debug config returns before any data is passed on, so no child
                // receives input or runs from this node.
                if(debugConfig.executionStopped) {
                    return;
                }
            }
        }

        // Pass first, then run, so each child already holds its input when executeTop starts it.
        passDataFrameToNextNodes(jobContext, df, idx);
        executeNextNodes(jobContext, df, idx);
    }

    /**
     * Common path for single-output nodes: pass df to every child, then run them.
     */
    public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df) throws Exception {

        logger.info("Executing Node : Passing DataFrame to Next Nodes and Executing them from : "+id + "::" + name);

        // A schema-only request for this node records df's schema and stops the walk here, without
        // persisting or passing df on.
        if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.executeTillNodeId == this.id && jobContext.gettingOutputSchemaOfNode){
            logger.info("Executing Node : Finished execution till Node with the given id : "+id + "::" + name);
            logger.info("Executing Node : So stopping executing more nodes : "+id+ "::" + name);
            jobContext.stopExecution = true;
            if (df == null) {
                FireSchema outputSchema = new FireSchema();
                jobContext.workflowctx().outputSchema = outputSchema;
            } else {
                FireSchema outputSchema = new FireSchema(df.schema());
                jobContext.workflowctx().outputSchema = outputSchema;
            }

            return;
        }
        // outputDataFrames is replaced after the schema-only check, so that early return leaves
        // the previous outputs in place.
        outputDataFrames = new ArrayList<Dataset<Row>>();
        outputDataFrames.add(df);
        persistOutputDataframes(jobContext);

        if(jobContext.debug && df != null) {
            Map<Integer,DebugConfig> debugConfigs = jobContext.workflow.nodeDebugConfigs;
            if(debugConfigs.containsKey(this.id)) {
                DebugConfig debugConfig = debugConfigs.get(this.id);
                if(id == debugConfig.nodeId) {
                    boolean isRowColumnCountEnabled = false;
                    long rowCount = -1;
                    int colCount = -1;
                    if(debugConfig.rowCount == 1){
                        isRowColumnCountEnabled = true;
                        rowCount = df.count();
                    }
                    if(debugConfig.columnCount == 1){
                        isRowColumnCountEnabled = true;
                        colCount = df.schema().names().length;
                    }
                    OutputCount outputCount = new OutputCount();
                    int edgeNumber = -1;
                    Node nextNode1 = this.getNode(0);
                    if(nextNode1 != null) {
                        edgeNumber = jobContext.workflow.getEdgeNumber(this, nextNode1);
                    }
                    if (isRowColumnCountEnabled) {
                        outputCount.title = name + "(" + id + ")";
                        outputCount.rowCount = rowCount;
                        outputCount.columnCount = colCount;
                        outputCount.nodeId = id;
                        outputCount.edgeId = edgeNumber;
                        outputCount.id = id;
                        logger.info(name + ": " + id + " row count: " + rowCount);
                    }
                    OutputTable outputTable = new OutputTable();
                    if (debugConfig.sampleCount > 0) {
                        outputTable = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df, this, debugConfig.sampleCount, "Preview - " + name + "(" + id + ")", true);
                    }
                    if (debugConfig.sampleCount <= 0 && debugConfig.showOnlySchema == 1) {
                        int c = df.schema().names().length;
                        outputTable = NodePrintFirstNRows.outputSchemaToTable(jobContext, df, "Schema - " + name + "(" + id + ")  &  Columns:" + c, this);
                    }
                    OutputDataPreview outputDataPreview = new OutputDataPreview();
                    outputDataPreview.id = id;
                    outputDataPreview.title = name + "(" + id + "-" + edgeNumber + ")";
                    outputDataPreview.outputCount = outputCount;
                    outputDataPreview.outputTable = outputTable;
                    jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                }

                // Checked even when the debug nodeId does not match, as long as a config is stored
                // under this node's id.
                if(debugConfig.executionStopped) {
                    return;
                }
            }
        }

        // Same pass-then-run order as the positional overload, over all children.
        passDataFrameToNextNodes(jobContext, df);
        executeNextNodes(jobContext, df);
    }

    /**
     * Routes two outputs by source anchor. The edge's anchor is lowercased before comparing, so
     * anchor1 and anchor2 need to be lowercase to match: "Pass" on the edge matches "pass" but
     * never "Pass". Next nodes are not run here; executeNextNodes has to follow.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df1, Dataset<Row> df2,String anchor1, String anchor2) throws Exception {

        outputDataFrames = new ArrayList<Dataset<Row>>();
        if(df1 != null) {
            outputDataFrames.add(df1);
        }
        if(df2 != null) {
            outputDataFrames.add(df2);
        }
        persistOutputDataframes(jobContext);

        // An edge whose source anchor matches neither name receives nothing. If both names are
        // equal, the second add replaces the first for that edge.
        for(Node nextNode : nextNodes) {

            int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
            Edge edge = jobContext.workflow.getEdge(this,nextNode);
            if(edge.sourceAnchor != null && edge.sourceAnchor.toLowerCase().equals(anchor1)) {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df1, edge);
            }
            if(edge.sourceAnchor != null && edge.sourceAnchor.toLowerCase().equals(anchor2)) {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df2, edge);
            }
        }

        // In debug mode the first two next nodes also receive df1 and df2 by position. Because
        // addDataFrame replaces by edge, this overrides what the anchor loop stored for those
        // edges.
        if(jobContext.debug && (df1 != null || df2 != null)) {
            Node nextNode1 = this.getNode(0);
            int edgeId1 = -1;
            if(nextNode1 != null) {
                edgeId1 = jobContext.workflow.getEdgeId(this, nextNode1);
                Edge edge1 = jobContext.workflow.getEdge(this, nextNode1);
                nextNode1.addDataFrame(jobContext, this.id, edgeId1, df1,edge1);
            }
            Node nextNode2 = this.getNode(1);
            int edgeId2 = -1;
            if(nextNode2 != null) {
                edgeId2 = jobContext.workflow.getEdgeId(this, nextNode2);
                Edge edge2 = jobContext.workflow.getEdge(this, nextNode2);
                nextNode2.addDataFrame(jobContext, this.id, edgeId2, df2,edge2);
            }
            Map<Integer,DebugConfig> debugConfigs = jobContext.workflow.nodeDebugConfigs;
            if(debugConfigs.containsKey(this.id)) {
                DebugConfig debugConfig = debugConfigs.get(this.id);
                if(id == debugConfig.nodeId) {
                    OutputCount outputCount1 = new OutputCount();
                    OutputCount outputCount2 = new OutputCount();

                    OutputTable outputTable1 = new OutputTable();
                    OutputTable outputTable2 = new OutputTable();

                    boolean isRowColumnCountEnabled = false;
                    long rowCount1 = -1;
                    long rowCount2 = -1;
                    int colCount1 = -1;
                    int colCount2 = -1;

                    // Counts are taken only for outputs that exist; a missing output keeps -1.
                    if(debugConfig.rowCount == 1){
                        isRowColumnCountEnabled = true;
                        if(df1 != null) {
                            rowCount1 = df1.count();
                        }
                        if(df2 != null) {
                            rowCount2 = df2.count();
                        }
                    }
                    if(debugConfig.columnCount == 1){
                        isRowColumnCountEnabled = true;
                        if(df1 != null) {
                            colCount1 = df1.schema().names().length;
                        }
                        if(df2 != null) {
                            colCount2 = df2.schema().names().length;
                        }
                    }
                    int edgeNumber1 = -1;
                    int edgeNumber2 = -1;
                    if(nextNode1 != null){
                        edgeNumber1 = jobContext.workflow.getEdgeNumber(this, nextNode1);
                    }
                    if(nextNode2 != null) {
                        edgeNumber2 = jobContext.workflow.getEdgeNumber(this, nextNode2);
                    }
                    if (isRowColumnCountEnabled) {
                        if(df1 != null) {
                            outputCount1.title = name + "(" + id + "-" + edgeNumber1 + ")";
                            outputCount1.rowCount = rowCount1;
                            outputCount1.columnCount = colCount1;
                            outputCount1.nodeId = id;
                            outputCount1.edgeId = edgeNumber1;
                            outputCount1.id = id;
                        }
                        if(df2 != null) {
                            outputCount2.title = name + "(" + id + "-" + edgeNumber2 + ")";
                            outputCount2.rowCount = rowCount2;
                            outputCount2.columnCount = colCount2;
                            outputCount2.nodeId = id;
                            outputCount2.edgeId = edgeNumber2;
                            outputCount2.id = id;
                        }
                    }

                    // Sample tables come before schema tables here, and a schema table is built
                    // only when sampleCount is zero or less.
                    if (debugConfig.sampleCount > 0) {
                        if(df1 != null) {
                            outputTable1 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df1, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber1 + ")", true);
                        }
                        if(df2 != null) {
                            outputTable2 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df2, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber2 + ")", true);
                        }
                    }

                    if(debugConfig.sampleCount <= 0 && debugConfig.showOnlySchema == 1){
                        if(df1 != null) {
                            int c = df1.schema().names().length;
                            outputTable1 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df1, "Schema - (" + id + "-" + edgeNumber1 +") &  Columns:" + c, this);
                        }
                        if(df2 != null) {
                            int c = df2.schema().names().length;
                            outputTable2 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df2, "Schema - (" + id + "-" + edgeNumber2 +") &  Columns:" + c, this);
                        }
                    }

                    if(df1 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber1 + ")";
                        outputDataPreview.outputCount = outputCount1;
                        outputDataPreview.outputTable = outputTable1;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if(df2 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber2 + ")";
                        outputDataPreview.outputCount = outputCount2;
                        outputDataPreview.outputTable = outputTable2;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                }

                // Reached after the data has already been passed on, so here it only ends the
                // method early.
                if(debugConfig.executionStopped) {
                    return;
                }
            }
        }

    }

    /**
     * Six-output form of the anchor routing. Next nodes are not run here.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df1, Dataset<Row> df2, Dataset<Row> df3, Dataset<Row> df4, Dataset<Row> df5, Dataset<Row> df6, String anchor1, String anchor2, String anchor3, String anchor4, String anchor5, String anchor6) throws Exception {

        // Each output is row-limited before it is recorded, so with a target set the persisted
        // dataframes are the limited ones, unlike in the single-output forms.
        outputDataFrames = new ArrayList<Dataset<Row>>();
        if(df1 != null) {
            df1 = handleLimit(jobContext, df1);
            outputDataFrames.add(df1);
        }
        if(df2 != null) {
            df2 = handleLimit(jobContext, df2);
            outputDataFrames.add(df2);
        }
        if(df3 != null) {
            df3 = handleLimit(jobContext, df3);
            outputDataFrames.add(df3);
        }
        if(df4 != null) {
            df4 = handleLimit(jobContext, df4);
            outputDataFrames.add(df4);
        }
        if(df5 != null) {
            df5 = handleLimit(jobContext, df5);
            outputDataFrames.add(df5);
        }
        if(df6 != null) {
            df6 = handleLimit(jobContext, df6);
            outputDataFrames.add(df6);
        }
        persistOutputDataframes(jobContext);

        for(Node nextNode : nextNodes) {
            int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
            Edge edge = jobContext.workflow.getEdge(this,nextNode);

            // sourceAnchor is lowercased without a null check, so every outgoing edge needs a
            // source anchor. The anchor arguments are compared as given. When several arguments
            // match, each add replaces the one before for that edge.
            if(edge.sourceAnchor.toLowerCase().equals(anchor1))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df1,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor2))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df2,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor3))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df3,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor4))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df4,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor5))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df5,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor6))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df6,edge);
            }
        }

        // Debug output: counts are also sent one by one through outputCount, besides being bundled
        // into each preview.
        if(jobContext.debug && (df1 != null || df2 != null || df3 != null || df4 != null|| df5 != null || df6 != null)) {

            Map<Integer, DebugConfig> debugConfigs = jobContext.workflow.nodeDebugConfigs;
            Node nextNode1 = this.getNode(0);
            Node nextNode2 = this.getNode(1);
            Node nextNode3 = this.getNode(2);
            Node nextNode4 = this.getNode(3);
            Node nextNode5 = this.getNode(4);
            Node nextNode6 = this.getNode(5);

            if (debugConfigs.containsKey(this.id)) {
                DebugConfig debugConfig = debugConfigs.get(this.id);

                if (id == debugConfig.nodeId) {
                    boolean isRowColumnCountEnabled = false;
                    long rowCount1 = -1;
                    long rowCount2 = -1;
                    long rowCount3 = -1;
                    long rowCount4 = -1;
                    long rowCount5 = -1;
                    long rowCount6 = -1;

                    int colCount1 = -1;
                    int colCount2 = -1;
                    int colCount3 = -1;
                    int colCount4 = -1;
                    int colCount5 = -1;
                    int colCount6 = -1;
                    OutputCount outputCount1 = new OutputCount();
                    OutputCount outputCount2 = new OutputCount();
                    OutputCount outputCount3 = new OutputCount();
                    OutputCount outputCount4 = new OutputCount();
                    OutputCount outputCount5 = new OutputCount();
                    OutputCount outputCount6 = new OutputCount();

                    OutputTable outputTable1 = new OutputTable();
                    OutputTable outputTable2 = new OutputTable();
                    OutputTable outputTable3 = new OutputTable();
                    OutputTable outputTable4 = new OutputTable();
                    OutputTable outputTable5 = new OutputTable();
                    OutputTable outputTable6 = new OutputTable();

                    // Row counts run one Spark job per present output.
                    if (debugConfig.rowCount == 1) {
                        isRowColumnCountEnabled = true;
                        if (df1 != null) {
                            rowCount1 = df1.count();
                        }
                        if (df2 != null) {
                            rowCount2 = df2.count();
                        }
                        if (df3 != null) {
                            rowCount3 = df3.count();
                        }
                        if (df4 != null) {
                            rowCount4 = df4.count();
                        }
                        if (df5 != null) {
                            rowCount5 = df5.count();
                        }
                        if (df6 != null) {
                            rowCount6 = df6.count();
                        }
                    }
                    if (debugConfig.columnCount == 1) {
                        isRowColumnCountEnabled = true;
                        if (df1 != null) {
                            colCount1 = df1.schema().names().length;
                        }
                        if (df2 != null) {
                            colCount2 = df2.schema().names().length;
                        }
                        if (df3 != null) {
                            colCount3 = df3.schema().names().length;
                        }
                        if (df4 != null) {
                            colCount4 = df4.schema().names().length;
                        }
                        if (df5 != null) {
                            colCount5 = df5.schema().names().length;
                        }
                        if (df6 != null) {
                            colCount6 = df6.schema().names().length;
                        }
                    }

                    int edgeNumber1 = -1;
                    int edgeNumber2 = -1;
                    int edgeNumber3 = -1;
                    int edgeNumber4 = -1;
                    int edgeNumber5 = -1;
                    int edgeNumber6 = -1;

                    if (nextNode1 != null) {
                        edgeNumber1 = jobContext.workflow.getEdgeNumber(this, nextNode1);
                    }
                    if (nextNode2 != null) {
                        edgeNumber2 = jobContext.workflow.getEdgeNumber(this, nextNode2);
                    }
                    if (nextNode3 != null) {
                        edgeNumber3 = jobContext.workflow.getEdgeNumber(this, nextNode3);
                    }
                    if (nextNode4 != null) {
                        edgeNumber4 = jobContext.workflow.getEdgeNumber(this, nextNode4);
                    }
                    if (nextNode5 != null) {
                        edgeNumber5 = jobContext.workflow.getEdgeNumber(this, nextNode5);
                    }
                    if (nextNode6 != null) {
                        edgeNumber6 = jobContext.workflow.getEdgeNumber(this, nextNode6);
                    }
                    if (isRowColumnCountEnabled) {
                        if (df1 != null) {
                            outputCount1.title = name + "(" + id + "-" + edgeNumber1 + ")";
                            outputCount1.rowCount = rowCount1;
                            outputCount1.columnCount = colCount1;
                            outputCount1.nodeId = id;
                            outputCount1.edgeId = edgeNumber1;
                            outputCount1.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount1);
                        }
                        if (df2 != null) {
                            outputCount2.title = name + "(" + id + "-" + edgeNumber2 + ")";
                            outputCount2.rowCount = rowCount2;
                            outputCount2.columnCount = colCount2;
                            outputCount2.nodeId = id;
                            outputCount2.edgeId = edgeNumber2;
                            outputCount2.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount2);
                        }
                        if (df3 != null) {
                            outputCount3.title = name + "(" + id + "-" + edgeNumber3 + ")";
                            outputCount3.rowCount = rowCount3;
                            outputCount3.columnCount = colCount3;
                            outputCount3.nodeId = id;
                            outputCount3.edgeId = edgeNumber3;
                            outputCount3.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount3);
                        }
                        if (df4 != null) {
                            outputCount4.title = name + "(" + id + "-" + edgeNumber4 + ")";
                            outputCount4.rowCount = rowCount4;
                            outputCount4.columnCount = colCount4;
                            outputCount4.nodeId = id;
                            outputCount4.edgeId = edgeNumber4;
                            outputCount4.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount4);
                        }
                        if (df5 != null) {
                            outputCount5.title = name + "(" + id + "-" + edgeNumber5 + ")";
                            outputCount5.rowCount = rowCount5;
                            outputCount5.columnCount = colCount5;
                            outputCount5.nodeId = id;
                            outputCount5.edgeId = edgeNumber5;
                            outputCount5.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount5);
                        }
                        if (df6 != null) {
                            outputCount6.title = name + "(" + id + "-" + edgeNumber6 + ")";
                            outputCount6.rowCount = rowCount6;
                            outputCount6.columnCount = colCount6;
                            outputCount6.nodeId = id;
                            outputCount6.edgeId = edgeNumber6;
                            outputCount6.id = id;
                            jobContext.workflowctx().outputCount(this, outputCount6);
                        }
                    }

                    // Schema tables are built first, and a positive sampleCount then replaces them
                    // with sample tables, so samples win when both are set.
                    if (debugConfig.showOnlySchema == 1) {
                        if (df1 != null) {
                            int c = df1.schema().names().length;
                            outputTable1 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df1, "Schema - (" + id + "-" + edgeNumber1 + ") & Columns:" + c, this);
                        }
                        if (df2 != null) {
                            int c = df2.schema().names().length;
                            outputTable2 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df2, "Schema - (" + id + "-" + edgeNumber2 + ") & Columns:" + c, this);
                        }
                        if (df3 != null) {
                            int c = df3.schema().names().length;
                            outputTable3 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df3, "Schema - (" + id + "-" + edgeNumber3 + ") & Columns:" + c, this);
                        }
                        if (df4 != null) {
                            int c = df4.schema().names().length;
                            outputTable4 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df4, "Schema - (" + id + "-" + edgeNumber4 + ") & Columns:" + c, this);
                        }
                        if (df5 != null) {
                            int c = df5.schema().names().length;
                            outputTable5 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df5, "Schema - (" + id + "-" + edgeNumber5 + ") & Columns:" + c, this);
                        }
                        if (df6 != null) {
                            int c = df6.schema().names().length;
                            outputTable6 = NodePrintFirstNRows.outputSchemaToTable(jobContext, df6, "Schema - (" + id + "-" + edgeNumber6 + ") & Columns:" + c, this);
                        }
                    }
                    if (debugConfig.sampleCount > 0) {
                        if (df1 != null) {
                            outputTable1 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df1, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber1 + ")", true);
                        }
                        if (df2 != null) {
                            outputTable2 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df2, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber2 + ")", true);
                        }
                        if (df3 != null) {
                            outputTable3 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df3, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber3 + ")", true);
                        }
                        if (df4 != null) {
                            outputTable4 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df4, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber4 + ")", true);
                        }
                        if (df5 != null) {
                            outputTable5 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df5, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber5 + ")", true);
                        }
                        if (df6 != null) {
                            outputTable6 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df6, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber6 + ")", true);
                        }
                    }
                    // One preview per present output; absent outputs send nothing.
                    if (df1 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber1 + ")";
                        outputDataPreview.outputCount = outputCount1;
                        outputDataPreview.outputTable = outputTable1;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if (df2 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber2 + ")";
                        outputDataPreview.outputCount = outputCount2;
                        outputDataPreview.outputTable = outputTable2;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if (df3 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber3 + ")";
                        outputDataPreview.outputCount = outputCount3;
                        outputDataPreview.outputTable = outputTable3;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if (df4 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber4 + ")";
                        outputDataPreview.outputCount = outputCount4;
                        outputDataPreview.outputTable = outputTable4;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if (df5 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber5 + ")";
                        outputDataPreview.outputCount = outputCount5;
                        outputDataPreview.outputTable = outputTable5;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if (df6 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber6 + ")";
                        outputDataPreview.outputCount = outputCount6;
                        outputDataPreview.outputTable = outputTable6;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                }

                // Only ends the method early; the data has already been passed on.
                if (debugConfig.executionStopped) {
                    return;
                }
            }
        }
    }

    /**
     * Five-output form: same limiting, anchor routing and debug reporting as the six-output one.
     * Next nodes are not run here.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df1, Dataset<Row> df2, Dataset<Row> df3, Dataset<Row> df4, Dataset<Row> df5, String anchor1, String anchor2, String anchor3, String anchor4, String anchor5) throws Exception {

        // As in the six-output form, outputs are row-limited before being recorded and persisted.
        outputDataFrames = new ArrayList<Dataset<Row>>();
        if(df1 != null) {
            df1 = handleLimit(jobContext, df1);
            outputDataFrames.add(df1);
        }
        if(df2 != null) {
            df2 = handleLimit(jobContext, df2);
            outputDataFrames.add(df2);
        }
        if(df3 != null) {
            df3 = handleLimit(jobContext, df3);
            outputDataFrames.add(df3);
        }
        if(df4 != null) {
            df4 = handleLimit(jobContext, df4);
            outputDataFrames.add(df4);
        }
        if(df5 != null) {
            df5 = handleLimit(jobContext, df5);
            outputDataFrames.add(df5);
        }
        persistOutputDataframes(jobContext);

        // Every outgoing edge needs a non-null source anchor. Matching lowercases only the edge's
        // side.
        for(Node nextNode : nextNodes) {
            int edgeId = jobContext.workflow.getEdgeId(this,nextNode);
            Edge edge = jobContext.workflow.getEdge(this,nextNode);

            if(edge.sourceAnchor.toLowerCase().equals(anchor1))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df1,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor2))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df2,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor3))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df3,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor4))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df4,edge);
            }
            if(edge.sourceAnchor.toLowerCase().equals(anchor5))
            {
                nextNode.addDataFrame(jobContext, this.id, edgeId, df5,edge);
            }
        }

        // Positions 0 to 4 of nextNodes supply the edge numbers for the titles, so output n's
        // title uses the n-th child's edge even when anchor routing sent it elsewhere.
        if(jobContext.debug && (df1 != null || df2 != null || df3 != null || df4 != null|| df5 != null)) {

            Map<Integer,DebugConfig> debugConfigs = jobContext.workflow.nodeDebugConfigs;
            Node nextNode1 = this.getNode(0);
            Node nextNode2 = this.getNode(1);
            Node nextNode3 = this.getNode(2);
            Node nextNode4 = this.getNode(3);
            Node nextNode5 = this.getNode(4);

            if(debugConfigs.containsKey(this.id)) {
                DebugConfig debugConfig = debugConfigs.get(this.id);

                if(id == debugConfig.nodeId) {
                    boolean isRowColumnCountEnabled = false;
                    long rowCount1 = -1;
                    long rowCount2 = -1;
                    long rowCount3 = -1;
                    long rowCount4 = -1;
                    long rowCount5 = -1;

                    int colCount1 = -1;
                    int colCount2 = -1;
                    int colCount3 = -1;
                    int colCount4 = -1;
                    int colCount5 = -1;

                    OutputCount outputCount1 = new OutputCount();
                    OutputCount outputCount2 = new OutputCount();
                    OutputCount outputCount3 = new OutputCount();
                    OutputCount outputCount4 = new OutputCount();
                    OutputCount outputCount5 = new OutputCount();

                    OutputTable outputTable1 = new OutputTable();
                    OutputTable outputTable2 = new OutputTable();
                    OutputTable outputTable3 = new OutputTable();
                    OutputTable outputTable4 = new OutputTable();
                    OutputTable outputTable5 = new OutputTable();

                    if(debugConfig.rowCount == 1){
                        isRowColumnCountEnabled = true;
                        if(df1 != null) {
                            rowCount1 = df1.count();
                        }
                        if(df2 != null) {
                            rowCount2 = df2.count();
                        }
                        if(df3 != null) {
                            rowCount3 = df3.count();
                        }
                        if(df4 != null) {
                            rowCount4 = df4.count();
                        }
                        if(df5 != null) {
                            rowCount5 = df5.count();
                        }
                    }
                    if(debugConfig.columnCount == 1){
                        isRowColumnCountEnabled = true;
                        if(df1 != null) {
                            colCount1 = df1.schema().names().length;
                        }
                        if(df2 != null) {
                            colCount2 = df2.schema().names().length;
                        }
                        if(df3 != null) {
                            colCount3 = df3.schema().names().length;
                        }
                        if(df4 != null) {
                            colCount4 = df4.schema().names().length;
                        }
                        if(df5 != null) {
                            colCount5 = df5.schema().names().length;
                        }
                    }

                    int edgeNumber1 = -1;
                    int edgeNumber2 = -1;
                    int edgeNumber3 = -1;
                    int edgeNumber4 = -1;
                    int edgeNumber5 = -1;
                    if(nextNode1 != null){
                        edgeNumber1 = jobContext.workflow.getEdgeNumber(this, nextNode1);
                    }
                    if(nextNode2 != null) {
                        edgeNumber2 = jobContext.workflow.getEdgeNumber(this, nextNode2);
                    }
                    if(nextNode3 != null){
                        edgeNumber3 = jobContext.workflow.getEdgeNumber(this, nextNode3);
                    }
                    if(nextNode4 != null) {
                        edgeNumber4 = jobContext.workflow.getEdgeNumber(this, nextNode4);
                    }
                    if(nextNode5 != null) {
                        edgeNumber5 = jobContext.workflow.getEdgeNumber(this, nextNode5);
                    }
                    if (isRowColumnCountEnabled) {
                        if(df1 != null) {
                            outputCount1.title = name + "(" + id + "-" + edgeNumber1 + ")";
                            outputCount1.rowCount = rowCount1;
                            outputCount1.columnCount = colCount1;
                            outputCount1.nodeId = id;
                            outputCount1.edgeId = edgeNumber1;
                            outputCount1.id = id;
                            jobContext.workflowctx().outputCount(this,outputCount1);
                        }
                        if(df2 != null) {
                            outputCount2.title = name + "(" + id + "-" + edgeNumber2 + ")";
                            outputCount2.rowCount = rowCount2;
                            outputCount2.columnCount = colCount2;
                            outputCount2.nodeId = id;
                            outputCount2.edgeId = edgeNumber2;
                            outputCount2.id = id;
                            jobContext.workflowctx().outputCount(this,outputCount2);
                        }
                        if(df3 != null) {
                            outputCount3.title = name + "(" + id + "-" + edgeNumber3 + ")";
                            outputCount3.rowCount = rowCount3;
                            outputCount3.columnCount = colCount3;
                            outputCount3.nodeId = id;
                            outputCount3.edgeId = edgeNumber3;
                            outputCount3.id = id;
                            jobContext.workflowctx().outputCount(this,outputCount3);
                        }
                        if(df4 != null) {
                            outputCount4.title = name + "(" + id + "-" + edgeNumber4 + ")";
                            outputCount4.rowCount = rowCount4;
                            outputCount4.columnCount = colCount4;
                            outputCount4.nodeId = id;
                            outputCount4.edgeId = edgeNumber4;
                            outputCount4.id = id;
                            jobContext.workflowctx().outputCount(this,outputCount4);
                        }
                        if(df5 != null) {
                            outputCount5.title = name + "(" + id + "-" + edgeNumber5 + ")";
                            outputCount5.rowCount = rowCount5;
                            outputCount5.columnCount = colCount5;
                            outputCount5.nodeId = id;
                            outputCount5.edgeId = edgeNumber5;
                            outputCount5.id = id;
                            jobContext.workflowctx().outputCount(this,outputCount5);
                        }
                    }
                    // Schema tables first; a positive sampleCount replaces them below.
                    if(debugConfig.showOnlySchema == 1){
                        if(df1 != null) {
                            int c= df1.schema().names().length;
                            outputTable1 = NodePrintFirstNRows.outputSchemaToTable(jobContext,df1,"Schema - (" + id + "-" + edgeNumber1 + ") &  Columns:" + c, this);

                        }
                        if(df2 != null) {
                            int c= df2.schema().names().length;
                            outputTable2 = NodePrintFirstNRows.outputSchemaToTable(jobContext,df2,"Schema - (" + id + "-" + edgeNumber2 + ") &  Columns:" + c, this);

                        }
                        if(df3 != null) {
                            int c= df3.schema().names().length;
                            outputTable3 = NodePrintFirstNRows.outputSchemaToTable(jobContext,df3,"Schema - (" + id + "-" + edgeNumber3 + ") &  Columns:" + c, this);
                        }
                        if(df4 != null) {
                            int c= df4.schema().names().length;
                            outputTable4 = NodePrintFirstNRows.outputSchemaToTable(jobContext,df4,"Schema - (" + id + "-" + edgeNumber4 + ") &  Columns:" + c, this);

                        }
                        if(df5 != null) {
                            int c= df5.schema().names().length;
                            outputTable5 = NodePrintFirstNRows.outputSchemaToTable(jobContext,df5,"Schema - (" + id + "-" + edgeNumber5 + ") &  Columns:" + c, this);

                        }
                    }
                    // Sample tables replace any schema tables built just above.
                    if (debugConfig.sampleCount > 0) {
                        if(df1 != null) {
                            outputTable1 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df1, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber1 + ")", true);
                        }
                        if(df2 != null) {
                            outputTable2 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df2, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber2 + ")", true);
                        }
                        if(df3 != null) {
                            outputTable3 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df3, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber3 + ")", true);
                        }
                        if(df4 != null) {
                            outputTable4 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df4, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber4 + ")", true);
                        }
                        if(df5 != null) {
                            outputTable5 = NodePrintFirstNRows.outputDataFrameToTable(jobContext, df5, this, debugConfig.sampleCount, "Preview - (" + id + "-" + edgeNumber5 + ")", true);
                        }
                    }

                    if(df1 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber1 + ")";
                        outputDataPreview.outputCount = outputCount1;
                        outputDataPreview.outputTable = outputTable1;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }

                    if(df2 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber2 + ")";
                        outputDataPreview.outputCount = outputCount2;
                        outputDataPreview.outputTable = outputTable2;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }

                    if(df3 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber3 + ")";
                        outputDataPreview.outputCount = outputCount3;
                        outputDataPreview.outputTable = outputTable3;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if(df4 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber4 + ")";
                        outputDataPreview.outputCount = outputCount4;
                        outputDataPreview.outputTable = outputTable4;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                    if(df5 != null) {
                        OutputDataPreview outputDataPreview = new OutputDataPreview();
                        outputDataPreview.id = id;
                        outputDataPreview.title = name + "(" + id + "-" + edgeNumber5 + ")";
                        outputDataPreview.outputCount = outputCount5;
                        outputDataPreview.outputTable = outputTable5;
                        jobContext.workflowctx().outputDataPreview(this, outputDataPreview);
                    }
                }

                // Only ends the method early; the outputs were already handed to the next nodes.
                if(debugConfig.executionStopped) {
                    return;
                }
            }
        }

    }

    /**
     * Header text shown when a node starts; the fully qualified class name comes first, so it
     * contains "stickynote" for sticky notes.
     */
    public String getExecutingString() {
        return "Executing Node " + this.getClass().getName() + " : " + id + " : ";
    }

    public boolean isNodeExecutable() {
        return true;
    }

    /**
     * Sends a start header for node to the UI. Nodes that are not executable, sticky notes, and
     * runs without a workflow context get none.
     */
    public void printExecutingNodeAndInputSchema(JobContext jobContext, Node node) {
        if(node.isNodeExecutable() == false) {
            return;
        }
        String temp = node.getExecutingString();

        // The sticky-note check is a case-insensitive substring match on the header text.
        if(!temp.toLowerCase().contains("stickynote") && jobContext.workflowctx() != null) {
            jobContext.workflowctx().outHeader(node, temp);
        }

    }

    /**
     * JSON form through Serializer. The write-only credential fields and nextNodes are kept out of
     * it by their annotations.
     */
    public String tojson() throws Exception {
        return Serializer.nodetojson(this);
    }

    /**
     * Builds a node from JSON through Serializer; transient run state starts with the defaults set
     * in this class.
     */
    public static Node fromjson(String json) throws Exception{
        return Serializer.nodefromjson(json);
    }

    /**
     * Put semantics: a second value for the same name replaces the first.
     */
    public void addNodeVariable(String name, Object value){
        nodeVariables.put(name,value);
    }

    /**
     * Joins a path and a model id with exactly one slash between them when the path has no
     * trailing slash: "models" and "abc" give "models/abc", and "models/" gives the same. A null
     * path throws.
     */
    public static String addModelUuid(String p, String uuid) {
        if (p.endsWith("/")) {
        } else {
            p = p + "/";
        }
        p = p + uuid;
        return p;
    }
}
