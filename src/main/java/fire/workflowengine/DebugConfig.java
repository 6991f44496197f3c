/*
 * Serializable holder of public debug settings with no behaviour; the int fields default to 0 and
 * executionStopped to false.
 */
package fire.workflowengine;

import java.io.Serializable;

public class DebugConfig implements Serializable {

    public int nodeId;
    public int rowCount;
    public int columnCount;
    public int sampleCount;
    public int showOnlySchema;
    public boolean executionStopped;

    private static final long serialVersionUID = 1L;

}
