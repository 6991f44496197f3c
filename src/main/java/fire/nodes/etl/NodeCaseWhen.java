package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.MLType;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Java Class - NodeCaseWhen - This file provides abstraction for the user
 * - That allows him to provide the When conditions in the node definition that will be translated to SQL to run the transformation
 */
public class NodeCaseWhen extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;

    public String[] whenConditions = {};
    public String[] values = {};

    public String outputCol = "";
    public String finallyElse = "";

    /**
     * Default constructor
     */
    public NodeCaseWhen() {

    }

    /**
     * Parameterized constructor
     *
     * @param id
     * @param name
     */
    public NodeCaseWhen(int id, String name) {
        super(id, name);
    }

    /**
     * Function  - generatePysparkCode
     * - Generates a spark SQL code that includes the case when condition
     *
     * @param sb
     * @param wf
     * @param numTabs
     * @throws Exception
     */
    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);


        String fireTempTableCaseWhen = "fire_temp_table_case_when_" + id;
        String temp = inputDF + ".createOrReplaceTempView(\"" + fireTempTableCaseWhen + "\")\n";

        String sql = "SELECT *, CASE ";
        for (int i = 0; i < this.whenConditions.length; i++) {
            sql += "WHEN " + this.whenConditions[i] + " THEN " + this.values[i] + " ";
        }

        if (this.finallyElse.trim().length() > 0) {
            sql += "ELSE " + this.finallyElse + " ";
        }
        sql += "END as " + this.outputCol.trim() + " FROM " + fireTempTableCaseWhen;

        temp += outputDF + " = spark.sql(\"" + sql.replace("\\", "\\\\").replace("\"", "\\\"") + "\")\n";
        temp += "spark.catalog.dropTempView(\"" + fireTempTableCaseWhen + "\")\n";
        CodeGenerationUtil.addCode(sb, temp, numTabs);

    }

    /**
     * Function - execute
     * - gets called when the spark session is avialable and its time to execute the node
     *
     * @param jobContext
     * @throws Exception
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {

        if (this.outputCol.length() == 0) {
            throw new Exception("Output Column Name not specified");
        }

        String tempTable = "fire_temp_table_case_when_" + this.id;
        this.dataFrame.registerTempTable(tempTable);
        String sql = generateSql();
        sql += " as " + this.outputCol.trim() + " from " + tempTable;

        Dataset<Row> result = jobContext.session().sql(sql);

        passDataFrameToNextNodesAndExecute(jobContext, result);

    }

    /**
     * generateSql
     * - Generates the SQL from the when conditions
     * @return
     */
    public String generateSql() {
        boolean addElse = false;
        int numEnds = 0;
        String sql = "select *, ";
        for (int i = 0; i < this.whenConditions.length; i++) {
            String whenCondition = this.whenConditions[i].trim();
            String value = this.values[i].trim();

            if (whenCondition.length() != 0 && value.length() != 0) {
                if (addElse) {
                    sql += " else ";
                }
                sql += " case when ";
                sql += " " + whenCondition + " then " + value + " ";
                addElse = true;
                numEnds++;
            }
        }

        if (this.finallyElse.trim().length() > 0) {
            sql += " ELSE " + this.finallyElse.trim() + " ";
        }

        for (int i = 0; i < numEnds; i++) {
            sql += " END ";
        }
        return sql;
    }

    /**
     * Function : getOutputSchema
     * - Returns the schema of the node based on the input schema
     *
     * @param workflow
     * @param inputSchema
     * @return Returns the schema of the node based on the input schema
     */
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        Type typ = Type.INTEGER;
        for (int i = 0; i < this.values.length; i++) {
            if (this.values[i].contains("\""))
                typ = Type.STRING;

        }

        if (this.finallyElse.contains("\""))
            typ = Type.STRING;

        inputSchema.addColumn(outputCol.trim(), typ, MLType.NUMERIC);
        return inputSchema;
    }

}
