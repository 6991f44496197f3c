package fire.nodes.save

import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf, getoutputdf}
import fire.context.JobContext
import fire.workflowengine.{Node, Workflow}

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

/**
 * Save Excel: Save data frame to a single Excel
 **/
class NodeSaveExcel() extends Node with Serializable {

  // property defining the Excel dir path and file name
  @BeanProperty var path: String = ""

  //property defining the save mode (Overwrite/Append)
  @BeanProperty var saveMode: String = ""

  // property defining the Excel start address
  @BeanProperty var dataAddress: String = ""

  // NodeSaveExcel cannot be run synchronous
  override def canRunSynchronous(): Boolean = false

  // generate pyspark code for this node
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    // get input dataframe variable name
    val inputDF: String = getfirstinputdf(wf, this)
    // get output dataframe variable name
    val outputDF: String = getoutputdf(wf, this)

    // add imports
    addCode(sb, "#pip install openpyxl", numTabs);
    addCode(sb, "import pandas as pd", numTabs);
    addCode(sb, "import os", numTabs);

    // convert to pandas data frame
    addCode(sb,s"""pandas_df = """ + inputDF + """.toPandas()""", numTabs)

    // obtain writer, depending on save mode
    if (saveMode == "Append") {
      // mode 'a' appends to the workbook, and 'overlay' writes onto the existing sheet's cells.
      val temp2 = "writer = pd.ExcelWriter('" + path + "', engine='openpyxl',mode='a',if_sheet_exists='overlay')";
      addCode(sb, temp2, numTabs);
    } else if (saveMode == "Overwrite") {
      val temp2 = "writer = pd.ExcelWriter('" + path + "', engine='openpyxl',mode='w')";
      addCode(sb, temp2, numTabs);
    } else if (saveMode == "ErrorIfExists") {
      // check if file exists
      addCode(sb, "from os.path import exists", numTabs);
      // The generated script checks for the file before the writer is created, so an existing file
      // stops it before anything is written.
      addCode(sb, "if(os.path.exists('" + path + "')): raise Exception(\"path already exists!\")", numTabs)

      val temp2 = "writer = pd.ExcelWriter('" + path + "', engine='openpyxl',mode='w')";
      addCode(sb, temp2, numTabs);
    } else {
      val temp2 = "writer = pd.ExcelWriter('" + path + "', engine='openpyxl',mode='w')";
      addCode(sb, temp2, numTabs);
    }

    // perform writing of Excel file
    addCode(sb,s"""pandas_df.to_excel(writer, sheet_name='Sheet1')""", numTabs)
    addCode(sb, "writer.save()", numTabs);

    // The output variable refers to the same frame as the input, so downstream code sees unchanged
    // data.
    addCode(sb, outputDF + " = " + inputDF, numTabs)
  }

  // main method to execute node
  @throws[Exception]
  override def execute(jobContext: JobContext): Unit = {
    // replace special strings with generated content in path
    var newPath: String = path
    // Placeholders are resolved the same way as in the other save nodes. Unknown "${...}" tokens
    // remain in the path.
    jobContext.nodeGeneratedParameters.keySet().foreach {
      key => val value = jobContext.nodeGeneratedParameters.get(key)
        newPath = newPath.replace("${" + key + "}", value)
    }
    // saveMode is passed to Spark as a string, so it must be a mode name Spark's writer accepts.
    dataFrame
      .write
      .format("com.crealytics.spark.excel")
      .option("dataAddress", dataAddress)
      .option("header", "true")
      .option("useHeader", "true")
      .option("dateFormat", "yy-mmm-d")
      .option("timestampFormat", "yyyy-mm-dd hh:mm:ss")
      .mode(saveMode)
      .save(newPath)

    jobContext.workflowctx.out(this, "Output Path: " + newPath)

    // execute all connected nodes and pass dataFrame
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
