/*
 * Runs one SQL text against a JDBC database as a workflow step, then hands the unchanged incoming
 * DataFrame to the next nodes. execute first replaces each ${key} placeholder in query with the
 * job's node-generated parameters. It then picks one of four private runners based on
 * statementType. Each runner opens its own connection through getConnection and executes once. On
 * failure it logs and wraps the error in a RuntimeException, and it closes the connection in
 * finally. The results are kept only in the executeDdl and executeDml fields or in local
 * variables, and none of them changes what is passed downstream.
 */
package fire.nodes.runrdbmssql;

import fire.context.JobContext;
import fire.nodes.etl.NodeETL;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSqlExecuter extends NodeETL {
	
	private static final Logger logger = LoggerFactory.getLogger(NodeSqlExecuter.class);

	private static final long serialVersionUID = 1L;

	/**
	 * getConnection uses these connection settings; the no-argument and two-argument constructors
	 * keep these defaults, while the eight-argument constructor replaces all of them.
	 */
	public String url = "jdbc:mysql://localhost:3306/emp_info?autoReconnect=true&allowMultiQueries=true&useSSL=false";
	public String user = "root";
	public String password = "root";
	public String driver = "";
	/**
	 * Must equal DDL, DML, STORED PROCEDURE or FUNCTION exactly, case included; any other value,
	 * including the empty default, runs no SQL but still passes the DataFrame on.
	 */
	public String statementType = "";
	public String query;
	/**
	 * Hold the result of the last executeDdl or executeDml call on this node: the update count,
	 * and whether the first result was a result set.
	 */
	public int executeDdl;
	public boolean executeDml;
	
	
	public NodeSqlExecuter() 
	{
		
	}

	public NodeSqlExecuter(int i, String nm) {
		super(i, nm);
	}
	
	public NodeSqlExecuter(int i, String nm, String url, String user, String password, String driver, String query,String statementType) 
	{
		super(i, nm);

		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.statementType = statementType;
		this.query = query;
		}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		logger.info(" Executing NodeSqlExecuter");
		// query must be non-null because replace is called on it; a placeholder with no matching
		// parameter stays in the text as written.
		String tmpQuery = query;
		
		//Pass in job parameters
		for(String key: jobContext.nodeGeneratedParameters.keySet()){
			String value = jobContext.nodeGeneratedParameters.get(key);
			// Each key replaces only the literal ${key}; with the parameter table=emp, SELECT *
			// FROM ${table} becomes SELECT * FROM emp.
			tmpQuery = tmpQuery.replace("${" + key + "}", value);
		}
		
		jobContext.workflowctx().out("Execute: " + tmpQuery);
		
		// These are separate ifs rather than an else-if chain, but the equals tests exclude each
		// other, so at most one runner fires.
		if("DDL".equals(statementType)){
			executeDdl(tmpQuery);
		}
		if("DML".equals(statementType)){
			executeDml(tmpQuery);
		}
		if("STORED PROCEDURE".equals(statementType)){
			executeSp(tmpQuery);
		}
		if("FUNCTION".equals(statementType)){
			executeFunction(tmpQuery);
		}

		// This is reached only when the chosen runner finished without throwing; a failed runner
		// rethrows, and the downstream nodes are not run.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
					
	}

	private Connection getConnection() throws Exception 
	{
	
		Connection conn = null;

		// driver must name a class on the classpath; with the empty default Class.forName throws,
		// and the calling runner rethrows that as a RuntimeException.
		Class.forName(driver).newInstance();
		
		conn = DriverManager.getConnection(url, user, password);

		if (Objects.isNull(conn))
			throw new Exception("Connection failed.");

	    logger.info("connecting");
	
		return conn;
	}

	public int executeDdl(String tmpQuery) 
	{
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// executeUpdate returns the affected row count for DML, or 0 for statements that
			// return nothing, such as most DDL; the count is stored in the field as well as
			// returned.
			executeDdl = stmt.executeUpdate(tmpQuery);
			stmt.close();
		} catch (Exception e) {
			logger.error("Got an exception! ");
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			if (Objects.nonNull(conn)) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return executeDdl;
	}

	private boolean executeDml(String tmpQuery) 
	{
		Connection conn = null;
		Statement stmt = null;

	
		try {

			conn = getConnection();
			stmt = conn.createStatement();

			// execute returns true only when the first result is a ResultSet, so an INSERT or
			// UPDATE leaves executeDml false.
			executeDml =  stmt.execute(tmpQuery);
			logger.info(executeDml+"dml");
			stmt.close();
		} catch (Exception e) {
			logger.error("Got an exception! ");
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
			
		} finally {
			if (Objects.nonNull(conn)) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}

		return executeDml;
	}

	private boolean executeSp(String tmpQuery) 
	{
		Connection conn = null;
		boolean executeSp=false;

		try {
		
			conn = getConnection();

			// tmpQuery must be call text that the driver accepts for prepareCall, such as {call
			// proc(1)}.
			CallableStatement callStmt = conn.prepareCall(tmpQuery);

			executeSp = callStmt.execute();
			
			callStmt.close();

		} catch (Exception e) {
			logger.error("Got an exception!");
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if (Objects.nonNull(conn)) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return executeSp;
	}

	private boolean executeFunction(String tmpQuery) 
	{
		Connection conn = null;
		Boolean executeFun = false;
		
		try 
		{
			conn = getConnection();
			CallableStatement cStmt = conn.prepareCall(tmpQuery);
			// Parameter 1 is registered as a BOOLEAN out parameter, so the call text must put the
			// return slot first, as in {? = call f(...)}; the value read back is returned, but
			// execute ignores it.
			cStmt.registerOutParameter(1, Types.BOOLEAN);
			cStmt.execute();
			executeFun = cStmt.getBoolean(1);
			cStmt.close();

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			if (Objects.nonNull(conn)) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}

		}
		return executeFun;
	}	
}
