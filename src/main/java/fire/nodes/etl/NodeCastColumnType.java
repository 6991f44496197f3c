/*
 * Casts a chosen set of columns to one target type, either in place or as extra columns with a
 * "-new" suffix. Execution builds a single select over the input schema. Code generation emits a
 * chain of PySpark withColumn calls. The output schema is adjusted to match the chosen mode.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.MLType;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCastColumnType extends Node implements Serializable  {

	private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeCastColumnType.class);

    /**
     * Column names are matched exactly when casting, but only case-insensitively when checked for
     * existence in execute.
     */
    public String[] inputCols;
    public Type outputColType = Type.STRING;
    public boolean replaceExistingCols=true;

    public NodeCastColumnType() {

    }

    public NodeCastColumnType(int id, String name) {
        super(id, name);
    }

    public NodeCastColumnType(int id, String name, String colNames, Type outputType) {
        super(id, name);
        // The names are split on single spaces, so consecutive spaces produce empty names;
        // getOutputSchema skips those.
        this.inputCols = colNames.split(" ");
        this.outputColType = outputType;
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        String temp="";


        CodeGenerationUtil.addCode(sb, "from pyspark.sql.types import * ", numTabs);
        // The Python cast text is built from this type's string form followed by "()", which
        // expects a class reachable through the wildcard pyspark.sql.types import.
        DataType dataType = FireSchema.getSparkSQLType(this.outputColType);

            

            // For inputCols {a, b} in replace mode, this emits df_cast = df.withColumn("a",
            // df["a"].cast(T())).withColumn("b", df["b"].cast(T())). In the other mode the targets
            // are "a-new" and "b-new".
            for(int i=0;i<this.inputCols.length;i++)
            {
                if(this.replaceExistingCols)
                {
                    if(i==0)
                        temp += "df_cast = " +inputDF + ".withColumn(\"" + this.inputCols[i] + "\", "+ inputDF +"[\""+this.inputCols[i]+"\"].cast(" + dataType + "()))";
                    else
                        temp += ".withColumn(\"" + this.inputCols[i] + "\", "+ inputDF +"[\""+this.inputCols[i]+"\"].cast(" + dataType + "()))";
                        
                }
                else
                {
                    if(i==0)
                        temp += "df_cast = " +inputDF + ".withColumn(\"" + this.inputCols[i] + "-new\", "+ inputDF +"[\""+this.inputCols[i]+"\"].cast(" + dataType + "()))";
                    else
                        temp += ".withColumn(\"" + this.inputCols[i] + "-new\", "+ inputDF +"[\""+this.inputCols[i]+"\"].cast(" + dataType + "()))";
                }
            }
            
            CodeGenerationUtil.addCode(sb, temp, numTabs);
            CodeGenerationUtil.addCode(sb, outputDF + "=df_cast", numTabs);
        

        
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        if (this.inputCols.length == 0) {
            throw new Exception("Input Column Name not specified");
        }
        
        final String[] dfColName=this.dataFrame.columns();
        ArrayList<String> dfColName_lower = new ArrayList<String>();
        for (String s:dfColName)
            dfColName_lower.add(s.toLowerCase());
        
        // A missing column is only logged; execution continues, and dfHelper simply casts nothing
        // for that name.
        for (String s: this.inputCols){
            if (!dfColName_lower.contains(s.toLowerCase()))
                logger.info("column name "+s+" does't exist");
        }
        
        Dataset<Row> outDf= this.dfHelper(this.dataFrame);
        
        passDataFrameToNextNodesAndExecute(jobContext, outDf);

    }

    public Dataset<Row> dfHelper(Dataset<Row> inDf) throws Exception {
        
        String[] columnNames = inDf.schema().names();

        DataType dataType = FireSchema.getSparkSQLType(this.outputColType);
        
        final List<String> columnsToConvert = Arrays.asList(this.inputCols);
        final List<String> columnList =  Arrays.asList(columnNames);
        List<org.apache.spark.sql.Column> selectExprs = new ArrayList<org.apache.spark.sql.Column>(); 
        Dataset<Row> df1;

        // Walks the input columns in their original order, so cast columns keep their position.
        // For columns [a, b, c], inputCols [b] and no replacement, the select is a, b, b-new, c.
        for (String cn: columnList) {
            if(columnsToConvert.contains(cn))
                if(this.replaceExistingCols)
                    selectExprs.add(functions.col(cn).cast(dataType).alias(cn));
                else
                {
                    selectExprs.add(functions.col(cn));
                    selectExprs.add(functions.col(cn).cast(dataType).alias(cn+"-new")); 
                }
            else
                selectExprs.add(functions.col(cn)); 
        }
        df1 = inDf.select(selectExprs.toArray(new org.apache.spark.sql.Column[0]));
        
        
        return df1;
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        int i=0;
        Type[] columnTypes = inputSchema.getColTypes();
        if(this.replaceExistingCols)
        {
            for(String colName : this.inputCols)
            {
                if(colName.trim().length() == 0)
                {
                    i++;
                    continue;
                }
                
                // The target type is written into the column-type array at the column's index;
                // unknown names, for which getColIdx returns -1, are left alone.
                int colIdx = inputSchema.getColIdx(colName);
                if(colIdx != -1)
                        columnTypes[colIdx] = this.outputColType;
                
                i++;
            }
        }
        else
        {
            for(String colName : this.inputCols)
            {
                int colIdx = inputSchema.getColIdx(colName);
                if(colName.trim().length() == 0 || colIdx == -1)
                {
                    i++;
                    continue;
                }
                
                // Each added column is tagged NUMERIC whatever the target type is.
                inputSchema.addColumn(colName+"-new", this.outputColType, MLType.NUMERIC);
                i++;
            }
        }

            return inputSchema;
    }
}
