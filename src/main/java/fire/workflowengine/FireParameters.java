/*
 * Growable list of FireParameter entries. add builds one entry from the node id, key, type and
 * value and appends it, keeping insertion order and allowing duplicate keys.
 */
package fire.workflowengine;

import java.util.ArrayList;

public class FireParameters {
	public ArrayList<FireParameter> parameters;

	public FireParameters() {
		this.parameters = new ArrayList<FireParameter>();
	}

	public void add(int nodeId, String key, FireSchema.Type type, String value) {
		FireParameter p = new FireParameter();
		p.nodeId = nodeId;
		p.key    = key;
		p.type   = type;
		p.value  = value;
		this.parameters.add(p);
	}
}
