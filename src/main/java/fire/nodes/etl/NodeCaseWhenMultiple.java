/*
 * Adds up to four derived columns to a data frame, each computed from a chain of when-condition
 * and value pairs with an optional final else. The same SQL builder serves two paths. One is
 * direct execution on a Spark temporary view. The other emits PySpark code that runs the
 * equivalent query. A group whose condition array is empty adds no column. Output-schema typing
 * guesses each new column's type from the literal text of its values.
 */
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

public class NodeCaseWhenMultiple extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * Each numbered group of four fields describes one output column. Conditions and values are
     * paired by index, and values must have at least as many entries as conditions.
     */
    public String[] whenConditions0 = {};
    public String[] values0 = {};
    public String outputCol0 = "";
    public String finallyElse0 = "";

    public String[] whenConditions1 = {};
    public String[] values1 = {};
    public String outputCol1 = "";
    public String finallyElse1 = "";

    public String[] whenConditions2 = {};
    public String[] values2 = {};
    public String outputCol2 = "";
    public String finallyElse2 = "";

    public String[] whenConditions3 = {};
    public String[] values3 = {};
    public String outputCol3 = "";
    public String finallyElse3 = "";


    public NodeCaseWhenMultiple() {

    }

    public NodeCaseWhenMultiple(int id, String name) {
        super(id, name);
    }

    /**
     * Emits Python that registers the first input as a temp view and assigns the result of
     * spark.sql to the output frame variable.
     */
    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf,int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        String fire_temp_table_case_when = "fire_temp_table_case_when_multiple_" + this.id;
        String temp = inputDF + ".createOrReplaceTempView(\"" + fire_temp_table_case_when + "\") \n";
        String sql = "select * ";

        String casestmt = "";
        // Groups are appended in order 0 to 3, so the output columns follow that order after all
        // input columns.
        for (int count = 0; count < 4; count++) {
            if (count == 0) {
                int l = this.whenConditions0.length;
                if (l > 0) {
                    casestmt = generateSql(this.whenConditions0, this.values0, this.finallyElse0);
                    sql += "," + casestmt + " as " + this.outputCol0.trim();
                }
            }
            if (count == 1) {
                int l = this.whenConditions1.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions1, this.values1, this.finallyElse1);
                    sql += "," + casestmt + " as " + this.outputCol1.trim();
                }

            }

            if (count == 2) {
                int l = this.whenConditions2.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions2, this.values2, this.finallyElse2);
                    sql += "," + casestmt + " as " + this.outputCol2.trim();
                }
            }
            if (count == 3) {
                int l = this.whenConditions3.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions3, this.values3, this.finallyElse3);
                    sql += "," + casestmt + " as " + this.outputCol3.trim();
                }
            }

        }
        sql += " from " + fire_temp_table_case_when;
        // Backslashes are escaped before double quotes, so the quote escapes are not themselves
        // doubled. A condition such as name = "x" ends up as name = \"x\" inside the Python string
        // literal.
        temp += outputDF + "= spark.sql(\"" + sql.replace("\\", "\\\\").replace("\"", "\\\"") + "\") \n";
        CodeGenerationUtil.addCode(sb, temp, numTabs);
    }

    /**
     * The main execute method.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {

        // Only group 0's output name is checked; groups 1 to 3 are not validated here.
        if (this.outputCol0.length() == 0) {
            throw new Exception("Output Column Name not specified");
        }
        String tempTable = "fire_temp_table_case_when_multiple" + this.id;
        this.dataFrame.registerTempTable(tempTable);
        String sql = "select * ";
        String casestmt = "";
        // Builds the same select list as the code generator, one aliased CASE expression per
        // non-empty group.
        for (int count = 0; count < 4; count++) {
            if (count == 0) {
                int l = this.whenConditions0.length;
                if (l > 0) {
                    casestmt = generateSql(this.whenConditions0, this.values0, this.finallyElse0);
                    sql += "," + casestmt + " as " + this.outputCol0.trim();
                }
            }
            if (count == 1) {
                int l = this.whenConditions1.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions1, this.values1, this.finallyElse1);
                    sql += "," + casestmt + " as " + this.outputCol1.trim();
                }

            }

            if (count == 2) {
                int l = this.whenConditions2.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions2, this.values2, this.finallyElse2);
                    sql += "," + casestmt + " as " + this.outputCol2.trim();
                }
            }
            if (count == 3) {
                int l = this.whenConditions3.length;
                if (l > 0) {
                     casestmt = generateSql(this.whenConditions3, this.values3, this.finallyElse3);
                    sql += "," + casestmt + " as " + this.outputCol3.trim();
                }
            }

        }
        sql += " from " + tempTable;

        Dataset<Row> result = jobContext.session().sql(sql);
        passDataFrameToNextNodesAndExecute(jobContext, result);

    }

    /**
     * Builds nested CASE expressions, not one flat CASE. For conditions {c1, c2}, values {v1, v2}
     * and else e it yields "case when c1 then v1 else case when c2 then v2 ELSE e END END".
     */
    public String  generateSql(String[] whenConditions, String[] values, String finallyElse)
    {
        boolean addElse = false;
        int numEnds = 0;
        String  casestmt = "";
        for(int i = 0; i < whenConditions.length; i++)
        {
            String whenCondition = whenConditions[i].trim();
            String value = values[i].trim();

            // A pair with a blank condition or a blank value is skipped entirely: it opens no CASE
            // and adds no END.
            if(whenCondition.length() != 0 && value.length() != 0) {
                if(addElse)
                {
                    casestmt += " else ";
                }
                casestmt += " case when ";
                casestmt += " " + whenCondition + " then " + value + " ";
                addElse = true;
                numEnds++;
            }
        }

        // The final ELSE lands after the last opened CASE, so it applies only when every condition
        // has failed.
        if(finallyElse.trim().length() > 0)
        {
            casestmt += " ELSE " + finallyElse.trim() + " ";
        }

        // One END is appended for each CASE opened, which closes the nesting.
        for(int i = 0; i < numEnds; i++)
        {
            casestmt += " END ";
        }

        return casestmt;
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

        for (int count = 0; count < 4; count++) {
            if (count == 0) {
                int l = this.whenConditions0.length;
                if (l > 0) {

                    // The column is typed STRING if any value or the else text contains a double
                    // quote, and INTEGER otherwise. It is always tagged NUMERIC.
                    Type typ  = Type.INTEGER;
                    for (int i = 0; i < this.values0.length; i++) {
                        if (this.values0[i].contains("\"") )
                            typ = Type.STRING;

                    }
                    if (this.finallyElse0.contains("\"" ))
                        typ = Type.STRING;
                    inputSchema.addColumn(outputCol0.trim(), typ, MLType.NUMERIC);
                }
            }
            if (count == 0) {
                int l = this.whenConditions1.length;
                if (l > 0) {

                    Type typ  = Type.INTEGER;
                    for (int i = 0; i < this.values1.length; i++) {
                        if (this.values1[i].contains("\"") )
                            typ = Type.STRING;

                    }
                    if (this.finallyElse1.contains("\"" ))
                        typ = Type.STRING;
                    inputSchema.addColumn(outputCol1.trim(), typ, MLType.NUMERIC);
                }
            }
            if (count == 0) {
                int l = this.whenConditions2.length;
                if (l > 0) {

                    Type typ  = Type.INTEGER;
                    for (int i = 0; i < this.values2.length; i++) {
                        if (this.values2[i].contains("\"") )
                            typ = Type.STRING;

                    }
                    if (this.finallyElse2.contains("\"" ))
                        typ = Type.STRING;
                    inputSchema.addColumn(outputCol2.trim(), typ, MLType.NUMERIC);
                }
            }
            if (count == 0) {
                int l = this.whenConditions3.length;
                if (l > 0) {

                    Type typ  = Type.INTEGER;
                    for (int i = 0; i < this.values3.length; i++) {
                        if (this.values3[i].contains("\"") )
                            typ = Type.STRING;

                    }
                    if (this.finallyElse3.contains("\"" ))
                        typ = Type.STRING;
                    inputSchema.addColumn(outputCol3.trim(), typ, MLType.NUMERIC);
                }
            }

        }
        return inputSchema;
    }

}
