/*
 * Serializable directed link from one node id to another, with optional anchor names, a df string
 * and an edge number; edges sort by ascending id.
 */
package fire.workflowengine;

import java.io.Serializable;

public class Edge implements Comparable<Edge>,Serializable{
  private static final long serialVersionUID = 1L;
  public int id;
  public int from;
  public String sourceAnchor;
  public int to;
  public String targetAnchor;
  public String df;
  public int edgeNumber;

    public Edge(){
  	
      this.id = 0;
      this.from = 0;
      this.to = 0;
  }

  /**
   * id keeps its default of 0 here, so edges built this way compare as equal.
   */
  public Edge(int fid, int tid){
  	
      this.from = fid;
      this.to = tid;

  }

  @Override
  public int compareTo(Edge compareEdge) {
      return this.id - compareEdge.id;  
  }
  
}
