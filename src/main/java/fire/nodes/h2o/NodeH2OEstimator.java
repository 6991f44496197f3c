/*
 * Extends the H2O node, adding nothing beyond its own class logger.
 */
package fire.nodes.h2o;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeH2OEstimator extends NodeH2O {
	
	private static final Logger logger = LoggerFactory.getLogger(NodeH2OEstimator.class);	
}
