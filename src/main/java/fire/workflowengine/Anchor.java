package fire.workflowengine;

import java.io.Serializable;

/**
 * An input or output connection point of a node (Node.inputAnchors / outputAnchors). Edges
 * carry the anchor names themselves, so this type has no members yet.
 */
public class Anchor implements Serializable {

    private static final long serialVersionUID = 1L;

}
