package fire.nodes.util

// A configuration is defined by its name and value.
case class Config(name: String, value: String)
