/*
 * Declares an empty class with no fields, methods or declared superclass.
 */
package fire.nodes.hbase;

public class NodeReadHBaseTest {
}
