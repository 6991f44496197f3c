/*
 * Adds a string column to a Spark DataFrame by formatting an existing date column with a
 * configured pattern, either at run time or as generated PySpark code. execute validates the input
 * column and the output name, applies date_format, then hands the result to the next nodes.
 * getOutputSchema records the new column as a string with a text type.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.workflowengine.FireSchema.{MLType, Type}
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.functions._
import scala.beans.BeanProperty

/*Convert a date column to a string with specified format*/

class NodeDateToString() extends Node with Serializable {

    @BeanProperty var inputColName: String = ""
    @BeanProperty var outputColName: String = ""
    @BeanProperty var outputColFormat: String = ""

    def this(i: Int, nm: String) {
        this()
        id = i
        name = nm
    }

    /**
     * Trims all three arguments; execute and getOutputSchema trim the column names again, but
     * validate compares the stored names exactly as they are.
     */
    def this(i: Int, nm: String, inCol: String, outCol: String, format: String) {
        this(i, nm)
        this.inputColName = inCol.trim
        this.outputColName= outCol.trim
        this.outputColFormat = format.trim
    }

    /*validate the dynamically provided configuration*/
    def validate(jobContext: JobContext): Unit ={
        if (!dataFrame.schema.fieldNames.contains(inputColName)) {
            // The failure is reported to the workflow context before throwing, so the node stops
            // here without producing output.
            jobContext.workflowctx.outFailure(this, "Input column doesn't exist in the input Dataframe.")
            throw new Exception("Input column doesn't exist in the input Dataframe.")
        }
        else if (StringUtils.isBlank(outputColName) || dataFrame.schema.fieldNames.contains(outputColName)) {
            // A blank name or one already in the input schema is rejected, so withColumn never
            // replaces an existing column.
            jobContext.workflowctx.outFailure(this, "outputColName is invalid")
            throw new Exception("outputColName is invalid")
        }
    }

    override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
        val inputDF = getfirstinputdf(wf, this)
        val outputDF = getoutputdf(wf, this)
        var temp: String = ""

        temp = s"""from pyspark.sql.functions import *\n"""
        addCode(sb, temp, numTabs)
        // The emitted line refers to the input column as an attribute of the input DataFrame
        // variable and puts the format pattern in double quotes.
        temp = s"""$outputDF = $inputDF.withColumn("$outputColName",""" +
          s"""date_format($inputDF.$inputColName,"$outputColFormat"))"""
        addCode(sb, temp, numTabs)
    }

    @Override
    override def execute(jobContext: JobContext): Unit = {
        // validate runs first so a bad configuration fails before any column is added.
        validate(jobContext)
        val func = date_format(col(this.inputColName.trim), this.outputColFormat)
        val resultDF = dataFrame.withColumn(this.outputColName.trim, func)
        passDataFrameToNextNodesAndExecute(jobContext, resultDF)
    }

    /*Returns the expected output schema of the node for the given input schema*/
    override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
        // appending the output column with String type
        inputSchema.addColumn(this.outputColName.trim, Type.STRING, MLType.TEXT)

        inputSchema
    }

}
