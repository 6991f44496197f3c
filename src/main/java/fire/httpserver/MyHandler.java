/*
 * Serves an embedded HTTP endpoint that turns POST requests into calls on workflow, schema,
 * file-system and Hive helpers, and echoes request details for GET. A POST goes from handle to
 * handlePost. Multipart uploads go to processMultipartRequests; any other body is read as one
 * URL-encoded line, split into a key/value map, and processParameters picks a helper by the "f"
 * key. Each helper reads what it needs from that map, usually a workflow JSON plus a node id, and
 * returns a string that handlePost writes as a UTF-8 200 response; any exception becomes a 500
 * with a display message. File download is the one path that writes its own response and returns
 * null, so nothing is written twice.
 */
package fire.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.cachedataset.CachedDataframeLookup;
import fire.context.DatabricksContextNew;
import fire.execute.WorkflowExecuteUI;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.dataset.NodeDatasetDelta;
import fire.nodes.dataset.NodeDatasetExcel;
import fire.nodes.dataset.NodeDatasetJDBCUsingConnection;
import fire.nodes.dataset.NodeDatasetJSON;
import fire.nodes.dataset.NodeDatasetParquet;
import fire.nodes.incorta.DBTable;
import fire.nodes.incorta.IncortaUtil;
import fire.nodes.incorta.ReadIncorta;
import fire.schema.SampleData;
import fire.util.NodeStorageCredentialUtil;
import fire.util.error.ExceptionUtil;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireParameters;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowui.WorkflowSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Holds no per-request state apart from the shared logger, so one instance can serve every
 * exchange; the scoring path does assign static fields of WorkflowExecuteUI, which any other code
 * reading them will see.
 */
class MyHandler implements HttpHandler {

    private static final Logger logger = Logger.getLogger(MyHandler.class.getName());

    /**
     * Dispatches on the HTTP method, ignoring case. Any other method gets 405 with a length of -1,
     * which tells the server there is no body, and the exchange is closed here because nothing
     * else will touch it.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String requestMethod = exchange.getRequestMethod();
        if (requestMethod.equalsIgnoreCase("GET")) {
            logInfo("Received GET request");
            handleGet(exchange);
        }
        else if (requestMethod.equalsIgnoreCase("POST")) {
            logInfo("Received POST request");
            handlePost(exchange);
        } else {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
        }
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        logInfo("Handling POST request: " + exchange.getRequestURI());
        try {
            // The content type is set before routing, so both the normal response and the error
            // response from handleError go out as UTF-8 plain text.
            Headers responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set("Content-Type", "text/plain; charset=UTF-8");

            Headers requestHeaders = exchange.getRequestHeaders();
            // A missing Content-Type header becomes an empty string, so the contains check below
            // falls through to the form-encoded path instead of throwing.
            String contentType = getContentTypeSafe(requestHeaders);

            String responseBody;
            if (contentType.contains("multipart/form-data")) {
                responseBody = processMultipartRequests(exchange, requestHeaders);
            } else {
                responseBody = handleFormRequest(exchange);
            }

            // A null body means the download path has already sent headers and streamed the file,
            // and sendResponse then returns without writing anything.
            sendResponse(exchange, 200, responseBody);

        } catch (Exception ex) {
            // Any failure in routing or in a helper, such as malformed configuration JSON or a
            // non-numeric node id, becomes a 500 text response instead of propagating to the
            // server.
            handleError(exchange, ex);
        } finally {
            logInfo("Completed POST request: " + exchange.getRequestURI());
        }
    }

    /**
     * Streams a local file as the response body and then deletes it, so each prepared file serves
     * one download. Headers are sent with length 0, which the server treats as a chunked body of
     * unknown size. If the file cannot be opened, no headers have gone out yet and a 500 with the
     * error text is sent. If reading fails midway, the 200 is already committed and the error text
     * is appended to the partial body.
     */
    public void handleFileDownload(HttpExchange exchange, String filePath) throws Exception {
        File file = new File(filePath);
        OutputStream responseBody = null;
        try (InputStream in = new FileInputStream(file)) {
            responseBody = exchange.getResponseBody();
            exchange.sendResponseHeaders(200, 0);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                responseBody.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
            String result = "Error : " + messageToDisplay;
            // responseBody is still null only when opening the file failed, the one case where the
            // status can still be chosen.
            if (responseBody == null) {
                responseBody = exchange.getResponseBody();
                exchange.sendResponseHeaders(500, 0);
            }
            responseBody.write(result.getBytes());
        } finally {
            // Closing the response stream ends the chunked body and completes the exchange.
            if (Objects.nonNull(responseBody)) {
                responseBody.close();
            }
            // Runs whether or not the copy succeeded; a failed delete only leaves out the log
            // line.
            if (file.exists()) {
                if (file.delete()) {
                    logger.info(file.getName() + " deleted successfully");
                }
            }
        }
    }

    private String getContentTypeSafe(Headers requestHeaders) {
        return Optional.ofNullable(requestHeaders.getFirst("Content-Type")).orElse("");
    }

    /**
     * Only the first line of the body is read, so every parameter must arrive on a single
     * URL-encoded line. An empty body is rejected with IllegalArgumentException, which handlePost
     * turns into a 500.
     */
    private String handleFormRequest(HttpExchange exchange) throws Exception {
        try (InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            String query = br.readLine();
            if (query == null) throw new IllegalArgumentException("Empty request body");

            HashMap<String, String> parameters = extractParameters(query);
            // The name is lowercased, so "downloadFile" and "DOWNLOADFILE" both take the download
            // branch, matching the equalsIgnoreCase check in processParameters.
            String function = parameters.getOrDefault("f", "").toLowerCase();

            if ("downloadfile".equals(function)) {
                // For a download, processParameters returns the local path of the prepared file
                // rather than response text, and that path is then streamed and deleted.
                String filePath = processParameters(parameters);
                handleFileDownload(exchange, filePath);
                return null; // Already handled
            } else {
                return processParameters(parameters);
            }
        }
    }

    /**
     * Sends the exact UTF-8 byte length as the content length, so multi-byte characters are
     * counted correctly: "é" counts as two bytes. Headers must be sent before the write, and
     * closing the stream completes the exchange.
     */
    private void sendResponse(HttpExchange exchange, int statusCode, String responseBody) throws IOException {
        if (responseBody == null) {
            return;
        }
        try (OutputStream os = exchange.getResponseBody()) {
            byte[] responseBytes = responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusCode, responseBytes.length);
            os.write(responseBytes);
        }
    }

    /**
     * Logs the full exception with its stack trace, then sends a 500 whose body is "Error : "
     * followed by the display message from ExceptionUtil.
     */
    private void handleError(HttpExchange exchange, Exception ex) throws IOException {
        String errorMessage = fire.util.error.ExceptionUtil.getMessageToDisplay(ex);
        logger.error("Error: processing POST request: " + errorMessage, ex);
        String responseBody = "Error : " + errorMessage;

        try (OutputStream os = exchange.getResponseBody()) {
            byte[] responseBytes = responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, responseBytes.length);
            os.write(responseBytes);
        }
    }

    private static void logInfo(String str) {
        logger.info(str);
    }

    /**
     * Writes each request header as "name = [values]" on its own line, then the raw request URI,
     * as plain text. Headers go out first with length 0 because the body size is not known in
     * advance.
     */
    private void handleGet(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);

        OutputStream responseBody = exchange.getResponseBody();
        Headers requestHeaders = exchange.getRequestHeaders();
        Set<String> keySet = requestHeaders.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List values = requestHeaders.get(key);
            String s = key + " = " + values.toString() + "\n";
            responseBody.write(s.getBytes());
        }

        responseBody.write(uri.getBytes());
        responseBody.close();
    }

    /**
     * Splits the query on '&' and each pair on '='. A pair without '=' has no value and is
     * dropped, so "a&b=2" yields only b=2. Only the text between the first and second '=' is kept,
     * so "x=1=2" maps x to "1". A repeated key keeps its last value.
     */
    private HashMap<String, String> extractParameters(String query) throws Exception {
        logInfo("Extracting parameters from query");
        HashMap<String, String> parameters = new HashMap<>();
        if (Objects.isNull(query)) return parameters;

        String[] pairs = query.split("[&]");
        for (String pair : pairs) {
            String[] param = pair.split("[=]");
            String key = null;
            String value = null;

            // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a malformed
            // escape throws IllegalArgumentException.
            if (param.length > 0) key = URLDecoder.decode(param[0], "UTF-8");
            if (param.length > 1) value = URLDecoder.decode(param[1], "UTF-8");
            if (key != null && value != null) parameters.put(key, value);
        }

        return parameters;
    }

    private void stopProcess() {
    }

    /**
     * Picks the operation by the exact, case-sensitive value of "f"; only downloadFile matches in
     * any case. "hello" answers before anything else is parsed, so it works with no configuration.
     * Every other name first parses the configurationService JSON and the databricks* credentials,
     * so a bad configuration fails the request even for operations that never use it. An unknown
     * name returns "<f> not found" with status 200 rather than an error.
     */
    private String processParameters(HashMap<String, String> parameters) throws Exception {
    	String f=parameters.get("f");
        logInfo("\nProcessing Parameter : f : " + f+"\n");
        if(f.equals("hello")) {
        	return "success";
        }
        String userName=parameters.get("userName");
        String configurationServiceJson=parameters.get("configurationService");
        // The configuration is parsed once here and shared by every branch below except the
        // scoring branch.
        ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configurationServiceJson);
        DatabricksContextNew databricksContext = createDatabricksContext(parameters);

        if (f.equals("stop")) {
            stopProcess();
            return "stopped";
        }
        // The hdfs_* and hive_* operations pass the user, the configuration and the whole
        // parameter map to static helpers, which read their own keys from the map.
        if (f.equals("hdfs_listEntries")) {
            return FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_openFile")) {
            return FireServerUtilHdfs.hdfs_openFile(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_uploadFile")) {
            return FireServerUtilHdfs.hdfs_uploadFile(userName, configurationService, parameters);
        }
        // Returns a local file path rather than response text; handleFormRequest streams and
        // deletes that file.
        if (f.equalsIgnoreCase("downloadFile")) {
            return FireServerUtilHdfs.downloadFile(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_createDir")) {
            return FireServerUtilHdfs.hdfs_createDir(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_createDirAndSetOwnership")) {
            return FireServerUtilHdfs.hdfs_createDirAndSetOwnership(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_deleteFile")) {
            return FireServerUtilHdfs.hdfs_deleteFile(userName, configurationService, parameters);
        }
        if (f.equals("hdfs_writeToNewFileInDir")) {
            return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName, configurationService, parameters);
        }
        if(f.equals("hdfs_isFileAvailable")) {
        	return FireServerUtilHdfs.hdfsIsFileAvailable(userName,configurationService,parameters);
        }
        if(f.equals("hdfs_renameFile")) {
        	return FireServerUtilHdfs.hdfsRenameFile(userName,configurationService,parameters);
        }
        if(f.equals("hdfs_renameMultipleFile")) {
            return FireServerUtilHdfs.hdfsRenameMultipleFile(userName,configurationService,parameters);
        }
        if (f.equals("hdfs_changeFilePermission")){
            return FireServerUtilHdfs.hdfsChangeFilePermission(userName, configurationService, parameters) ;
        }
        if (f.equals("hive_listAllDatabases")) {
            return FireServerUtilHive.hive_listAllDatabases(userName, configurationService, parameters);
        }
        if (f.equals("hive_listAllTables")) {
            return FireServerUtilHive.hive_listAllTables(userName, configurationService, parameters);
        }
        if (f.equals("hive_getTableFields")) {
            return FireServerUtilHive.hive_getTableFields(userName, configurationService, parameters);
        }
        if (f.equals("hive_getTableSchema")) {
            return FireServerUtilHive.hive_getTableSchema(userName, configurationService, parameters);
        }
        if (f.equals("hive_getTableRows")) {
            return FireServerUtilHive.hive_getTableRows(userName, configurationService, parameters);
        }
        if (f.equals("hive_executeDDL")) {
            return FireServerUtilHive.hive_executeDDL(userName, configurationService, parameters);
        }
        if (f.equals("getInputSchemaOfNode")) {
            return getInputSchemaOfNode(userName, configurationService, parameters);
        }
        if (f.equals("getParametersOfNode")) {
            return getParametersOfNode(userName, configurationService, parameters);
        }
        if (f.equals("executeWorkflowLocallySynchronous")) {
            System.out.print("executeWorkflowLocallySynchronous");
            return executeWorkflowLocallySynchronous(userName, configurationService, parameters);
        }
        if (f.equals("executeWorkflowLocally")) {
            return executeWorkflowLocally(userName, configurationService, parameters);
        }
        if (f.equals("executeScoringWorkflow")) {
            logger.info("executeScoringWorkflow triggered");
            // Scoring is given only the user and the map and builds its own default configuration.
            return executeScoringWorkflow(userName, parameters);
        }
        if (f.equals("invalidateCache")) {
            return invalidateCache(userName, configurationService, parameters);
        }
        if (f.equals("getOutputSchemaOfNode")) {
            return inferOutputSchemaOfNode(userName, configurationService, parameters);
        }
        if(f.equals("getSampleDataForPath")){
            // Sample data and schema-for-path are the only branches here that receive the context
            // built from the request's databricks* keys.
            return getSampleDataForPath(userName,databricksContext,configurationService,parameters);
        }
        if(f.equals("schemaForPathJSON")){
            return schemaForPathJSON(userName,databricksContext,configurationService,parameters);
        }
        if(f.equals("getDatasetTypeOfPath")){
            return getDatasetTypeOfPath(userName,configurationService,parameters);
        }
        if(f.equals("inferClusterConfig")){
            return inferClusterConfig(userName,configurationService,parameters);
        }
        if (f.equals("generatePysparkCode")) {
            return generatePysparkCode(parameters);
        }
        System.out.println("f not found : " + f);
        return f + " not found";
    }
    /**
     * Builds the workflow with the "parameters" variables, asks it for Python code, and moves
     * import lines to the top. A line counts as an import only if "import " or "from " starts in
     * column one, so indented imports stay where they are. Imports are trimmed and de-duplicated
     * in first-seen order; all other lines keep their order and indentation. For example, "import
     * a", "x = 1", "import a", "from b import c" becomes "import a", "from b import c", "x = 1",
     * each followed by a newline.
     */
    private String generatePysparkCode(HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");
        logInfo("generatePysparkCode METHOD PROCESSING...");
        String vars = parameters.get("parameters");
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        String sb = workflow.generatePysparkCode().toString();
        Set<String> importStatements = new LinkedHashSet<>();
        List<String> otherCode = new ArrayList<>();

        // Move import lines to the top, de-duplicated, keeping the rest in order
        String[] codeLines = sb.split("\n");
        for (String line : codeLines) {
            String trimmedLine = line.trim();
            if (line.startsWith("import ") || line.startsWith("from ")) {
                importStatements.add(trimmedLine);
            } else {
                otherCode.add(line);
            }
        }
        String cleanedCode="";
        for (String importStatement : importStatements) {
            cleanedCode+=importStatement+"\n";
        }

        for (String code : otherCode) {
            cleanedCode+=code+"\n";
        }


        return cleanedCode;
    }

    /**
     * Rebuilds the workflow from its UI JSON with no variables and asks for the schemas feeding
     * the node. A null answer becomes a list with one empty FireSchema, so the caller still gets a
     * JSON array. The logged time is in whole seconds by integer division, so 1999 ms logs 1.
     */
    private String getInputSchemaOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        long startTime = System.currentTimeMillis();
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";
        logInfo("getInputSchemaOfNode METHOD PROCESSING... : nodeId : " + nodeId);
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        // nodeId must parse as an int; otherwise NumberFormatException ends the request with a
        // 500.
        ArrayList<FireSchema> arr = workflow.getInputSchema(workflow, Integer.parseInt(nodeId));
        if (arr == null) {
            arr = new ArrayList<>();
            arr.add(new FireSchema());
        }
        String result = HttpSerialization.tojson_arraylist_fireschema(arr);
        logInfo("Total time taken by getInputSchemaOfNode : " + ((System.currentTimeMillis() - startTime) / 1000));
        return result;
    }

    /**
     * Does the same workflow rebuild as getInputSchemaOfNode, but returns the node's parameters
     * serialized to JSON; a non-numeric nodeId fails the request.
     */
    private String getParametersOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        long startTime = System.currentTimeMillis();
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";
        logInfo("getParametersOfNode METHOD PROCESSING... : nodeId : " + nodeId);
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        FireParameters nodeParameters = workflow.getParametersOfNode(workflow, Integer.parseInt(nodeId));
        String result = HttpSerialization.tojson(nodeParameters);
        logInfo("Total time taken by getParametersOfNode : " + ((System.currentTimeMillis() - startTime) / 1000));
        return result;
    }

    /**
     * Finds the requested node by id. For the dataset readers listed below, the schema is read
     * straight from the source by a matching helper. Every other node type has its output schema
     * inferred by SparkContextGateway from the whole workflow and the node id.
     */
    private String inferOutputSchemaOfNode(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        logger.info("----------- In Fire::outputSchemaForNode");
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";

        logInfo("inferOutputSchemaOfNode METHOD PROCESSING... : : nodeId = " + nodeId);
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        boolean isStreaming = false;
        ArrayList<String> result = new ArrayList<>();

        workflow.tojson();
        workflow.isDatabricksWorkflow();
        isStreaming = false;

        if (isStreaming) {
            result.add("Cannot run the Streaming Workflows Synchronously");
            FireSchema fireSchema = new FireSchema();
            return HttpSerialization.tojson(fireSchema);
        }

        fire.workflowengine.Node node = workflow.getNode(Integer.parseInt(nodeId));
        // Storage credentials from the configuration are applied to the node before any branch
        // reads it, so each reader below sees them.
        NodeStorageCredentialUtil.applyNodeStorageCredentials(configurationService, node);

        DatabricksContextNew databricksContext = createDatabricksContext(parameters);
        logger.info("databricksContext : " + databricksContext.toString());

        if (node instanceof fire.nodes.dataset.NodeDatasetCSV) {
        	NodeDatasetCSV csv = (NodeDatasetCSV) node;
        	// Only the CSV branch first maps its path through SparkPathUtil for this user; the
        	// other readers pass their path unchanged.
        	String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
            FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(databricksContext, configurationService, sparkPath, csv.separator, "", csv.header, null, userName,csv.dropSpecialCharacterInColumnName, csv.addInputFileName);
            return HttpSerialization.tojson(fireSchema);
        }
        if (node instanceof fire.nodes.dataset.NodeDatasetExcel) {
        	NodeDatasetExcel excelNode = (NodeDatasetExcel) node;
            FireSchema fireSchema = CSVSchemaUtil.getExcelSchema(configurationService, excelNode.sheetName,excelNode.header,excelNode.path);
            return HttpSerialization.tojson(fireSchema);
        }
        if (node instanceof fire.nodes.dataset.NodeDatasetParquet) {
            NodeDatasetParquet parquetNode = (NodeDatasetParquet) node;
            FireSchema fireSchema = ParquetSchemaUtil.getParquetSchema(configurationService,parquetNode.path, userName, parquetNode.addInputFileName);
            return HttpSerialization.tojson(fireSchema);
        }
        if( node instanceof fire.nodes.dataset.NodeDatasetDelta){
            NodeDatasetDelta deltaNode = (NodeDatasetDelta) node;
            FireSchema fireSchema = DeltaSchemaUtil.getDeltaSchemaCommon(configurationService, deltaNode.path,deltaNode.extraOptionsKeys(), deltaNode.extraOptionsValues());
            return HttpSerialization.tojson(fireSchema);
        }
        if(node instanceof fire.nodes.dataset.NodeDatasetJSON){
            NodeDatasetJSON jsonNode = (NodeDatasetJSON) node;
            FireSchema fireSchema = JsonSchemaUtil.getJsonSchemaCommon(configurationService,jsonNode.path,jsonNode.multiLine, jsonNode.addInputFileName);
            return HttpSerialization.tojson(fireSchema);
        }
        if(node instanceof fire.nodes.incorta.ReadIncorta){
            ReadIncorta incortaNode = (ReadIncorta) node;
            String dbtable = incortaNode.table();
            // The node's table string is split into a schema name and a table name, which the
            // schema lookup takes as separate arguments.
            DBTable dbTableDetails = IncortaUtil.parseTableName(dbtable);
            FireSchema fireSchema = IncortaSchemaUtil.getIncortaSchema(configurationService,incortaNode.driver(), incortaNode.url(),incortaNode.user(),incortaNode.password(),incortaNode.hostName(),incortaNode.tenant(),incortaNode.apiKey(),dbTableDetails.schemaName(),dbTableDetails.tableName());
            return HttpSerialization.tojson(fireSchema);
        }
        if(node instanceof fire.nodes.dataset.NodeDatasetJDBCUsingConnection){
            NodeDatasetJDBCUsingConnection jdbc = (NodeDatasetJDBCUsingConnection) node;
            // The JDBC reader passes its connection fields, plus the user, through its accessors.
            FireSchema fireSchema = JDBCSchemaUtil.getJDBCSchema(configurationService,jdbc.getUrl(), jdbc.getUser(), jdbc.getPassword(),jdbc.getDbtable(),jdbc.getDriver(),userName);
            return HttpSerialization.tojson(fireSchema);
        }
        else{
            FireSchema outputSchemaForNode = SparkContextGateway.inferOutputSchemaOfNode(userName,configurationService, workflow, isStreaming, Integer.parseInt(nodeId), parameters);
            return HttpSerialization.tojson(outputSchemaForNode);
        }
    }

    /**
     * Executes the workflow through SparkContextGateway for the given node id with streaming off
     * and the request's databricks* credentials, and returns the resulting lines as a JSON string
     * array.
     */
    private String executeWorkflowLocallySynchronous(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = "";

        logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");
        System.out.println("executeWorkflowLocallySynchronous METHOD PROCESSING...");

        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        DatabricksContextNew databricksContext = createDatabricksContext(parameters);
        ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName,configurationService, databricksContext, workflow, false, Integer.parseInt(nodeId));
        return HttpSerialization.tojson_arraylist_string(output);
    }

    /**
     * Copies the three databricks* request keys into a new context. Any missing key leaves its
     * field null rather than failing, so code using the context must accept nulls there.
     */
    public static DatabricksContextNew createDatabricksContext(HashMap<String, String> parameters) {
        DatabricksContextNew databricksContext = new DatabricksContextNew();
        databricksContext.userName = parameters.get("databricksUserName");
        databricksContext.password = parameters.get("databricksPassword");
        databricksContext.jdbcUrl = parameters.get("databricksJDBCUrl");
        return databricksContext;
    }

    /**
     * Removes, for this user, the cached dataframe of each node in the workflow from the
     * CachedDataframeLookup singleton. The configuration is set on that singleton first, and
     * because the object is shared it keeps the last request's configuration. Returns "success"
     * whenever no exception occurs, even for a workflow with no nodes.
     */
    private String invalidateCache(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String result = "success";
        String workflowJson = parameters.get("workflowJson");
        logInfo("invalidateCache METHOD processing...");

        String vars = parameters.get("parameters");
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        CachedDataframeLookup cachedDataframeLookup = CachedDataframeLookup.getInstance();
        cachedDataframeLookup.setConfigurationService(configurationService);
        for (Node node : workflow.nodes) {
            cachedDataframeLookup.removeDataframe(userName, workflow, node.id);

        }
        return result;
    }

    /**
     * Gathers run settings from the configuration, replaces null strings with fixed defaults, and
     * passes them with the workflow to SparkContextGateway. Debug is on only for the exact string
     * "true", so "True" or "1" leave it off. A missing jobid becomes "1". The response body is an
     * empty string, so no run output comes back in it.
     */
    private String executeWorkflowLocally(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String workflowJson = parameters.get("workflowJson");
        String nodeId = parameters.get("nodeId");
        String vars = parameters.get("parameters");
        String debugStr = parameters.get("debug");
        boolean debug = false;
        if (debugStr != null && debugStr.equals("true")) {
            debug = true;
        }
        logInfo("executeWorkflowLocally METHOD PROCESSING...");
        Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
        boolean isStreaming = false;

        // The home directory, Hadoop configuration directory and SQL context are passed as empty
        // strings.
        String hadoopConfDir = "";
        String homeDir = "";
        String sql_context = "";
        String app_vars = vars;
        String postbackurl = configurationService.app_postMessageURL;

        if (postbackurl == null) {
            postbackurl = "aaa";
        }
        String jobid = parameters.get("jobid");
        if (jobid == null) {
            jobid = "1";
        }
        String hiveurl = configurationService.hive_JDBC_DB_URL;
        if (hiveurl == null) {
            hiveurl = "";
        }
        String aws_role = configurationService.aws_role;
        if (aws_role == null) {
            aws_role = "";
        }
        // The enable flags are primitive booleans, so unlike the strings around them they need no
        // null default.
        boolean aws_enabled = configurationService.aws_enabled;

        String gcp_jsonKeyFile = configurationService.gcpJsonKeyFileContent;
        if (gcp_jsonKeyFile == null) {
            gcp_jsonKeyFile = "";
        }

        boolean gcp_enabled = configurationService.gcp_enabled;

        String gcp_projectId = configurationService.gcp_projectId;
        if (gcp_projectId == null) {
            gcp_projectId = "";
        }

        SparkContextGateway.executeWorkflowLocally(isStreaming, userName, workflow, homeDir, hadoopConfDir, sql_context, app_vars, postbackurl, jobid, debug, hiveurl, aws_role, aws_enabled, gcp_enabled, gcp_jsonKeyFile, gcp_projectId,configurationService);
        return "";
    }

    /**
     * Loads a workflow JSON file from the configured workflow files folder and runs it against the
     * request's input JSON, returning the data produced. It uses a new default
     * ConfigurationService rather than one sent with the request. It also assigns static
     * WorkflowExecuteUI fields that are read when the context is built below, so those assignments
     * must come first.
     */
    private String executeScoringWorkflow(String userName, HashMap<String, String> parameters) throws Exception {
        logger.info("executeScoringWorkflow METHOD PROCESSING...");
        String workflowFilePath = parameters.get("workflowJsonPath");
        String inputJson = parameters.get("inputJson");

        logger.info("executeScoringWorkflow inputJson : " + inputJson);
        logger.info("executeScoringWorkflow workflowFilePath : " + workflowFilePath);

        // The workflow file must stay inside the workflow files folder; a relative path is taken from that folder
        Path workflowFilesDir = Paths.get(new ConfigurationService().app_workflowFilesDir).toAbsolutePath().normalize();
        // Example with folder /data/wf: "a/b.json" resolves to /data/wf/a/b.json and passes, while
        // "../x.json" normalizes to /data/x.json and fails. An absolute path replaces the folder
        // in resolve and passes only if it already lies inside. startsWith compares whole path
        // elements, so /data/wf2 does not count as inside /data/wf.
        Path workflowFile = workflowFilesDir.resolve(workflowFilePath).normalize();
        if (!workflowFile.startsWith(workflowFilesDir)) {
            throw new IllegalArgumentException("The provided 'workflowJsonPath' is not inside " + workflowFilesDir);
        }
        String workflowJsonUI = new String(Files.readAllBytes(workflowFile), StandardCharsets.UTF_8);

        logger.info("executeScoringWorkflow workflowJson : " + workflowJsonUI);

        String vars = "";

        // Reads the key "jobId" with a capital I, unlike "jobid" in executeWorkflowLocally; if the
        // key is missing, the static field becomes null.
        WorkflowExecuteUI.jobid = parameters.get("jobId");
        WorkflowExecuteUI.sql_context = "SQLContext";
        WorkflowExecuteUI.cluster = "false";

        logger.info("executeScoringWorkflow jobId : " + WorkflowExecuteUI.jobid);

        // postbackurl and hive_url are whatever values those static fields hold at this point;
        // this method does not set them.
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(
                WorkflowExecuteUI.postbackurl,
                WorkflowExecuteUI.jobid,
                WorkflowExecuteUI.hive_url);
        ConfigurationService configurationService = new ConfigurationService();
        String data = WorkflowExecuteUI.executeWithReturnData(workflowJsonUI, workflowContext, false, false, configurationService,inputJson);

        logger.info("executeScoringWorkflow return data : " + data);

        return data;
    }

    /**
     * Flags come from Boolean.parseBoolean, so only "true" in any letter case gives true, and a
     * missing or other value gives false. delimiter and datasetType are passed through as given,
     * possibly null.
     */
    private String getSampleDataForPath(String userName, DatabricksContextNew databricksContextNew, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");
        boolean headerBoolean = Boolean.parseBoolean(header);
        String dropSpecialCharacterInColumnName = parameters.get("dropSpecialCharacterInColumnName");
        boolean dropSpecialCharacterInColumnNameBoolean = Boolean.parseBoolean(dropSpecialCharacterInColumnName);
        String datasetType = parameters.get("datasetType");
        logInfo("getSampleDataForPath METHOD PROCESSING...");

        SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService,databricksContextNew, path, delimiter, headerBoolean, datasetType, null, userName,dropSpecialCharacterInColumnNameBoolean);
        return HttpSerialization.tojson(sampleData);
    }

    /**
     * Works like getSampleDataForPath, but also passes filterLinesContaining and the caller's
     * current schema, parsed from the "schema" JSON, to FireSchemaUtil, and returns the detected
     * schema as JSON.
     */
    private String schemaForPathJSON(String userName, DatabricksContextNew databricksContextNew, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        String delimiter = parameters.get("delimiter");
        String header = parameters.get("header");
        boolean headerBoolean = Boolean.parseBoolean(header);
        String dropSpecialCharacterInColumnName = parameters.get("dropSpecialCharacterInColumnName");
        boolean dropSpecialCharacterInColumnNameBoolean = Boolean.parseBoolean(dropSpecialCharacterInColumnName);
        String filterLinesContaining = parameters.get("filterLinesContaining");
        String datasetType = parameters.get("datasetType");
        String schemaJson = parameters.get("schema");
        FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);
        logInfo("schemaForPathJSON METHOD PROCESSING...");

        FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(databricksContextNew, configurationService, path, delimiter, filterLinesContaining, headerBoolean, datasetType, currentSchema, userName,dropSpecialCharacterInColumnNameBoolean);
        return HttpSerialization.tojson(fireSchema);
    }


    /**
     * Detects what kind of dataset lies at the path for this user and returns the DatasetType as
     * JSON.
     */
    private String getDatasetTypeOfPath(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        String path = parameters.get("path");
        logInfo("getDatasetTypeOfPath METHOD PROCESSING...");
        DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path,userName);
        return HttpSerialization.tojson(datasetType);
    }

    /**
     * Returns the configuration object as JSON after InferClusterConfig.infer has run on it, so
     * any change infer makes to that object appears in the response.
     */
    private String inferClusterConfig(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
        logInfo("inferClusterConfig METHOD PROCESSING...");
        InferClusterConfig.infer(configurationService);
        return HttpSerialization.tojson(configurationService);
    }

    public Map<String, String> processFileDownload() {
        return new HashMap<>();
    }

    /**
     * Reads the user, the configuration JSON and the URL-encoded target path from request headers
     * rather than from the body, then parses the multipart body with commons-fileupload. Each file
     * part is uploaded in turn to the same target path, and form fields are ignored. Returns the
     * same success message even when the body held no file parts.
     */
    public String processMultipartRequests(HttpExchange httpExchange, Headers headers) throws Exception {
        String username = headers.getFirst("userName");
        String configuration = headers.getFirst("configurationService");
        String path = URLDecoder.decode(headers.getFirst("path"), "UTF-8");
        ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configuration);

        // With its default settings, DiskFileItemFactory keeps small parts in memory and writes
        // larger ones to temporary files.
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletFileUpload up = new ServletFileUpload(diskFileItemFactory);
        // The anonymous RequestContext lets the servlet-based parser read from the exchange: it
        // gives a fixed UTF-8 encoding, the request's content type, which carries the multipart
        // boundary, and the raw body stream.
        List<FileItem> result = up.parseRequest(new RequestContext() {

            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public int getContentLength() {
                return 0;
            }

            @Override
            public String getContentType() {
                // Header lookup in Headers ignores case, so "Content-type" finds a "Content-Type"
                // header.
                return httpExchange.getRequestHeaders().getFirst("Content-type");
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return httpExchange.getRequestBody();
            }
        });
        InputStream inputStream = null;
        for (FileItem fileItem : result) {
            if (fileItem.isFormField()) {
                continue;
            }
            inputStream = fileItem.getInputStream();
            FireServerUtilHdfs.hdfs_uploadFile(username, configurationService, path, inputStream);
        }
        return "File generated successfully";
    }

}
