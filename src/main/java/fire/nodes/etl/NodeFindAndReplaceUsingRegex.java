/*
 * Rewrites each listed column in place, replacing every regex match with a replacement pattern,
 * both when running on Spark and in the PySpark code it emits. For each column, the result goes
 * into a temporary column, the original is dropped and the temporary column is renamed back. The
 * column therefore keeps its name but moves to the end of the column order. Columns are processed
 * one after another, each on the result of the step before.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * NodeFindAndReplaceUsingRegex performs the Find and Replace operation on columns using regular expressions.
 */
public class NodeFindAndReplaceUsingRegex extends Node implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /** Input Columns in which to find and replace */
    public String[] inputCols;

    /**
     * Regex to search for and its replacement. Spark uses Java regex syntax, so the replacement
     * can refer to groups as $1.
     */
    public String searchPattern;
    public String replacePattern;

    public NodeFindAndReplaceUsingRegex() {
        super();
    }

    public NodeFindAndReplaceUsingRegex(int id, String name, String[] inputCols, String outputCol, String searchPattern,
            String replacePattern) {
        super(id, name);
        this.inputCols = inputCols;
        this.searchPattern = searchPattern;
        this.replacePattern = replacePattern;
    }

    @Override
    public void generatePysparkCode(StringBuffer sparkCode, Workflow workflow, int tabCount) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(workflow, this);
        String outputDF = CodeGenerationUtil.getoutputdf(workflow, this);

        CodeGenerationUtil.addCode(sparkCode, "import pyspark.sql.functions as F", tabCount); 

        String temp = "";
        // Backslashes are doubled before quotes are escaped, so each pattern survives unchanged
        // inside a single-quoted Python literal; for example, \d+ is written as \\d+.
        String searchPattern = this.searchPattern.replace("\\", "\\\\").replace("'", "\\'");
        String replacePattern = this.replacePattern.replace("\\", "\\\\").replace("'", "\\'");

        for (int i=0; i<inputCols.length;i++) {
            String inputCol = inputCols[i];
            // The first statement reads the input frame and later ones read the output frame, so
            // the replacements build on each other.
            if (i == 0) {
                temp = outputDF + " = " + inputDF + ".select('*', F.regexp_replace('"+inputCol+
                        "', '" + searchPattern + 
                        "', '" + replacePattern + 
                        "').alias('tempColName')).drop('" + inputCol + "').withColumnRenamed('tempColName', '" + inputCol + "')" + "\n";                
            } else {
                temp = temp + outputDF + " = " + outputDF + ".select('*', F.regexp_replace('"+inputCol+
                        "', '" + searchPattern + 
                        "', '" + replacePattern + 
                        "').alias('tempColName')).drop('" + inputCol + "').withColumnRenamed('tempColName', '" + inputCol + "')" + "\n";                
            }            
        }

        // All the statements, each ending in a newline, are added in a single addCode call.
        CodeGenerationUtil.addCode(sparkCode,temp, tabCount); 
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

        Dataset<Row> out = this.dataFrame;

        int i = 0;
        for (String cn : this.inputCols) {
            // Blank entries are skipped instead of being passed to col.
            if (cn.trim().length() == 0) {
                i++;
            } else {
                // The temporary name is the column name plus "-Temp", so "city" becomes
                // "city-Temp"; it is renamed back once the original column is dropped.
                String tempColName = newColumnName(cn);
                out = out.select(functions.col("*"), functions.regexp_replace(functions.col(cn), this.searchPattern, this.replacePattern).alias(tempColName)).drop(cn).withColumnRenamed(tempColName, cn);
            }
        }

        // execute next set of nodes
        passDataFrameToNextNodesAndExecute(jobContext, out);
    }

    private String newColumnName(String oldColumnName) {
        return oldColumnName + "-Temp";
    }
}
