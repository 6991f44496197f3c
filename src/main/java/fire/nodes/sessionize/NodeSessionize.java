/*
 * Assigns session numbers to events per IP address. execute keeps only the IP and timestamp
 * columns, groups rows by IP value and sorts each group's timestamps. It emits one IPSession per
 * event, and the sessionId rises whenever the gap to the previous event exceeds 30 minutes. The
 * resulting IPSession beans become the output dataframe passed to the next nodes.
 */
package fire.nodes.sessionize;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;
import scala.collection.Seq;

public class NodeSessionize extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
	{
		// the rows built in execute: one (ip, sessionId) per event
		FireSchema schema = new FireSchema();
		schema.addColumn("ip", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		schema.addColumn("sessionId", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		return schema;
	}

	/**
	 * Column names read in execute; given the casts there, their values must be a String IP and a
	 * java.sql.Timestamp.
	 */
	String ipColumn = "ipcolumn";
	String tsColumn = "ts";

	int diffTimeInMs = 1000;

	public NodeSessionize() {
	}

	public NodeSessionize(int nodeId, String nodeName, String ipColumn, String tsColumn) {
		super(nodeId,nodeName);
		this.ipColumn = ipColumn;
		this.tsColumn = tsColumn;
	}

	
	/**
	 * execute node: 
	 * groups the rows by IP, sorts each group's timestamps and starts a new session
	 * whenever the gap between consecutive timestamps exceeds 30 minutes
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception
	{
		 	
	    	String [] columns = { this.ipColumn, this.tsColumn };
	    	Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, columns);
	    	Dataset<Row> df = dataFrame.select(seq);

	    	// Copied into locals so the Spark lambdas capture only these strings rather than the
	    	// enclosing node.
	    	String ipcol = this.ipColumn;
	    	String tscol = this.tsColumn;

	    	// groupBy gathers all rows of one IP into a single group, so that group's timestamps
	    	// can be sorted together in memory.
	    	JavaPairRDD<String, Iterable<Row>> pairRDD = df.javaRDD().groupBy((Function<Row, String>) s -> (String) s.getAs(ipcol));

	    	
	    	JavaRDD<IPSession> rdd = pairRDD.flatMap((FlatMapFunction<Tuple2<String, Iterable<Row>>, IPSession>) tuples -> {
	    	    LinkedList<IPSession> sessions = new LinkedList<>();
	    	    ArrayList<Timestamp> arrayList = new ArrayList<Timestamp>();

	    	    Iterable<Row> iterable = tuples._2();
	    	    for (Row row : iterable) {
	    	      Timestamp ts = (Timestamp) row.getAs(tscol);
	    	      arrayList.add(ts);
	    	    }
	    	    String ip = tuples._1();
	    	    
	    	    // it will sort by ascending order
	    	    Collections.sort(arrayList);
	    	    // Session numbers restart at 0 for each IP, so a sessionId is only unique together
	    	    // with its ip.
	    	    int sessionId = 0;
	    	    // the first event opens session 0
	    	    if (!arrayList.isEmpty()) {
	    	      IPSession first = new IPSession();
	    	      first.ip = ip;
	    	      first.sessionId = sessionId;
	    	      sessions.add(first);
	    	    }
	    	    // use time elapsed since 1970 Jan 1, get diff
	    	    for (int i = 1; i < arrayList.size(); i++){
	    	      Timestamp thisLine = arrayList.get(i);
	    	      Timestamp prevLine = arrayList.get(i - 1);
	    	      // 30*60*1000 is 1,800,000 ms. Events at 10:00, 10:20 and 10:55 give sessions 0,
	    	      // 0 and 1, because only the 35-minute gap exceeds the limit. A gap of exactly 30
	    	      // minutes stays in the same session.
	    	      if (thisLine.getTime() - prevLine.getTime() > 30*60*1000){
	    	        sessionId++;
	    	      }
	    	      IPSession ipSession = new IPSession();
	            ipSession.ip = ip;
	            ipSession.sessionId = sessionId;
	    	      sessions.add(ipSession);
	    	    }
	    	    return sessions.iterator();
	    	  });

	    	// Convert to Dataframe
	    	Dataset<Row> result = jobContext.session().createDataFrame(rdd, IPSession.class);
		
	    	// once dataframe has been created, call this
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}


}
