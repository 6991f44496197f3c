/*
 * Checks that generating a PySpark script from a UI workflow gives Python that compiles and passes
 * frames between nodes correctly. Each test builds UI workflow JSON with TestWorkflows.graph or
 * chain, usually starting from the shared CSV dataset specs below. It then calls generate, which
 * builds the Workflow the way the runners do, runs python3's py_compile on the script, and splits
 * the script into per-node parts at the "#nodeN" marker lines. generate also checks how frame
 * variables are assigned and read, and returns the parts so the test can look for the snippets
 * each node must emit. python3 must be on the PATH, or starting the process throws.
 */
package fire.codegeneration;

import static fire.TestWorkflows.graph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.nodes.h2o.NodeH2OMojoLoad;
import fire.workflowengine.Workflow;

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

    /**
     * Matches frame variable names df_<n> or df_<n>_<m> as whole words, so df_2 and df_2_3 match.
     * pandas_df, df_cv, df_endog and joindf do not, because an underscore or letter before df
     * gives no word boundary, or no digits follow "df_".
     */
    private static final Pattern FRAME = Pattern.compile("\\bdf_\\d+(_\\d+)?\\b");

    /**
     * A dataset node spec in the form chain and graph take: the class first, then field=value
     * pairs. The two list fields start with '[', so they are written as JSON arrays with widget
     * "variables". The names and types pair up by position, so age is INTEGER and salary is
     * DOUBLE.
     */
    private static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/people.csv",
        "separator=,", "header=true", "outputColNames=[\"id\",\"name\",\"age\",\"city\",\"salary\"]",
        "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\",\"DOUBLE\"]"};
    /**
     * Second dataset, used as the other input of join nodes and as a second frame for multi-input
     * nodes.
     */
    private static final String[] CITIES = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/cities.csv",
        "separator=,", "header=true", "outputColNames=[\"city\",\"state\"]", "outputColTypes=[\"STRING\",\"STRING\"]"};

    /**
     * Generates the script of the workflow and checks it: python3 -m py_compile accepts it, every frame variable
     * is assigned before it is read and only by its own node, and the part of each edge's target reads the frame its source wrote (the
     * source's df_id, or df_id_edgeId for a node in splitEdges' sources). Returns the parts by node id.
     */
    private static Map<Integer, String> generate(String uiJson, int... splitNodes) throws Exception {
        // Goes through the same UI JSON to WorkflowSerializer path as the runners, with the
        // workflow's own parameters applied, and takes the whole script as one string.
        String code = TestWorkflows.workflow(uiJson).generatePysparkCode().toString();
        // py_compile takes a file path, so the script is written to a temp file. The finally block
        // removes that file even when the compile assertion fails.
        Path py = Files.createTempFile("workflow", ".py");
        try {
            Files.writeString(py, code, StandardCharsets.UTF_8);
            // py_compile checks syntax only, so unknown names such as pandas or pickle do not fail
            // here; the frame checks below cover the df_ variables. Merging stderr into stdout
            // lets one read capture the compiler's message. That read finishes before waitFor, so
            // the child never blocks on a full pipe.
            Process p = new ProcessBuilder("python3", "-m", "py_compile", py.toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit means the script did not compile; the message carries python's
            // output and the full script.
            assertEquals(0, p.waitFor(), out + "\n" + code);
        } finally {
            Files.deleteIfExists(py);
            // Also removes a .pyc file next to the script, if one exists.
            Files.deleteIfExists(Path.of(py.toString() + "c"));
        }

        // Frame names assigned so far, in script order; a name may be read only once it is in
        // here.
        Set<String> written = new HashSet<>();
        // Node id to the text of its part. Lines before the first marker fall under key 0, because
        // current starts at 0.
        Map<Integer, String> parts = new LinkedHashMap<>();
        int current = 0;
        for (String line : code.split("\n")) {
            String t = line.trim();
            // A marker such as "#node12" gives 12 through substring(5). Trimming lets indented
            // markers inside generated loops count too. The marker line is not added to any part,
            // and a repeated marker resets that node's part to "".
            if (t.matches("#node\\d+")) {
                current = Integer.parseInt(t.substring(5));
                parts.put(current, "");
                continue;
            }
            // Appends the untrimmed line, so the parts keep their indentation. The loop-body
            // assertions depend on that, for example "    df_6= df_5.filter".
            parts.merge(current, line + "\n", String::concat);
            // An assignment is a frame name at the start of the line followed by one '=' and then
            // a character that is not '='. "df_6=df_4" and "df_2= df_1.filter(...)" both count,
            // and the second '=' of a comparison such as "df_2 == x" keeps it from counting.
            Matcher assigned = Pattern.compile("^\\s*(df_\\d+(_\\d+)?)\\s*=[^=]").matcher(line);
            String target = assigned.find() ? assigned.group(1) : null;
            // Reads are searched only after the assigned name. In "df_2= df_1.filter(...)", df_1
            // must already be written but df_2 need not be. In "df_4 = df_4.join(df_2, ...)", the
            // right-hand df_4 must have been assigned on an earlier line.
            Matcher m = FRAME.matcher(target == null ? line : line.substring(assigned.end(1)));
            while (m.find()) {
                // Any frame name on the line counts as a read, including one inside a string or a
                // comment.
                assertTrue(written.contains(m.group()), m.group() + " read before it is written:\n" + code);
            }
            if (target != null) {
                // Under #node7, only df_7 or df_7_<k> may be assigned: df_7_7 passes and df_6
                // fails. An assignment before the first marker would have to be df_0.
                assertTrue(target.matches("df_" + current + "(_\\d+)?"), "node" + current + " assigns " + target + ":\n" + code);
                written.add(target);
            }
        }
        // Edge checks use the UI JSON itself, so the source, target and id values are the ones
        // graph or chain wrote.
        JsonArray edges = JsonParser.parseString(uiJson).getAsJsonObject().getAsJsonArray("edges");
        Set<Integer> split = new HashSet<>();
        for (int s : splitNodes) {
            split.add(s);
        }
        for (int i = 0; i < edges.size(); i++) {
            JsonObject e = edges.get(i).getAsJsonObject();
            int from = e.get("source").getAsInt();
            int to = e.get("target").getAsInt();
            // For a node listed in splitNodes, each outgoing edge has its own frame, named after
            // the edge id. With split node 2 and edges "2>3" (id 2) and "2>4" (id 3), the frames
            // are df_2_2 and df_2_3. Any other source gives plain df_<source>.
            String frame = "df_" + from + (split.contains(from) ? "_" + e.get("id").getAsInt() : "");
            assertTrue(written.contains(frame), frame + " never written:\n" + code);
            // The frame must appear as a whole word in the target's part. If the target has no
            // marker in the script, parts.get(to) is null and the matcher call throws a
            // NullPointerException.
            assertTrue(Pattern.compile("\\b" + frame + "\\b").matcher(parts.get(to)).find(),
                    "node" + to + " does not read " + frame + ":\n" + code);
        }
        // The tests then check each node's own snippets by node id.
        return parts;
    }

    /**
     * Graph edges with ":multiInput" set the targetAnchor, so node 4 joins node 2's filtered
     * people with node 3's cities. Nodes 5 and 6 both read node 4's frame.
     */
    @Test
    void sparkOnlyReadFilterJoinSave() throws Exception {
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {"fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 30"},
            CITIES,
            {"fire.nodes.etl.NodeJoinUsingColumn", "joinCol=city", "joinType=inner"},
            {"fire.nodes.save.NodeSaveCSV", "path=/tmp/people_out", "saveMode=Overwrite", "header=true"},
            {"fire.nodes.etl.NodeFilterByNumberRange"}},
            "1>2", "2>4:multiInput", "3>4:multiInput", "4>5", "4>6"));
        // The dataset part reads the CSV with the header option, a schema built from the typed
        // columns, and the configured path.
        assertTrue(parts.get(1).contains("df_1= spark.read.format(\"csv\").option(\"header\", \"true\")"), parts.get(1));
        assertTrue(parts.get(1).contains("StructField(\"age\",IntegerType(), True)"), parts.get(1));
        assertTrue(parts.get(1).contains(".load(\"src/test/resources/etl/people.csv\")"), parts.get(1));
        assertTrue(parts.get(2).contains("df_2= df_1.filter(\"\"\"age > 30\"\"\")"), parts.get(2));
        // The join starts from df_2 in a helper variable, joins df_3 on the city column, then
        // assigns the node's own frame.
        assertTrue(parts.get(4).contains("joindf = df_2\njoindf = joindf.join(df_3, ['city'], 'inner')\ndf_4 = joindf"), parts.get(4));
        assertTrue(parts.get(5).contains("df_4.write.csv(path=\"/tmp/people_out\",mode=\"Overwrite\",header=\"true\")"), parts.get(5));
        // a node without code generation says so and passes its input on
        assertTrue(parts.get(6).contains("#fire.nodes.etl.NodeFilterByNumberRange not yet implemented!."), parts.get(6));
        // The pass-through assignment keeps df_6 readable by later nodes, even though this node
        // generates no other code.
        assertTrue(parts.get(6).contains("df_6=df_4"), parts.get(6));
    }

    /**
     * Node 1 feeds five branches: fit, save, load, forecast, with the same pattern for SARIMAX,
     * VAR and Prophet. Fields written as "name=" reach the node as empty text.
     */
    @Test
    void timeSeriesModelsFitSaveLoadAndForecast() throws Exception {
        String ts = "fire.nodes.ts.";
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {ts + "NodeAutoARIMA", "y=salary", "exogenous=[]", "default_model=false", "start_p=1", "d=1", "start_q=1",
                "max_p=3", "max_d=2", "max_q=3", "start_P_seasonal=1", "start_Q_seasonal=1", "max_P_seasonal=2",
                "max_D_seasonal=1", "max_Q_seasonal=2", "m=12", "seasonal=true", "stationary=false",
                "information_criterion=aic", "alpha=", "test=", "seasonal_test=", "stepwise=true", "trend=", "method=",
                "maxiter=", "offset_test_args=", "trace=false", "random=false", "random_state=", "n_fits=",
                "out_of_sample_size=", "scoring=", "with_intercept=", "n_periods=10"},
            {ts + "NodeArimaSave", "path=/tmp/arima"},
            {ts + "NodeArimaLoad", "path=/tmp/arima/model.pkl"},
            {ts + "NodeArimaForecast", "steps=3", "exogenous=age"},
            {ts + "NodeStatsModelSarimax", "endog=salary", "exog=", "order=1,1,0", "seasonal_order=", "trend=",
                "measurement_error=false", "time_varying_regression=false", "mle_regression=true",
                "simple_differencing=false", "enforce_stationarity=true", "enforce_invertibility=true",
                "hamilton_representation=false", "concentrate_scale=false", "trend_offset=", "use_exact_diffuse=false",
                "transformed=true", "includes_fixed=false", "cov_type=", "method=", "maxiter=", "full_output=",
                "optim_score=", "optim_complex_step=true", "optim_hessian="},
            {ts + "NodeStatsModelSarimaxForecast", "steps=", "exog=age"},
            {ts + "NodeStatsModelVAR", "lag=2", "trend=c"},
            {ts + "NodeVarForecast", "isValidation=false", "steps=4"},
            {ts + "NodeProphet", "ds=joined", "y=salary", "growth=linear", "yearly_seasonality=true",
                "weekly_seasonality=false", "daily_seasonality=false", "seasonality_mode=additive", "interval_width=0.8",
                "changepoints=2021-01-01,2021-06-01", "changepoints_format=%Y-%m-%d", "custom_seasonality=name=monthly,period=30.5",
                "regressor=", "country_holidays=IN"},
            {ts + "NodeProphetMakeFutureDataframe", "future_period=30", "frequency=D", "include_history=true"},
            {ts + "NodeProphetPredict"},
            {ts + "NodeProphetCrossValidation", "initial=730 days", "period=180 days", "horizon=365 days", "cutoff="}},
            "1>2", "2>3", "1>4", "4>5", "1>6", "6>7", "1>8", "8>9", "1>10", "10>11", "11>12", "10>13"));
        // The ARIMA part pulls the y column from a pandas frame, and its numeric settings are
        // wrapped in int(...) in the script.
        assertTrue(parts.get(2).contains("df_endog = pandas_df[\"salary\"]"), parts.get(2));
        assertTrue(parts.get(2).contains("start_p=int(1), d=int(1)"), parts.get(2));
        assertTrue(parts.get(3).contains("with open(\"/tmp/arima/"), parts.get(3));
        // the load reads the file the workflow names, and passes its input frame on
        assertTrue(parts.get(4).contains("model = pickle.load(open(\"/tmp/arima/model.pkl\", \"rb\"))\ndf_4 = df_1"), parts.get(4));
        assertTrue(parts.get(5).contains("exogenous_split = str(\"age\").split(\",\")"), parts.get(5));
        // empty optional settings give the defaults
        assertTrue(parts.get(6).contains("order=(int(1),int(1),int(0)), seasonal_order=None, trend=None"), parts.get(6));
        assertTrue(parts.get(6).contains("trend_offset=None") && parts.get(6).contains("cov_type=\"opg\""), parts.get(6));
        // steps was left empty, and the script forecasts with steps=int(1).
        assertTrue(parts.get(7).contains("model_fit.forecast(steps=int(1), exog=exog_df)"), parts.get(7));
        assertTrue(parts.get(8).contains("model_fit = model.fit(maxlags=int(2), trend=\"c\")"), parts.get(8));
        // The VAR forecast node takes steps=4 from its field, as opposed to the SARIMAX forecast
        // above.
        assertTrue(parts.get(9).contains("steps=int(4)"), parts.get(9));
        // no second input: no holidays frame
        assertFalse(parts.get(10).contains("df_holidays"), parts.get(10));
        assertTrue(parts.get(10).contains("df_10=prophet_model.fit(df)"), parts.get(10));
        // text settings reach the script as Python strings, and the model takes the parsed change points
        assertTrue(parts.get(10).contains("changepoints_str_split = \"2021-01-01,2021-06-01\".split(\",\")"), parts.get(10));
        assertTrue(parts.get(10).contains("strptime(date, \"%Y-%m-%d\")") && parts.get(10).contains("changepoints=changepoints_new,"), parts.get(10));
        assertTrue(parts.get(10).contains("tmp_custom_seasonality_split = \"name=monthly,period=30.5\".split(\",\")"), parts.get(10));
        assertTrue(parts.get(10).contains("add_country_holidays(country_name=\"IN\")"), parts.get(10));
        // The future frame is built from df_10, the frame of the Prophet fit node that is its
        // parent through edge 10>11.
        assertTrue(parts.get(11).contains("future = df_10.make_future_dataframe(periods=int(30),freq=\"D\",include_history=True)"), parts.get(11));
        assertTrue(parts.get(12).contains("forecast = df_11.predict(future)"), parts.get(12));
        // Cross-validation in node 13 reads df_10 through edge 10>13, not the prediction branch.
        assertTrue(parts.get(13).contains("df_cv = cross_validation(df_10, initial='730 days'"), parts.get(13));
    }

    /**
     * A scaler is fitted, then saved in one branch, while another branch loads a model and
     * transforms with it. A one-hot encoder works on its own branch off node 1.
     */
    @Test
    void sklearnFitSaveLoadAndTransform() throws Exception {
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {"fire.nodes.sklearn.preprocessing.NodeMinMaxScalarFitTransform", "feature_range=0, 1"},
            {"fire.nodes.sklearn.NodeModelSave", "path=/tmp/scaler.pkl"},
            {"fire.nodes.sklearn.NodeModelLoad", "path=dbfs:/models/scaler.pkl"},
            {"fire.nodes.sklearn.preprocessing.NodeMinMaxScalarTransform"},
            {"fire.nodes.sklearn.preprocessing.NodeOneHotEncoderFitTransform", "columnToTransform=city", "handleUnknown=ignore"}},
            "1>2", "2>3", "1>4", "4>5", "1>6"));
        // The feature range goes to the script as text and is split on commas in Python, not in
        // Java.
        assertTrue(parts.get(2).contains("range_array = \"0, 1\".split(\",\")"), parts.get(2));
        assertTrue(parts.get(2).contains("node2_2_model = min_max_scalar.fit(pd_df)"), parts.get(2));
        // the saved model is the one the fit node wrote
        assertTrue(parts.get(3).contains("with open(\"/tmp/scaler.pkl\", 'wb') as f:\n    pickle.dump(node2_2_model, f)\ndf_3 = df_2"), parts.get(3));
        // A dbfs: path is written as the local /dbfs/ path when the model is loaded.
        assertTrue(parts.get(4).contains("with open(\"/dbfs/models/scaler.pkl\", 'rb') as f:"), parts.get(4));
        // The loaded model is exposed as node4_4_model, and the node passes its input frame df_1
        // on unchanged.
        assertTrue(parts.get(4).contains("node4_4_model = loaded_model\ndf_4 = df_1"), parts.get(4));
        // the transform uses the model its parent loaded
        assertTrue(parts.get(5).contains("scaled_ndarray = node4_4_model.transform(pd_df)"), parts.get(5));
        assertTrue(parts.get(6).contains("preprocessing.OneHotEncoder(handle_unknown='ignore')"), parts.get(6));
        assertTrue(parts.get(6).contains("fit_transform(pd_df[['city']])") && parts.get(6).contains("spark_df = spark.createDataFrame(new_df)\ndf_6 = spark_df"), parts.get(6));
    }

    /**
     * This test uses the Workflow directly instead of generate, so it neither compiles the script
     * nor checks frame order.
     */
    @Test
    void h2oNodesWriteTheirPaths() throws Exception {
        Workflow wf = TestWorkflows.workflow(graph(new String[][] {PEOPLE,
            {"fire.nodes.h2o.NodeH2OMojoLoad", "path=dbfs:/models/gbm"},
            {"fire.nodes.h2o.NodeH2OGbm", "labelCol=salary", "exportCheckpointsDir=/tmp/checkpoints"}}, "1>2", "1>3"));
        String code = wf.generatePysparkCode().toString();
        // The dbfs: path becomes /dbfs/..., with /mojo_model appended to the configured directory.
        assertTrue(code.contains("model = H2OMOJOModel.createFromMojo(\"/dbfs/models/gbm/mojo_model\")"));
        assertTrue(code.contains("exportCheckpointsDir=\"/tmp/checkpoints\","), code);
        // execute loads the path as configured
        assertEquals("dbfs:/models/gbm", ((NodeH2OMojoLoad) wf.getNode(2)).getPath());
    }

    /**
     * The expectation nodes take per-column lists: min, max and mostly are matched to cols by
     * position.
     */
    @Test
    void dataQualityExpectations() throws Exception {
        String ge = "fire.nodes.ge.";
        Map<Integer, String> parts = generate(TestWorkflows.chain(PEOPLE,
            new String[] {ge + "NodeExpectColumnValuesToBeInBetween", "cols=[\"age\",\"salary\"]", "min=[\"18\",\"1000\"]",
                "max=[\"65\",\"9000\"]"},
            new String[] {ge + "NodeExpectColumnValuesToBeNull", "cols=[\"email\"]", "mostly=[\"0.2\"]"},
            new String[] {ge + "NodeExpectColumnValuesToBeUnique", "cols=[\"id\",\"name\"]", "mostly=[\"\"]"},
            new String[] {ge + "NodeExpectColumnValuesToNotBeNull", "cols=[\"name\"]", "mostly=[]"},
            new String[] {ge + "NodeExpectTableRowCountToBeBetween", "min=[\"1\",\"3\"]", "max=[\"10\"]"}));
        assertTrue(parts.get(2).contains("ge_df = SparkDFDataset(df_1, "), parts.get(2));
        // The second column, salary, uses index 1 of the min and max lists, named min_1 and max_1.
        assertTrue(parts.get(2).contains("max_1=[float(v) for v in [\"65\", \"9000\"]][1]\n"
                + "result = ge_df.expect_column_values_to_be_between('salary', min_1, max_1)"), parts.get(2));
        assertTrue(parts.get(3).contains("expect_column_values_to_be_null('email', mostly=0.2)"), parts.get(3));
        // A list holding one empty string gives mostly=1 for every column, one call per column.
        assertTrue(parts.get(4).contains("expect_column_values_to_be_unique('id', mostly=1)")
                && parts.get(4).contains("expect_column_values_to_be_unique('name', mostly=1)"), parts.get(4));
        // An empty mostly list also gives mostly=1.
        assertTrue(parts.get(5).contains("expect_column_values_to_not_be_null('name', mostly=1)"), parts.get(5));
        // The row-count limits are written as a list of floats from the field's JSON text.
        assertTrue(parts.get(6).contains("min_row_counts=[float(v) for v in [\"1\", \"3\"]]"), parts.get(6));
        // The expectation nodes pass their input frame through unchanged.
        assertTrue(parts.get(6).contains("df_6=df_5"), parts.get(6));
    }

    /**
     * Node 2 is passed as a split node, so its edges 2>3 (id 2) and 2>4 (id 3) must use df_2_2 and
     * df_2_3. Node 6 gets edges 5>6 then 1>6, and node 7 gets 1>7 then 5>7.
     */
    @Test
    void userCodeAndOptimization() throws Exception {
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {"fire.nodes.lpo.NodeOptimization", "dependentVar=salary", "mainVar=age", "priceCol=salary",
                "lossFunction=mape", "modelSavePath=/tmp/lpo", "last_n_for_test=2", "independentVars=[\"age\"]",
                "transformVars=[]", "adstockVars=[]", "modelList=[\"LinearRegression\"]"},
            {"fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 0"},
            {"fire.nodes.lpo.NodeOptimizationModelLoadAndScore", "path=/tmp/lpo", "mainVar=age", "mapLoopCol=city"},
            {"fire.nodes.etl.NodePySpark", "code=from fire.core import x\ndef myfn(spark, workflowContext, id, inDF, cust_dict):\n"
                + "    workflowContext.out(id, 'hi')\n    outDF = inDF.limit(2)\n    return outDF\n"},
            {"fire.nodes.code.NodeMultiInputPySpark", "code=from pyspark.sql import functions as F\n"
                + "def myfn(spark, workflowContext, id, inDFs, cust_dict):\n    outDF = inDFs[0].union(inDFs[1])\n    return outDF\n"},
            {"fire.nodes.code.NodeMultiInputPySpark", "code=def myfn(spark, workflowContext, id, inDFs, cust_dict):\n"
                + "    outDF = inDFs[0].join(inDFs[1], 'id')\n    return outDF\n# one frame out"}},
            "1>2", "2>3", "2>4", "1>5", "5>6", "1>6", "1>7", "5>7"), 2);
        // Settings reach the script as Python assignments: text in single quotes, lists as their
        // JSON text.
        assertTrue(parts.get(2).contains("dependentVar = 'salary'\n") && parts.get(2).contains("independentVars = [\"age\"]\n"), parts.get(2));
        // one frame per outgoing edge: the price curve to the first next node, the feature importances to the second
        assertTrue(parts.get(2).contains("df_2_2 = spark_df\ndf_2_3 = fi_sparkdf"), parts.get(2));
        // The row filter after the split node reads the edge-specific frame df_2_2, not df_2.
        assertTrue(parts.get(3).contains("df_3= df_2_2.filter(\"\"\"age > 0\"\"\")"), parts.get(3));
        assertTrue(parts.get(4).contains("path = '/tmp/lpo'") && parts.get(4).contains("pandas_df = df_2_3.toPandas()"), parts.get(4));
        // user code: the function is renamed per node, lines naming the engine are dropped
        assertTrue(parts.get(5).contains("def myfn5(spark: SparkSession, id: int, inDF: DataFrame = None, cust_dict: dict = {}):\n\n"
                + "    outDF = inDF.limit(2)\n    return outDF\ndf_5 = myfn5(spark,5,df_1,{})"), parts.get(5));
        // No line in the part mentions fire or workflowContext, so the import and the
        // workflowContext.out call are both gone.
        assertFalse(parts.get(5).contains("fire") || parts.get(5).contains("workflowContext"), parts.get(5));
        // inDFs[0] and inDFs[1] become df_5 and df_1, in the order of node 6's edges.
        assertTrue(parts.get(6).contains("from pyspark.sql import functions as F\ndf_6 = df_5.union(df_1)"), parts.get(6));
        // the last line of the code is kept, the return is not
        assertTrue(parts.get(7).contains("df_7 = df_1.join(df_5, 'id')\n# one frame out"), parts.get(7));
    }

    /**
     * Node 5 is a loop over distinct city values; its children, nodes 6 and 7, are generated
     * inside its body.
     */
    @Test
    void etlAndMlNodesWriteTheirFrames() throws Exception {
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {"fire.nodes.etl.NodeTransposeColumns", "keyCols=[\"id\"]", "dataCols=[\"age\",\"salary\"]",
                "inputColumnPropagation=false"},
            {"fire.nodes.ml.NodeLinearRegression", "labelCol=salary", "featuresCol=features", "maxIter=10", "tol=0.001",
                "regParam=0.1", "elasticNetParam=0", "fitIntercept=true", "standardization=false", "solver=auto"},
            {"fire.nodes.ml.NodeALS", "userCol=id", "itemCol=age", "ratingCol=salary", "rank=10", "maxIter=5"},
            {"fire.nodes.etl.NodeDistinctValuesLoop", "loopCols=[\"city\"]"},
            {"fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 1"},
            {"fire.nodes.h2o.NodeH2ODrf", "labelCol=salary", "foldCol=id"}},
            "1>2", "1>3", "1>4", "1>5", "5>6", "5>7"));
        // the loop's children are generated inside its for loop
        assertTrue(parts.get(5).contains("for i in range(len(dist_values)):\n") && parts.get(5).contains("    df_5  = temp_df\n"), parts.get(5));
        // The four-space indent shows the child filter sits inside the loop and reads the loop's
        // df_5.
        assertTrue(parts.get(6).contains("    df_6= df_5.filter(\"\"\"age > 1\"\"\")"), parts.get(6));
        assertTrue(parts.get(7).contains("\n    estimator.setFoldCol(\"id\")\n"), parts.get(7));
        assertTrue(parts.get(2).contains("input_column_propagation = False\n"), parts.get(2));
        // Both branches of the column-propagation choice assign df_2 at six spaces, inside a
        // nested block.
        assertTrue(parts.get(2).contains("      df_2 = df_1.selectExpr(all_select_cols)\n"), parts.get(2));
        assertTrue(parts.get(2).contains("      df_2 = df_1.selectExpr(all_exprs)\n"), parts.get(2));
        assertTrue(parts.get(3).contains("\nlinear = LinearRegression(labelCol=\"salary\", featuresCol=\"features\""), parts.get(3));
        // The ML fit nodes write a model variable and pass their input frame on as their own
        // frame.
        assertTrue(parts.get(3).contains("spark_model = linear.fit(df_1)\ndf_3=df_1"), parts.get(3));
        assertTrue(parts.get(4).contains("alsModel: ALSModel = als.fit(df_1)\ndf_4=df_1"), parts.get(4));
    }

    /**
     * All sixteen edges carry the multiInput anchor. Node 8 has six inputs, bound to temp views a
     * to f in the order of its edges.
     */
    @Test
    void joinsAndUnionsReadEveryInput() throws Exception {
        String etl = "fire.nodes.etl.";
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE, CITIES,
            {etl + "JoinOnColumns", "joinType=inner", "leftTableJoinColumn=[\"city\"]", "rightTableJoinColumn=[\"city\"]"},
            {etl + "NodeJoinUsingColumns", "joinCols=[\"city\"]", "joinType=left_outer"},
            {etl + "NodeJoinUsingSQL", "tempTables=[\"p\",\"c\"]", "sql=select p.id, c.state from p join c on p.city = c.city"},
            {etl + "NodeUnionAll"},
            {etl + "NodeUnionDistinct"},
            {etl + "NodeJoinUsingSQL", "tempTables=[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]", "sql=select f.city from f"}},
            "1>3:multiInput", "2>3:multiInput", "1>4:multiInput", "2>4:multiInput", "1>5:multiInput", "2>5:multiInput",
            "1>6:multiInput", "3>6:multiInput", "1>7:multiInput", "4>7:multiInput", "1>8:multiInput", "2>8:multiInput",
            "3>8:multiInput", "4>8:multiInput", "5>8:multiInput", "6>8:multiInput"));
        // Each JoinOnColumns view name carries the node id, here 3, so two such joins in one
        // script do not share views.
        assertTrue(parts.get(3).contains("df_1.createOrReplaceTempView(\"temp_left_table_join_3\")\n"
                + "df_2.createOrReplaceTempView(\"temp_right_table_join_3\")"), parts.get(3));
        assertTrue(parts.get(3).contains("FROM temp_left_table_join_3 INNER JOIN temp_right_table_join_3 ON (  "
                + "temp_left_table_join_3.city = temp_right_table_join_3.city  )"), parts.get(3));
        // The join-using-columns node extends its own frame df_4 with df_2. The read check in
        // generate requires df_4 to be assigned before this line.
        assertTrue(parts.get(4).contains("df_4 = df_4.join(df_2, [\"city\"], 'left_outer')"), parts.get(4));
        // The first two temp tables are bound to the node's inputs in edge order: p to df_1 and c
        // to df_2.
        assertTrue(parts.get(5).contains("df_1.createOrReplaceTempView(\"p\")\ndf_2.createOrReplaceTempView(\"c\")\n"
                + "df_5= spark.sql(\"\"\"select p.id, c.state from p join c on p.city = c.city\"\"\")"), parts.get(5));
        // a union writes its own frame: the first input stays as it was for the nodes after it
        assertTrue(parts.get(6).contains("df_6 = df_1.union(df_3)"), parts.get(6));
        assertTrue(parts.get(7).contains("df_7 = df_1.union(df_4).distinct()"), parts.get(7));
        // The last two inputs of node 8, nodes 5 and 6, are bound to views e and f.
        assertTrue(parts.get(8).contains("df_5.createOrReplaceTempView(\"e\")\ndf_6.createOrReplaceTempView(\"f\")"), parts.get(8));
    }

    /**
     * Node 7 is a split node, so edges 7>8 (id 7) and 7>9 (id 8) read df_7_7 and df_7_8. Each
     * other child of node 1 must read df_1 unchanged.
     */
    @Test
    void nodesChangingColumnsLeaveTheirParentsFrame() throws Exception {
        String etl = "fire.nodes.etl.";
        Map<Integer, String> parts = generate(graph(new String[][] {PEOPLE,
            {etl + "NodeExpressions", "outputCols=[\"age2\"]", "expressions=[\"age * 2\"]"},
            {etl + "NodeFilterAdvanced", "inputCol=age", "operator=isNotNull", "conditionValue=", "inputDateCol="},
            {etl + "NodeExplode", "inputCols=[\"name\"]"},
            {etl + "NodeStringToDate", "inputColName=joined", "inputColFormat=yyyy-MM-dd", "outputColName=joined_day",
                "outputColType=DATE"},
            {etl + "NodeRowFilter", "conditionExpr=age > 1"},
            {etl + "NodeUnique", "inputCols=[\"city\"]"},
            {etl + "NodeRowFilter", "conditionExpr=age > 2"},
            {etl + "NodeRowFilter", "conditionExpr=age > 3"},
            {etl + "NodeColumnsRename", "currentColNames=[\"name\",\"city\"]", "newColNames=[\"full_name\",\"\"]",
                "bulkType=add_prefix", "prefix=p_", "inputCols=[\"name\",\"age\"]"}},
            "1>2", "1>3", "1>4", "1>5", "1>6", "1>7", "7>8", "7>9", "1>10"), 7);
        // The node copies its parent into its own frame and then changes that copy, so df_1 stays
        // as read for its siblings.
        assertTrue(parts.get(2).contains("df_2 = df_1\n") && parts.get(2).contains("df_2=df_2.withColumn(\"age2\", F.expr(\"age * 2\""), parts.get(2));
        assertTrue(parts.get(3).contains("df_3 = df_3.filter(col(\"age\").isNotNull())"), parts.get(3));
        assertTrue(parts.get(4).contains("df_4 = df_4.withColumn(f\"{column_name}_explode\", explode(col(column_name)))"), parts.get(4));
        assertTrue(parts.get(5).contains("unix_timestamp(df_5[\"joined\"], \"yyyy-MM-dd\")"), parts.get(5));
        // A plain row filter reads df_1 directly, without copying it first.
        assertTrue(parts.get(6).contains("df_6= df_1.filter("), parts.get(6));
        // a node with one output per edge: unique rows to the first next node, the rest to the second
        assertTrue(parts.get(7).contains("df_7_7 = df_1.drop_duplicates([\"city\"]).orderBy([\"city\"])\n"
                + "df_7_8 = df_1.subtract(df_7_7)"), parts.get(7));
        // Each child of the split node reads the frame of the edge that links it.
        assertTrue(parts.get(8).contains("df_8= df_7_7.filter(") && parts.get(9).contains("df_9= df_7_8.filter("), parts.get(8) + parts.get(9));
        // the bulk rename works on the manual names, and a blank new name renames nothing, as in execute
        assertTrue(parts.get(10).contains("rename_map['name'] = 'full_name'\n") && !parts.get(10).contains("'city'"), parts.get(10));
        // After the manual renames, the prefix is applied to each listed input column, using its
        // already renamed name where one exists.
        assertTrue(parts.get(10).contains("for c in [\"name\", \"age\"]:\n    rename_map[c] = \"p_\" + rename_map.get(c, c)\n"), parts.get(10));
    }
}
