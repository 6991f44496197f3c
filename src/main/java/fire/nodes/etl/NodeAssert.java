package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeAssert class.
 */
public class NodeAssert extends Node {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(NodeValidation.class);

    /**
     * the expression to evaluate.
     */
    public String expression = "count > 30";

    /**
     * Default constructor for NodeAssert.
     */
    public NodeAssert() {
    }

    /**
     * Constructor for NodeAssert.
     *
     * @param i  node id.
     * @param nm node name.
     */
    public NodeAssert(final int i, final String nm) {
        super(i, nm);
    }


    /**
     * Constructor for NodeAssert with parameters.
     *
     * @param i    node id.
     * @param name node name.
     * @param sp   not used.
     */
    public NodeAssert(final int i, final String name, final String sp) {
        this(i, name);
    }

    /**
     * Constructor for NodeAssert with parameters including a seed.
     *
     * @param i    node id.
     * @param name node name.
     * @param sp   not used.
     * @param seed not used.
     */
    public NodeAssert(final int i, final String name, final String sp, final Long seed) {
        this(i, name, sp);
    }

    public static void main(String[] args) throws Exception {
        ScriptEngine engine = getScriptEngine();
        Boolean result = (Boolean) engine.eval("var count1 = 3; var count2 = 6; count1 < 5; ");
        System.out.println(result);
    }

    /**
     * Evaluates the expression and passes the data frame to output 0 if it is true, otherwise to output 1.
     *
     * @param jobContext The job context.
     * @throws Exception If execution fails.
     */

    @Override
    public void execute(final JobContext jobContext) throws Exception {

        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = getScriptEngine();

        String script = "";
        for (String key : jobContext.nodeGeneratedParameters.keySet()) {
            String value = jobContext.nodeGeneratedParameters.get(key);
            script += "var " + key + " = " + value + "; ";
        }
        script += expression + ";";

        jobContext.workflowctx().out(this, "Evaluating Script : " + script);
        Boolean result = (Boolean) engine.eval(script);
        jobContext.workflowctx().out(this, "Script Evaluation Result : " + result);
        System.out.println(result);

        if (result)
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame, 0);
        else
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame, 1);

    }

    private static ScriptEngine getScriptEngine() {
        logger.info("Started getScriptEngine");
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("js");
        if (engine == null) {
            logger.info("In getScriptEngine, engine is null. Using the: jdk.nashorn.api.scripting.NashornScriptEngineFactory");
                try {
                    // Load the Nashorn factory by reflection
                    Class<?> factoryClass = Class.forName("jdk.nashorn.api.scripting.NashornScriptEngineFactory");
                    Object factory = factoryClass.getDeclaredConstructor().newInstance();
                    engine = (ScriptEngine) factoryClass.getMethod("getScriptEngine").invoke(factory);
                } catch (Exception e) {
                    logger.error("Nashorn is not available in Java 17: " + e.getMessage());
                    throw new IllegalStateException("No JavaScript engine is available", e);
                }
        }
        logger.info("finished getScriptEngine");
        return engine;
    }

}
