/*
 * Adds or replaces columns computed from SQL expressions, running one select per pair of
 * outputCols and expressions matched by index. Each step re-registers its result under the same
 * temp table name, tempTable_ plus the node id, so a later expression can use columns produced by
 * an earlier one.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtilScala;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeSQLExpression extends NodeETL implements Serializable {

	public String[] outputCols = new String[0];
	public String[] expressions = new String[0];

	public NodeSQLExpression() {
	}
	public NodeSQLExpression(int i, String name) {
		super(i,name);
	}

	public NodeSQLExpression(int i, String nm,  String[] outputCols, String[] expressions) {
		super(i,nm);
		this.outputCols = outputCols;
		this.expressions = expressions;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		String tableName = "tempTable_"+id;
		dataFrame.registerTempTable(tableName);

		Dataset<Row> out = dataFrame;

		dataFrame.schema();

		for(int i=0; i<outputCols.length; i++){
			//check if the output col exists in the dataframe, if so drop it.
			boolean exist = doesExist(dataFrame, outputCols[i]);

			// An existing column is computed under a __temp name, the original is dropped and the
			// temp column renamed, since select * with the same alias would give two columns of
			// that name; the replaced column ends up last. Existence is checked against the
			// incoming dataframe. Example: total from price*qty runs select *,price*qty as total
			// from tempTable_5.
			if(exist){
				String tempColName = outputCols[i]+"__temp";
				out = jobContext.session().sql("select *,"+expressions[i]+" as "+tempColName+" from "+ tableName);

				out = out.drop(outputCols[i]);

				out = out.withColumnRenamed(tempColName, outputCols[i]);
			}
			else{
				out = jobContext.session().sql("select *,"+expressions[i]+" as "+outputCols[i]+" from "+tableName);
			}
			out.registerTempTable(tableName);
		}

		passDataFrameToNextNodesAndExecute(jobContext, out);
	}

	private boolean doesExist(Dataset<Row> ds, String col){
		return SchemaUtilScala.hasColumn(ds, col);
	}

}
