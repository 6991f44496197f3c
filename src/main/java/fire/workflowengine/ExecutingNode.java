/*
 * Keeps, per thread, which workflow node is running. set records the context, node id and name for
 * the calling thread, get returns that record or null when none is set, and clear removes it.
 */
package fire.workflowengine;

public final class ExecutingNode {
    private static final ThreadLocal<ExecutingNode> CURRENT = new ThreadLocal<>();

    public final WorkflowContext context;
    public final int nodeId;
    public final String nodeName;

    private ExecutingNode(WorkflowContext context, int nodeId, String nodeName) {
        this.context = context;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public static void set(WorkflowContext context, int nodeId, String nodeName) {
        CURRENT.set(new ExecutingNode(context, nodeId, nodeName));
    }

    /**
     * Call once the node finishes, or a reused thread still reports the previous node to later
     * work.
     */
    public static void clear() {
        CURRENT.remove();
    }

    public static ExecutingNode get() {
        return CURRENT.get();
    }
}
