/*
 * Declares a transformer node class that adds no members of its own.
 */
package fire.nodes.ml

class NodeARIMA extends NodeTransformer with Serializable {

}
