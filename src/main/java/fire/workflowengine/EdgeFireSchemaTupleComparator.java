/*
 * Orders EdgeFireSchemaTuple objects by ascending edge number, found by subtracting one edge value
 * from the other.
 */
package fire.workflowengine;

import java.util.Comparator;

public class EdgeFireSchemaTupleComparator implements Comparator<EdgeFireSchemaTuple> {

  @Override
  public int compare(EdgeFireSchemaTuple a, EdgeFireSchemaTuple b) {
    return a.edge - b.edge;
  }

}
