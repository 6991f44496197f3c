/*
 * Runs a HiveQL string through the beeline command-line client as a side step in a workflow, then
 * hands the unchanged incoming dataframe to the next nodes. getHiveCommand turns hql into a single
 * shell command line and picks delegation-token authentication when isKerberosEnabled reports
 * Kerberos. execute has writeHqlToTempFile save that line as a shell script under
 * /tmp/fire/scripts, runs the script and sends its merged output to the workflow context. A
 * non-zero exit code fails the node.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.util.io.WriteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRunHiveQL  extends NodeETL implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeRunHiveQL.class);
    public String hql = "";
    private static final long serialVersionUID = 1L;
    private static final String hiveCommand = "beeline -e ";

    public NodeRunHiveQL() {
    }

    public NodeRunHiveQL(int i, String name) {
        super(i, name);
    }

    public NodeRunHiveQL(int i, String name, String hql) {
        super(i, name);
        this.hql = hql;
    }

    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    public String getHiveCommand(JobContext jobContext) {

        // Newlines are flattened to spaces so the statement fits in the single -e argument, and a
        // trailing semicolon is added when missing.
        String temp = hql.replace("\n", " ");
        temp = temp.trim();

        if (!temp.endsWith(";")) {
            temp = temp + ";";
        }

        // Escape characters that are special inside a double-quoted shell string
        temp = temp.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");

        // Backslashes were escaped first so the backslashes added for quotes, dollars and
        // backticks are not doubled; e.g. select "a$b" becomes select \"a\$b\"; inside the double
        // quotes below.
        String command = "";
        // The JDBC URL goes inside single quotes, where the shell expands nothing, and the query
        // goes inside double quotes after -e.
        if (isKerberosEnabled(jobContext)) {
            command = "beeline -a delegationToken -u '" + quoteForSingleQuotes(jobContext.JDBC_DB_URL) + "' -e   \"" + temp + "\"";
        } else {
            command = "beeline -u '" + quoteForSingleQuotes(jobContext.JDBC_DB_URL) + "' -e   \"" + temp + "\"";
        }

        return command;
    }

    // Escape single quotes so the value stays inside a single-quoted shell string
    private static String quoteForSingleQuotes(String value) {
        // Each quote inside the value becomes '\'' which closes the quoted string, adds an escaped
        // quote and reopens it; e.g. a'b becomes a'\''b. A null value stays null, which string
        // concatenation prints as the text null.
        return value == null ? null : value.replace("'", "'\\''");
    }


    public static void main(String args[]) {

        // Test getHiveCommand
        NodeRunHiveQLUsingBeeline nodeRunHiveQLUsingBeeline = new NodeRunHiveQLUsingBeeline();
        nodeRunHiveQLUsingBeeline.hql = "show table;";
        nodeRunHiveQLUsingBeeline.getHiveCommand(null);

        isKerberosEnabled(null);

    }

    public static boolean isKerberosEnabled(JobContext jobContext) {

        // A missing context is treated as Kerberos-enabled.
        if (jobContext == null) {
            return true;
        }

        Configuration configuration = jobContext.session().sparkContext().hadoopConfiguration();
        if (configuration != null) {
            // Check if kerberos is enabled
            // In case of kerberos enabled environment, we require delegationToken to be passed
            String authentication = configuration.get("hadoop.security.authentication");
            if (authentication != null) {
                authentication = authentication.toLowerCase();
                // Matching is a case-insensitive substring test, so KERBEROS and Kerberos both
                // count; an unset value or simple yields false.
                if (authentication.contains("kerberos")) {
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        String output = "";
        Process p = null;
        String fullHiveCommand = getHiveCommand(jobContext);

        String scriptFile = writeHqlToTempFile(fullHiveCommand);
        BufferedReader stdInput = null;
        try {

            logger.info("Executing script file {}", scriptFile);
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(scriptFile);
            processBuilder.redirectErrorStream(true); // Merge standard error with standard out so that we do not have to read the error separately
            p = processBuilder.start();

            // Output is read only if the process is still running at this check; reading to end of
            // stream also waits until the script closes its output.
            if (p.isAlive()) {

                stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

                logger.info("Reading from standard input");

                StringBuilder stdInputBuffer = new StringBuilder();
                stdInputBuffer.append("Standard Output \n");
                while ((output = stdInput.readLine()) != null) {
                    // Once the buffer holds 25000 characters, further lines are still read, which
                    // keeps the pipe drained, but they are no longer stored.
                    if (stdInputBuffer.length() >= 25000) {
                        logger.info("## Input Buffer length is > {} ", 25000);
                        continue;
                    }
                    stdInputBuffer.append(output + "\n");
                }

                String str = stdInputBuffer.toString();
                logger.info("Sending results to the server");
                jobContext.workflowctx().out(this, str, 3);
            }
        } catch (Exception e) {
            logger.info("Got Exception running : " + fullHiveCommand + "\n");
            logger.error(e.getMessage());
            jobContext.workflowctx().out(this, e.toString(), 3);
            // Only a failure before the process started is rethrown; otherwise execution falls
            // through to the exit-code check below.
            if (p == null) {
                throw e;
            }
        } finally {
            if (stdInput != null) {
                stdInput.close();
            }
        }

        // waitFor blocks until the script ends; a non-zero exit fails the node, and on success the
        // incoming dataframe goes on unchanged.
        if (p.waitFor() == 0) {
            logger.info("Run Hive QL Using Beeline completed successfully");
        } else {
            logger.info("Run Hive QL Using Beeline failed : exit value : " + p.exitValue());
            throw new Exception("Run Hive QL Using Beeline failed");
        }

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

    }

    private static String writeHqlToTempFile(String fullHiveCommand) throws Exception {

        String script = "#!/bin/sh\n\n";
        script += fullHiveCommand + "\n\n";

        WriteFile.createScriptDirs();
        File file = WriteFile.writeToNewFileInDir("/tmp/fire/scripts", "hql-", ".sh", script);

        String scriptPath = file.getAbsolutePath();
        // Execute permission is needed because ProcessBuilder launches the script file directly
        // and relies on its #!/bin/sh line.
        Runtime.getRuntime().exec("chmod a+x " + scriptPath);

        // Sleep for ten seconds
        Thread.sleep(10000);
        return scriptPath;

    }

}
