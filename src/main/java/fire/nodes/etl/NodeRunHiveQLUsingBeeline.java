/*
 * Executes a HiveQL string with the beeline client through a generated shell script, streams the
 * script's output to the workflow context and, on success, passes the incoming dataframe
 * downstream unchanged. getHiveCommand builds one shell command line from hql and uses
 * isKerberosEnabled to decide whether beeline authenticates with a delegation token. execute logs
 * and reports that line, has writeHqlToTempFile save it as an executable script, runs the script
 * and turns a non-zero exit code into an exception.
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

public class NodeRunHiveQLUsingBeeline  extends NodeETL implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeRunHiveQLUsingBeeline.class);
    public String hql = "";
    private static final long serialVersionUID = 1L;
    private static final String hiveCommand = "beeline -e ";

    public NodeRunHiveQLUsingBeeline() {
    }

    public NodeRunHiveQLUsingBeeline(int i, String name) {
        super(i, name);
    }

    public NodeRunHiveQLUsingBeeline(int i, String name, String hql) {
        super(i, name);
        this.hql = hql;
    }

    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    public String getHiveCommand(JobContext jobContext) {

        // The whole statement is made one line for beeline's -e argument; trimming happens before
        // the semicolon check so trailing spaces do not hide an existing ';'.
        String temp = hql.replace("\n", " ");
        temp = temp.trim();

        if (!temp.endsWith(";")) {
            temp = temp + ";";
        }

        // Escape characters that are special inside a double-quoted shell string
        temp = temp.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");

        // Because backslashes are escaped before quotes, dollars and backticks, each inserted
        // escape stays single; e.g. a`b$c becomes a\`b\$c;, which the shell hands to beeline as
        // a`b$c;.
        String command = "";
        // Without Kerberos beeline connects with just -u; with it, -a delegationToken is added.
        // The URL sits in single quotes so the shell expands none of it.
        if (isKerberosEnabled(jobContext)) {
            command = "beeline -a delegationToken -u '" + quoteForSingleQuotes(jobContext.JDBC_DB_URL) + "' -e   \"" + temp + "\"";
        } else {
            command = "beeline -u '" + quoteForSingleQuotes(jobContext.JDBC_DB_URL) + "' -e   \"" + temp + "\"";
        }

        return command;
    }

    // Escape single quotes so the value stays inside a single-quoted shell string
    private static String quoteForSingleQuotes(String value) {
        // Example: x'y becomes x'\''y, which the shell reads back as x'y inside the surrounding
        // single quotes.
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

        // A null context counts as Kerberos-enabled.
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
                // Any value containing kerberos in any letter case returns true; a missing setting
                // falls through to false.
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
        logger.info("Full HIVE Command : " + fullHiveCommand);
        // The full command, JDBC URL included, is reported to the workflow context before the
        // script is written.
        jobContext.workflowctx().out(this, "Running Hive QL : " + fullHiveCommand);

        String scriptFile = writeHqlToTempFile(fullHiveCommand);
        try {

            logger.info("Executing script file" + scriptFile);
            // With standard error merged into standard output, everything the script prints
            // arrives through stdInput, and the separate error stream reads as already at its end.
            p = new ProcessBuilder(scriptFile).redirectErrorStream(true).start();

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            StringBuffer stdInputBuffer = new StringBuffer();
            stdInputBuffer.append("Standard Output of the command : " + fullHiveCommand + "\n");
            // Each pass reads standard output to end of stream and then sends the collected text
            // to the workflow context; the output buffer persists across passes while the error
            // buffer starts fresh each time.
            while (p.isAlive()) {
                while ((output = stdInput.readLine()) != null) {
                    // Past 15000 characters, lines are still consumed but dropped, so the process
                    // is not left writing to a full pipe.
                    if (stdInputBuffer.length() > 15000) {
                        logger.info("## Input Buffer length is > 15000:\n");
                        continue;
                    }
                    stdInputBuffer.append(output + "\n");
                }

                StringBuffer stdErrorBuffer = new StringBuffer();
                stdErrorBuffer.append("\nStandard Error Output of the command : " + fullHiveCommand + "\n");
                while ((output = stdError.readLine()) != null) {
                    if (stdErrorBuffer.length() > 15000) {
                        logger.info("#### Error Buffer length is > 15000: #### \n");
                        continue;
                    }
                    stdErrorBuffer.append(output + "\n");
                }

                String str = stdInputBuffer.toString() + stdErrorBuffer.toString();
                jobContext.workflowctx().out(this, str, 3);
            }
        } catch (Exception e) {
            logger.info("Got Exception running : " + fullHiveCommand + "\n");
            logger.error(e.getMessage());
            jobContext.workflowctx().out(this, e.toString(), 3);
            // The exception is rethrown only if the process never started; otherwise the exit code
            // below decides the outcome.
            if (p == null) {
                throw e;
            }
        } finally {
            // All three process streams are closed whether reading finished or failed.
            if (p != null) {
                p.getInputStream().close();
                p.getErrorStream().close();
                p.getOutputStream().close();
            }
        }

        // waitFor blocks until the script exits; any non-zero code fails the node.
        if (p.waitFor() != 0) {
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
        // chmod makes the script runnable, since ProcessBuilder starts the file itself and relies
        // on its #!/bin/sh line.
        Runtime.getRuntime().exec("chmod a+x " + scriptPath);

        // Sleep for ten seconds
        Thread.sleep(10000);
        return scriptPath;

    }

}
