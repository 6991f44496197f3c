/*
 * Compares workflow nodes by their integer id, lowest first; Integer.compare cannot overflow as
 * subtracting the ids could.
 */
package fire.cachedataset;

import fire.workflowengine.Node;

import java.util.Comparator;

/**
 * Orders nodes by id, ascending.
 */
public class NodeIdComparator implements Comparator<Node> {

    @Override
    public int compare(Node a, Node b) {
        return Integer.compare(a.id, b.id);
    }
}
