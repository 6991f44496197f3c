package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;

import scala.collection.Seq;

/**
 * NodeExpressions provides a wrapper around the Spark "expr" function providing the 
 * ability to add new columns to a DataFrame in a workflow.
 */
public class NodeExpressions extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 
     * The names of the columns to be added to the dataFrame. This MUST be
     * the same length as "expressions"
     */
    public String[] outputCols;

    /** 
     * The Spark expression to calculate for the new column. This MUST
     * be the same length as "outputCols". Occurrences of ${key} are replaced
     * with the matching node generated parameter before evaluation.
     */
    public String[] expressions; 

    /** Names of the columns in the output schema */
    public String[] outputColNames = new String[0];

    /** Data types of the columns in the output schema */
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];

    /** Data formats of the columns in the output schema */
    public String[] outputColFormats = new String[0];

    /** "false" if only the output columns are to be kept; otherwise all
      * of the input columns are propagated into the output. */
    public String inputColumnPropagation = "";

    public NodeExpressions() {
        super();
    }

    public NodeExpressions(int id, String name) {
        super(id, name);
    }

    @Override
    public void generatePysparkCode(StringBuffer sparkCode, Workflow workflow, int tabCount) throws Exception {

        // The generated Python reassigns the node's DataFrame variable once per new column.
        String inputDF = CodeGenerationUtil.getfirstinputdf(workflow, this);
        String outputDF = CodeGenerationUtil.getoutputdf(workflow, this);
        // The node works on its own frame variable, so the parent's frame stays as it was for the
        // parent's other children.
        CodeGenerationUtil.addCode(sparkCode, outputDF + " = " + inputDF, tabCount);
        inputDF = outputDF;

        CodeGenerationUtil.addCode(sparkCode, "import pyspark.sql.functions as F\n", tabCount);

        // date/time expressions keep their type, everything else is cast to string
        for (int i = 0; i < outputCols.length; i++) {
            // Matching is case-insensitive. A date or timestamp expression keeps its Spark type,
            // while every other result is cast to string in the generated code. The loop runs over
            // outputCols, so expressions must be at least as long.
            if (expressions[i].toLowerCase().equals("current_date") || expressions[i].toLowerCase().equals("current_date()")
                    || expressions[i].toLowerCase().equals("current_timestamp") || expressions[i].toLowerCase().equals("current_timestamp()")
                    || expressions[i].toLowerCase().startsWith("to_date(") || expressions[i].toLowerCase().startsWith("add_months(")
                    || expressions[i].toLowerCase().startsWith("date_add(") || expressions[i].toLowerCase().startsWith("date_sub(")
                    || expressions[i].toLowerCase().startsWith("date_trunc(")) {

                String str = inputDF + "=" + inputDF + ".withColumn(" + "\"" + escapePython(outputCols[i]) + "\"" + ", " + "F.expr(" + "\"" + escapePython(expressions[i])
                        + "\"" + "))";
                CodeGenerationUtil.addCode(sparkCode, str, tabCount);
            }
            else {
                String str = inputDF + "=" + inputDF + ".withColumn(" + "\"" + escapePython(outputCols[i]) + "\"" + ", " + "F.expr(" + "\"" + escapePython(expressions[i])
                        + "\"" + ").cast(\"string\"))";
                CodeGenerationUtil.addCode(sparkCode, str, tabCount);
            } 
        }

        if (inputColumnPropagation.equals("false")) {
            StringBuilder cols = new StringBuilder();
            for (String col : outputCols) {
                cols.append(cols.length() == 0 ? "" : ", ").append("\"").append(escapePython(col)).append("\"");
            }
            CodeGenerationUtil.addCode(sparkCode, inputDF + "=" + inputDF + ".select(" + cols + ")", tabCount);
        }

        CodeGenerationUtil.addCode(sparkCode, outputDF + "=" + inputDF, tabCount);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        // Substitution works on a copy, so the configured expressions keep their ${key}
        // placeholders for later runs.
        String[] newExpressions = new String[expressions.length];

        for (int i = 0; i < expressions.length; i++) {
            String tempExpression = expressions[i];

            for (String key : jobContext.nodeGeneratedParameters.keySet()) {

                String value = jobContext.nodeGeneratedParameters.get(key);
                // String.replace swaps every literal occurrence, and a placeholder with no
                // matching parameter is left as written. A substituted value that itself contains
                // ${other} is replaced only if that key comes later in the map's iteration order.
                tempExpression = tempExpression.replace("${" +key + "}", value);
            }

            newExpressions[i] = tempExpression;
        }

        // withColumn replaces an existing column with the same name rather than adding a second
        // one.
        for (int i = 0; i < outputCols.length; i++) {
            if (newExpressions[i].toLowerCase().equals("current_date") || newExpressions[i].toLowerCase().equals("current_date()")
                    || newExpressions[i].toLowerCase().equals("current_timestamp") || newExpressions[i].toLowerCase().equals("current_timestamp()")
                    || newExpressions[i].toLowerCase().startsWith("to_date(") || newExpressions[i].toLowerCase().startsWith("add_months(")
                    || newExpressions[i].toLowerCase().startsWith("date_add(") || newExpressions[i].toLowerCase().startsWith("date_sub(")
                    || newExpressions[i].toLowerCase().startsWith("date_trunc(")) {

                dataFrame = dataFrame.withColumn(outputCols[i], functions.expr(newExpressions[i]));

            } else {
                dataFrame = dataFrame.withColumn(outputCols[i], functions.expr(newExpressions[i]).cast("string"));
            }
        }

        // columns of the output to keep when input columns are not propagated
        Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, outputCols);

        // Only the exact lowercase string "false" drops the input columns. The empty default and
        // any other value keep them all.
        if (inputColumnPropagation.equals("false")) {
            dataFrame = dataFrame.select(seq);
        }

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // The schema is built only from the configured output column names, types and formats. The
        // input schema passed in is not consulted.
        FireSchema outputSchema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        outputSchema.setColMLTypes();
        return outputSchema;
    }

    private static String escapePython(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
 
}
