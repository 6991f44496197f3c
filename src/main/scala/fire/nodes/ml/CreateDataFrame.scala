/*
 * Turns a model summary's parameter/value string pairs into a DataFrame of ModelInfo rows under
 * one model identifier, splitting the "Coefficients" entry into one row per coefficient.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.output.OutputModelSummary
import org.apache.spark.sql.DataFrame
import scala.collection.mutable._

object CreateDataFrame {

  def toDataFrame(jobContext: JobContext, model_identifier: String, outputModelSummary: OutputModelSummary): DataFrame = {

    val spark = jobContext.session

    import spark.implicits._

    val modelInfoList = MutableList[ModelInfo]()

    val contentArray = outputModelSummary.contentArray

    for (i <- 0 until contentArray.size()) {

      val parameter = contentArray.get(i).str1

      val value = contentArray.get(i).str2

      // Exact string match: only this spelling is split.
      if (parameter != "Coefficients") {

        modelInfoList += ModelInfo(model_identifier, parameter, value)

      } else {

        // the coefficient vector "[a,b,...]" becomes one row per element
        val coefficients = value.replace("[", "").replace("]", "").split(",")

        for (j <- 0 until coefficients.length) {

          // Numbering is zero-based, so "[0.5,1.2]" yields Coefficient0=0.5 and Coefficient1=1.2.
          val newparameter = "Coefficient" + j

          val newparametervalue = coefficients(j)

          modelInfoList += ModelInfo(model_identifier, newparameter, newparametervalue)

        }

      }

    }

    // An empty summary gives an empty DataFrame with the three ModelInfo columns.
    modelInfoList.toDF()

  }

}

case class ModelInfo(model_identifier: String, model_parameter: String, model_parameter_value: String)
