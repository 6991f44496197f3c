/*
 * Orders EdgeDataFrameTuple objects by ascending edge number, so edge 2 sorts before edge 5.
 */
package fire.workflowengine;

import java.util.Comparator;

public class EdgeDataFrameTupleComparator implements Comparator<EdgeDataFrameTuple> {

  @Override
  public int compare(EdgeDataFrameTuple a, EdgeDataFrameTuple b) {
    return a.edge - b.edge;
  }

}
