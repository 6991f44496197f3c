/*
 * Starts a local process from pythonPath and pythonScript and collects its standard output and
 * standard error. Both are sent as one text to the workflow context's output with the value 3. The
 * incoming DataFrame is then passed unchanged to the next nodes, also when an IOException stops
 * the process from running.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePythonScript extends NodeETL implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(NodePythonScript.class);
    private static final long serialVersionUID = 1L;
    public String pythonScript;
    public String output;
    public String outputCol = "list";
    public String pythonPath="";

    @Override
    public boolean canRunSynchronous()
    {
        return true;
    }

    public NodePythonScript()
    {

    }

    public NodePythonScript(int nodeId, String name) {
        super(nodeId, name);
    }


    public NodePythonScript(int nodeId, String name, String pythonScript, String pythonPath) {
        super(nodeId, name);
        this.pythonScript = pythonScript;
        this.pythonPath = pythonPath;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        try {
            // The command is pythonPath, a space, then pythonScript, and Runtime.exec splits it on
            // whitespace. With the default empty pythonPath, the script path alone becomes the
            // program.
            Process p = Runtime.getRuntime().exec(pythonPath + " " + pythonScript);

            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {

            StringBuffer stdErrorBuffer = new StringBuffer();
            stdErrorBuffer.append("\nStandard Error Output of the input script : " + pythonScript + "\n");
            // Standard error is drained on its own thread while this thread reads standard output,
            // so neither pipe can fill up and stall the process. StringBuffer is used because the
            // other thread appends to it.
            Thread errorReader = new Thread(() -> {
                String line;
                try {
                    while ((line = stdError.readLine()) != null) {
                        stdErrorBuffer.append(line + "\n");
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            });
            errorReader.start();

            StringBuffer stdInputBuffer = new StringBuffer();
            stdInputBuffer.append("Standard Output of the input script : " + pythonScript + "\n");
            // Reads until the process closes its output, so the loop ends with the output field
            // set to null.
            while ((output = stdInput.readLine()) != null) {
                stdInputBuffer.append(output + "\n");
            }
            // Joining before combining ensures every stderr line has been appended before the
            // buffer is read.
            errorReader.join();

            p.waitFor();

            // The stdout section comes first, followed by the stderr section.
            String combined = stdInputBuffer.toString()  + stdErrorBuffer.toString();
            jobContext.workflowctx().out(this, combined, 3);
            }
        }catch(IOException e){
            // Catches an IOException from starting the process or reading its streams and sends
            // its text to the workflow output in place of the script output. Execution still falls
            // through to pass the DataFrame on.
            logger.info("Got Exception running : " + pythonScript + "\n");
            logger.error(e.getMessage(), e);
            jobContext.workflowctx().out(this, e.toString(), 3);
        }

        //call next node and start its processing.
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}
