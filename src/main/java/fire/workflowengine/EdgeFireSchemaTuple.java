/*
 * Pairs a FireSchema with the int edge it belongs to; both fields are public.
 */
package fire.workflowengine;

public class EdgeFireSchemaTuple {
  public int edge;
  public FireSchema fireSchema;
  
  public EdgeFireSchemaTuple(int edge, FireSchema fireSchema){
    this.edge = edge;
    this.fireSchema = fireSchema;
  }
  
  public EdgeFireSchemaTuple(){
  }
  
}
