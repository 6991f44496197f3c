/*
 * One parameter value bound to a node; defaults are node id -1, empty key and value, and type
 * STRING.
 */
package fire.workflowengine;

public class FireParameter {
	public int                nodeId;
	public String             key;
	public String             value;
    public FireSchema.Type    type;

	public FireParameter() {
		this.nodeId = -1;
		this.key    = "";
		this.value  = "";
		this.type   =  FireSchema.Type.STRING;
	}
}
