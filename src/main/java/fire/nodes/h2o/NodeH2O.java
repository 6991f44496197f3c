/*
 * Node base that reports itself as H2O and exposes its stored MOJO and binary models, cast from
 * their wrappers, returning null when a wrapper is unset.
 */
package fire.nodes.h2o;

import ai.h2o.sparkling.ml.models.H2OBinaryModel;
import ai.h2o.sparkling.ml.models.H2OMOJOModel;

import fire.workflowengine.Node;

public class NodeH2O extends Node {
	
	@Override
	public boolean isH2O() { return true; }
	
	public H2OMOJOModel getMojoModel() {
		if ( mojoModel == null ) { return null; }
		return (H2OMOJOModel) mojoModel.model;
	}
	
	public H2OBinaryModel getBinaryModel() {
		if ( binaryModel == null ) { return null; }
		return (H2OBinaryModel) binaryModel.model;
	}
}
