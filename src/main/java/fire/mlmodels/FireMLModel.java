/*
 * Holds a model object with an integer framework tag and a UUID generated per construction;
 * getFireModel maps a tag to its label.
 */
package fire.mlmodels;

import java.util.UUID;

public class FireMLModel {
	public static final int SPARK_ML = 0;
	public static final int H2O = 1;
	public static final int SAGEMAKER = 2;
	public static final int H2O_BINARY = 3;

	
	public int type = SPARK_ML;
	
	public String uuid ="";
	
	public Object model = null;
	
	public FireMLModel(int type, Object mdl)
	{
		this.type = type;
		this.model = mdl;
		this.uuid = UUID.randomUUID().toString();
		
	}
	
	/**
	 * Any tag other than 1, 2 or 3, including 0 or an unknown value, yields "SPARK_ML".
	 */
	public static String getFireModel(int type) {
		if(type == H2O)
			return "H2O";
		else if(type == SAGEMAKER)
			return "SAGEMAKER";
		else if(type == H2O_BINARY)
			return "H2O_BINARY";
		else
			return "SPARK_ML";
	}
	
}
