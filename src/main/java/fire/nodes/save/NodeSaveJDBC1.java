/*
 * Writes the incoming DataFrame to a JDBC table using Spark's JDBC writer and passes it on
 * unchanged. execute normalizes the connection fields and registers a custom dialect. It then
 * builds connection Properties from the non-empty driver, user and password and the extra option
 * pairs, and adds the truncate option when it is not blank.
 */
package fire.nodes.save;

import fire.context.JobContext;
import fire.nodes.dataset.DatabricksDialect$;
import fire.util.parse.CleanField;

import java.io.Serializable;
import java.util.Properties;

import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.jdbc.JdbcDialects;

@SuppressWarnings("serial")
public class NodeSaveJDBC1 extends NodeSave implements Serializable{
	private static final long serialVersionUID = 1L;
	public String url = "";
	public String table = "";
	public SaveMode saveMode = SaveMode.Append;
	public String driver = "";
	public String user = "";
	public String password = "";
	public String truncate = "true";
	public String[] extraOptionsKeys = new String[] {};
	public String[] extraOptionsValues = new String[] {};
	
	public NodeSaveJDBC1() {
	}
	
	public NodeSaveJDBC1(int i, String nm) {
		super(i, nm);
	}
	
	public NodeSaveJDBC1(int i, String nm, String url, String table) {
		super(i, nm);
		this.url = url;
		this.table = table;
	}

	/**
	 * Each connection field goes through CleanField before use; the length checks in execute then
	 * leave out any that end up empty.
	 */
	private void cleanFields(){
		url = CleanField.setEmptyStringIfNullAndTrim(url);
		table = CleanField.setEmptyStringIfNullAndTrim(table);
		driver = CleanField.setEmptyStringIfNullAndTrim(driver);
		user = CleanField.setEmptyStringIfNullAndTrim(user);
		password = CleanField.setEmptyStringIfNullAndTrim(password);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception 
	{
		cleanFields();
		
		// The dialect is registered in the global JdbcDialects registry on every run, before the
		// write, so Spark can apply it to the URLs it accepts.
		JdbcDialects.registerDialect(DatabricksDialect$.MODULE$);
		Properties connectionProperties = new Properties();
		if (driver != null && driver.length() > 0)
		{	
			connectionProperties.setProperty("driver", driver);
		}
		if (user != null && user.length() > 0)
			connectionProperties.setProperty("user", user);
		if (password != null && password.length() > 0)
			connectionProperties.setProperty("password", password);

		// Extra options are applied only when the key and value arrays have the same length;
		// otherwise all of them are ignored. Pairs with a null or empty key or value are skipped,
		// so keys {batchsize, ""} with values {1000, x} set only batchsize=1000.
		if (extraOptionsKeys != null && extraOptionsKeys.length == extraOptionsValues.length) 
		{
			for (int i = 0; i < extraOptionsKeys.length; i++) 
			{
				if (extraOptionsKeys[i] != null && extraOptionsKeys[i].length() > 0 && extraOptionsValues[i] != null	&& extraOptionsValues[i].length() > 0)
				{
					connectionProperties.setProperty(extraOptionsKeys[i],	extraOptionsValues[i]);
				}
			}
		}
		
		
		// truncate defaults to "true"; in overwrite mode, Spark's JDBC writer uses it to empty the
		// existing table instead of dropping and recreating it, and a blank value leaves the
		// option unset.
		if (truncate != null && truncate.trim().length() > 0) {
			dataFrame.write()
					 .option("truncate", truncate.trim())
					 .mode(saveMode)
					 .jdbc(url, table, connectionProperties);
		} else {
			dataFrame.write()
					 .mode(saveMode)
					 .jdbc(url, table, connectionProperties);
		}

		jobContext.workflowctx().out(this,  "Output Table: \n" + table);
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
