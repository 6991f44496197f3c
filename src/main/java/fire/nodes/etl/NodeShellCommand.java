/*
 * Runs operating-system commands taken from a node property, then passes the unchanged input
 * DataFrame to the next nodes. `execute` splits the command text into pieces and calls
 * `processCommand` for each non-blank one in order. `processCommand` starts a process, drains its
 * stdout and stderr concurrently, and waits for it. A non-zero exit code is raised as an exception
 * holding the captured stderr, which stops the remaining commands.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeShellCommand extends NodeETL implements Serializable 
{
    private static final Logger logger = LoggerFactory.getLogger(NodeShellCommand.class);   
    
	private static final long serialVersionUID = 1L;
    
	// Properties
    public String shellCommand;
    /**
     * Passed to `String.split`, so it is read as a regular expression. With the default, "ls; pwd"
     * becomes two commands.
     */
    public String commandSplitter = ";";
    
    public NodeShellCommand() {
    }
    
	public NodeShellCommand(int i, String name) 
    {
		super(i, name);
	}
	
	public NodeShellCommand(int i, String name, String shellCommand) 
	{
		super(i, name);
		this.shellCommand = shellCommand;
	}
	
	// Can the node run synchronously
    @Override
    public boolean canRunSynchronous()
    {
        return true;
    }    
	    
    // Execute command(s)
    @Override
    public void execute(JobContext jobContext) throws Exception 
    {
        // No command text means the node only passes its input DataFrame along.
        if( shellCommand==null || shellCommand.trim().length() == 0 )
        {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
            return;
        }
        
        // Split multiple commands by the command splitter
        shellCommand = shellCommand.trim();
        // The trimmed text is stored back into the field before splitting. Empty pieces such as
        // the middle of "a;;b" are filtered out below.
        String arr[] = shellCommand.split(commandSplitter);
        
        // Process all commands
        for( int i=0; i < arr.length; i++ )
        {
            if( arr[i].trim().length() != 0 )
            {
                // Commands run one after another. An exception from one skips the rest and the
                // final hand-off.
                processCommand(jobContext,arr[i]);
            }
        }
        
        // Pass the input DF onto output DF and execute the output nodes
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
     
    // Process the given command
    private void processCommand(JobContext jobContext, String command) throws Exception
    {
        if( command == null || command.trim().length() == 0 )
            return;
        
        jobContext.workflowctx().out(this, "<b>Running Command :</b> " + command);
        
          /* Run the command */
            String output= ""; 
            try 
            {
                Process p =null;
                
                // On Windows, use cmd.exe for built-in commands
                if (System.getProperty("os.name").startsWith("Windows")) {
                    // Going through cmd.exe /c lets Windows built-in commands run.
                    String[] cmd = {"cmd.exe", "/c", command};
                    p = Runtime.getRuntime().exec(cmd);
                } else {
                    // `Runtime.exec(String)` splits the text on whitespace and starts the program
                    // directly, so quotes, pipes and redirections are not interpreted by a shell.
                    p = Runtime.getRuntime().exec(command);
                }
                
                try (BufferedReader stdInput = new 
                     BufferedReader(new InputStreamReader(p.getInputStream()));

                BufferedReader stdError = new BufferedReader(new 
                     InputStreamReader(p.getErrorStream()))) {

            // read any errors from the attempted command while the output is read
            StringBuffer stdErrorBuffer = new StringBuffer();
            // Stderr is drained on its own thread while stdout is read here, so a process that
            // fills one pipe does not block while the other is being read.
            Thread errorReader = new Thread(() -> {
                String line;
                try {
                    while ((line = stdError.readLine()) != null) {
                        stdErrorBuffer.append(line+"\n");
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            });
            errorReader.start();

            // read the output 
                 StringBuffer stdInputBuffer = new StringBuffer();
                 stdInputBuffer.append("<b>Standard Output of the command :</b> " + command + "\n");
                 
                 while ((output = stdInput.readLine()) != null)
                 {
                	 stdInputBuffer.append(output+"\n");
                 }
            // Joining before `waitFor` guarantees `stdErrorBuffer` is complete when it is used
            // below.
            errorReader.join();

            int exitCode = p.waitFor();

            String checkStatus = exitCode != 0 ? "FAILED" : "SUCCESS";
            
           // for logging purpose
           System.out.println("============> "+ checkStatus);
            
             // The plain `Exception` thrown here is not caught by the `IOException` handler below,
             // so it propagates to the caller. The command's stdout is then never written to the
             // workflow output.
             if(exitCode != 0)
             {
            	 stdErrorBuffer.insert(0, "<b>Standard Error Output of the command :</b> " + command + "\n");
            	 throw new Exception(stdErrorBuffer.toString());                 
             }

            jobContext.workflowctx().out(this, stdInputBuffer.toString(), 3);
            }
            
            } 
            catch (IOException e) 
            {
                // Covers failures to start or read the process, for example a program that cannot
                // be found. The error is logged, shown in the workflow output and rethrown.
                logger.info("Got Exception running : " + command +"\n");
                logger.error(e.getMessage());
                jobContext.workflowctx().out(this, e.toString(), 3);
                throw e;
            }
	}

}
