/*
 * Enumerates dataset formats, each with a fixed integer code from 0 to 14 and a lower-case name
 * derived from the constant, e.g. LibSVM yields "libsvm".
 */
package fire.workflowengine;

public enum DatasetType {
  CSV(0),  
  SEQUENCE(1),
  AVRO(2),
  PARQUET(3),
  HIVE(4),
  MIXED(5),
  DATABRICKS(6),
  JSON(7),
  XML(8),
  SHAPEFILE(9),
  JDBC(10),
  LibSVM(11),
  SNOWFLAKE(12),
  DELTA(13),
  INCORTA(14);
  
  private final int id;
  private String name = name().toLowerCase();
  private DatasetType(int id){
	  this.id = id;
  }
  
  public int getValue(){
	  return id;
  }
    
  public String getName() {
    return name;
  }
  
}
