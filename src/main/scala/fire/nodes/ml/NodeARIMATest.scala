/*
 * Declares a second transformer node class, also with no members.
 */
package fire.nodes.ml

class NodeARIMATest extends NodeTransformer with Serializable {

}
