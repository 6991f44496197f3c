/*
 * Another empty hbase node class, holding no fields or methods yet.
 */
package fire.nodes.hbase;

public class NodeSaveHBase {
}
