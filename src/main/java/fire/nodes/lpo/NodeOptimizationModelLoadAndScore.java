/*
 * Emits a block of PySpark-side Python that loads a pickled model and its settings file from a
 * per-value folder, then scores a grid of 1000 prices to build a price, predicted volume and
 * revenue curve. generatePysparkCode first writes the node's three settings as Python string
 * literals through escapePythonString. It then defines helper functions, and finally the driver
 * code that reads the files, picks the price bounds and calls revenue_parabola. The generated code
 * relies on `value`, `key` and `spark` already existing in the surrounding generated scope. The
 * resulting Spark DataFrame is assigned to this node's output variable.
 */
package fire.nodes.lpo;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeOptimizationModelLoadAndScore extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeOptimizationModelLoadAndScore.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Set on the node and copied verbatim into the generated script: path is the model root
	 * folder, mainVar is the column that receives the price grid, and mapLoopCol is the column
	 * filtered against `value`.
	 */
	public String path;
	public String mainVar;
	public String mapLoopCol;

	public NodeOptimizationModelLoadAndScore() {
		super();
	}

	public NodeOptimizationModelLoadAndScore(int nodeid, String nodename) {
		super(nodeid, nodename);
	}

	/**
	 * Builds the body of a single-quoted Python literal so user text cannot end the quote or break
	 * the line; for example `it's\` becomes `it\'s\\`. A null field goes through
	 * String.valueOf(Object) and is emitted as the text null.
	 */
	private static String escapePythonString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					// Any other control character, or DEL, becomes a two-digit hex escape, so char
					// 1 is written as \x01.
					if (c < 0x20 || c == 0x7f) {
						sb.append(String.format("\\x%02x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	@Override
	public void generatePysparkCode(StringBuffer strbuff, Workflow workflow,int numTabs) throws Exception {
		// The first input DataFrame variable is converted with toPandas later; the output variable
		// receives the final Spark DataFrame on the last emitted line.
		String inputDF = CodeGenerationUtil.getfirstinputdf(workflow,this);
		String outputDF = CodeGenerationUtil.getoutputdf(workflow, this);
		
		// These three assignments must come first because the driver code below reads path,
		// mainVar and mapLoopCol as Python variables.
		CodeGenerationUtil.addCode(strbuff,"path = '"+escapePythonString(path)+"'",numTabs);
		CodeGenerationUtil.addCode(strbuff,"mainVar = '"+escapePythonString(mainVar)+"'",numTabs);
		CodeGenerationUtil.addCode(strbuff,"mapLoopCol = '"+escapePythonString(mapLoopCol)+"'",numTabs);
		
		CodeGenerationUtil.addCode(strbuff,"import os",numTabs);
		CodeGenerationUtil.addCode(strbuff,"import pickle",numTabs);
		CodeGenerationUtil.addCode(strbuff,"import numpy as np",numTabs);
		CodeGenerationUtil.addCode(strbuff,"import pandas as pd",numTabs);
		CodeGenerationUtil.addCode(strbuff,"from sklearn.metrics import mean_absolute_percentage_error, mean_squared_error, mean_absolute_error, median_absolute_error",numTabs);
		
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		CodeGenerationUtil.addCode(strbuff,"def calculate_losses(y, y_pred):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"loss_results = {",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"\"mean_absolute_percentage_error\": mean_absolute_percentage_error(y, y_pred),",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"\"root_mean_squared_error\": np.sqrt(mean_squared_error(y, y_pred)),",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"\"mean_absolute_error\": mean_absolute_error(y, y_pred),",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"\"median_absolute_error\": median_absolute_error(y, y_pred)",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"}",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"return loss_results",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		// Emitted shift moves values by num and fills the gap, so shift([a,b,c],1,0) gives
		// [0,a,b]. The num == 0 branch is needed because arr[:-0] would be empty.
		CodeGenerationUtil.addCode(strbuff,"def shift(arr, num, fill_value=np.nan):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"result = np.empty_like(arr)",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"if num > 0:",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"result[:num] = fill_value",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"result[num:] = arr[:-num]",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"elif num < 0:",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"result[num:] = fill_value",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"result[:num] = arr[-num:]",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"else:",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"result[:] = arr",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"return result",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		// Applies the Yeo-Johnson transform element by element with a single lambda z per column.
		CodeGenerationUtil.addCode(strbuff,"def power_transformation(x, z):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"return [yeo_johnson_transformation(val, z) for val in x]",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		// The branch is chosen by the sign of y and uses log forms at the lambda values 0 and 2,
		// where the power form divides by zero. For y=3 and lambda=0.5 the result is
		// (4**0.5-1)/0.5 = 2; for y=-3 it is -(4**1.5-1)/1.5 ≈ -4.667.
		CodeGenerationUtil.addCode(strbuff,"def yeo_johnson_transformation(y, _lambda):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"if y >= 0:",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"if _lambda != 0:",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"return ((y+1)**_lambda - 1)/_lambda",numTabs+3);
		CodeGenerationUtil.addCode(strbuff,"else:",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"return np.log(y+1)",numTabs+3);
		CodeGenerationUtil.addCode(strbuff,"else:",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"if _lambda != 2:",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"return -((-y+1)**(2-_lambda) - 1)/(2-_lambda)",numTabs+3);
		CodeGenerationUtil.addCode(strbuff,"else:",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"return -np.log(-y+1)",numTabs+3);
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		// Takes the log of each value and adds delt times the previous period's log, with 0 for
		// the first row; inputs must be positive for np.log. `size` is computed but the return
		// does not use it.
		CodeGenerationUtil.addCode(strbuff,"def log_adstock_transformation(xx, delt):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"size = len(xx)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"xxt = np.log(xx)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"xsft = shift(xxt, 1, 0)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"return xxt + delt * xsft",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"",numTabs);
	    // Builds the design matrix in a fixed column order: an intercept column of ones, then raw
	    // independent columns, then power-transformed columns, then adstocked columns. Columns
	    // absent from df are skipped, but the w1 and w2 lookups still use the list position ix.
	    CodeGenerationUtil.addCode(strbuff,"def transform_vars(w1, w2, df, indepvars, transvars, astockvars):",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"st = [np.ones(df.shape[0])]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"for ix in range(len(indepvars)):",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"if indepvars[ix] in df:",numTabs+2);
	    CodeGenerationUtil.addCode(strbuff,"x = df[indepvars[ix]]",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"st.append(x)",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"for ix in range(len(transvars)):",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"if transvars[ix] in df:",numTabs+2);
	    CodeGenerationUtil.addCode(strbuff,"x = df[transvars[ix]]",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"xt = power_transformation(x, w1[ix])",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"st.append(xt)",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"for ix in range(len(astockvars)):",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"if astockvars[ix] in df:",numTabs+2);
	    CodeGenerationUtil.addCode(strbuff,"x = df[astockvars[ix]]",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"xt = log_adstock_transformation(x, w2[ix])",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"st.append(xt)",numTabs+3);
	    CodeGenerationUtil.addCode(strbuff,"X = np.column_stack(st)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"return X",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"",numTabs);
	    // Splits the flat weight list by position: the first len(transvars) entries are the power
	    // lambdas and the rest are the adstock rates. With two transform vars and w=[0.5,1.0,0.3],
	    // w1=[0.5,1.0] and w2=[0.3].
	    CodeGenerationUtil.addCode(strbuff,"def predict(model, w, df, indepvars, transvars, adstockvars):",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"w1 = w[:len(transvars)]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"w2 = w[len(transvars):]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"X = transform_vars(w1, w2, df, indepvars, transvars, adstockvars)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"return model.predict(X)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"def revenue_parabola(model_repo, df, mainvar, min_max):",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"model = model_repo[\"model\"]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"weights = model_repo[\"weights\"]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"indepvars = model_repo[\"indepvars\"]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"transvars = model_repo[\"transvars\"]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"adstockvars = model_repo[\"adstockvars\"]",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"return _revenue_parabola(model, df, weights, indepvars, transvars, adstockvars, mainvar, min_max)",numTabs+1);
	    CodeGenerationUtil.addCode(strbuff,"",numTabs);
	    // The grid runs from log(min) to log(max) in 1000 evenly spaced steps, so both bounds must
	    // be positive. For min_max=[1,10], mn=0, mx≈2.3026 and hh≈0.002305, and the last grid
	    // point exponentiates back to 10.
	    CodeGenerationUtil.addCode(strbuff,"def _revenue_parabola(model, df, weights, indepvars, transvars, adstockvars, mainvar, min_max):",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"steps = 1000",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"mn = np.log(min_max[0])",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"mx = np.log(min_max[1])",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"updated = []",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"hh = (mx - mn) / (steps - 1)",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"for ix in range(steps):",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"updated.append(mn + hh * ix)",numTabs+2);
		// Copies the last row of df 1000 times and overwrites only mainvar, so each prediction
		// differs only in the log price.
		CodeGenerationUtil.addCode(strbuff,"tdf = df.tail(1)",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"tdf = tdf.loc[tdf.index.repeat(steps)].reset_index(drop=True)",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"tdf[mainvar] = updated",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"yhat = predict(model, weights, tdf, indepvars, transvars, adstockvars)",numTabs+1);
		// Predictions and grid points are exponentiated, which treats the model output and the
		// price column as log values.
		CodeGenerationUtil.addCode(strbuff,"yhat = [np.exp(x) for x in yhat]",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"xprice = [np.exp(x) for x in updated]",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"return pd.DataFrame({\"PRED_VOLUME\": yhat, \"PRICE\": xprice})",numTabs+1);	    	    	    	    	    	    	    	
	    
	    
	    CodeGenerationUtil.addCode(strbuff,"",numTabs);
	    CodeGenerationUtil.addCode(strbuff,"print(\"Executing NodeOptimizationModelLoadAndScore:\")",numTabs);
		// A dbfs: prefix is rewritten to /dbfs so os.listdir and open reach the files through the
		// local mount.
		CodeGenerationUtil.addCode(strbuff,"final_path = path",numTabs);
		CodeGenerationUtil.addCode(strbuff, "if str(path).startswith(\"dbfs:\"):", numTabs);	    					
		CodeGenerationUtil.addCode(strbuff, "final_path = str(path).replace(\"dbfs:\", \"/dbfs\")", numTabs+1);	    					
		// The model folder is named after the current `value`, so each value scores with its own
		// model.
		CodeGenerationUtil.addCode(strbuff,"folder_name = f\"{value}\"",numTabs);
		CodeGenerationUtil.addCode(strbuff,"folder_path = os.path.join(final_path, folder_name)",numTabs);
		CodeGenerationUtil.addCode(strbuff,"pickle_file_path , text_file_path = \"\",\"\"",numTabs);
		// Keeps the path of the .txt file and loads every .pkl file into best_model. When there
		// are several files of one type, the last in listing order wins.
		CodeGenerationUtil.addCode(strbuff,"for filename in os.listdir(folder_path):",numTabs);
		CodeGenerationUtil.addCode(strbuff,"if filename.endswith(\".txt\"):",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"text_file_path = str(os.path.join(folder_path, filename))",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"elif filename.endswith(\".pkl\"):",numTabs+1);
		CodeGenerationUtil.addCode(strbuff,"pickle_file_path = os.path.join(folder_path, filename)",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"pickle_file_path = str(pickle_file_path)",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"with open(pickle_file_path, 'rb') as f:",numTabs+2);
		CodeGenerationUtil.addCode(strbuff,"best_model = pickle.load(f)",numTabs+3);		
		CodeGenerationUtil.addCode(strbuff, "if str(text_file_path).startswith(\"dbfs:\"):", numTabs);	    					
		CodeGenerationUtil.addCode(strbuff, "text_file_path = str(text_file_path).replace(\"dbfs:\", \"/dbfs\")", numTabs+1);	    					
		// All five names start out pointing to one empty list, and each is replaced only if its
		// key line appears in the settings file.
		CodeGenerationUtil.addCode(strbuff,"indepvars = transvars = adstckvars = best_weights = min_max_vars = []",numTabs);
		CodeGenerationUtil.addCode(strbuff, "file = open(text_file_path, \"r\")",numTabs);	    					
		// Each settings line has the form key=a:b:c; the part after the first '=' is split on ':'.
		// For example, bestWeights=0.5:0.3 gives [0.5, 0.3]. A line containing no key still
		// reaches print(content).
		CodeGenerationUtil.addCode(strbuff, "while True:",numTabs);	    					
		CodeGenerationUtil.addCode(strbuff, "content = file.readline()",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "if \"independentVars\" in content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "isplit = content.split(\"=\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "new_split = isplit[1].split(\":\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "indepvars = [i.strip() for i in new_split]",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "if \"transformVars\" in content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "isplit = content.split(\"=\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "new_split = isplit[1].split(\":\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "transvars = [i.strip() for i in new_split]",numTabs+2);	    	
		CodeGenerationUtil.addCode(strbuff, "if \"adstockVars\" in content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "isplit = content.split(\"=\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "new_split = isplit[1].split(\":\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "adstckvars = [i.strip() for i in new_split]",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "if \"bestWeights\" in content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "isplit = content.split(\"=\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "new_split = isplit[1].split(\":\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "best_weights = [float(i) for i in new_split]",numTabs+2);	    

		CodeGenerationUtil.addCode(strbuff, "if \"minMaxVars\" in content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "isplit = content.split(\"=\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "new_split = isplit[1].split(\":\")",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "min_max_vars = [float(i) for i in new_split]",numTabs+2);

		// readline returns an empty string only at end of file, which ends the loop; blank lines
		// in the middle still contain a newline.
		CodeGenerationUtil.addCode(strbuff, "if not content:",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "break",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "print(content)",numTabs+1);	    					
		CodeGenerationUtil.addCode(strbuff, "file.close()",numTabs);	    					
		// Packs the model and the parsed settings under the keys that revenue_parabola and the
		// price fallback read.
		CodeGenerationUtil.addCode(strbuff, "model_repo = {\"model\": best_model,",numTabs);	    					
		CodeGenerationUtil.addCode(strbuff, "\"weights\": best_weights,",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "\"indepvars\": indepvars,",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "\"transvars\": transvars,",numTabs+2);	    					
		CodeGenerationUtil.addCode(strbuff, "\"adstockvars\": adstckvars,",numTabs+2);
		CodeGenerationUtil.addCode(strbuff, "\"minMaxVars\" : min_max_vars,",numTabs+2);
		CodeGenerationUtil.addCode(strbuff, "}",numTabs);		
		CodeGenerationUtil.addCode(strbuff,"pandas_df = "+inputDF+".toPandas()",numTabs);		    		
		// Keeps only the rows for the current value. iloc[0] raises IndexError if no row matches,
		// and only the first matching row supplies the price bounds.
		CodeGenerationUtil.addCode(strbuff, "filtered_df = pandas_df[pandas_df[mapLoopCol] == value]",numTabs);
		CodeGenerationUtil.addCode(strbuff, "min_price = filtered_df['MinPrice'].iloc[0]",numTabs);
		// Prices that are missing or not positive fall back to the bounds from the settings file,
		// because the grid takes their log.
		CodeGenerationUtil.addCode(strbuff, "if pd.isnull(min_price) or np.isnan(min_price) or min_price <= 0:",numTabs);
		CodeGenerationUtil.addCode(strbuff, "min_price = model_repo[\"minMaxVars\"][0]",numTabs+1);	    	
		CodeGenerationUtil.addCode(strbuff, "max_price = filtered_df['MaxPrice'].iloc[0]",numTabs);
		CodeGenerationUtil.addCode(strbuff, "if pd.isnull(max_price) or np.isnan(max_price) or max_price <= 0:",numTabs);
		CodeGenerationUtil.addCode(strbuff, "max_price = model_repo[\"minMaxVars\"][1]",numTabs+1);	    	
		// An empty or inverted range replaces both bounds with the file values, so the pair always
		// comes from a single source.
		CodeGenerationUtil.addCode(strbuff, "if min_price >= max_price:",numTabs);
		CodeGenerationUtil.addCode(strbuff, "min_price = model_repo[\"minMaxVars\"][0]",numTabs+1);
		CodeGenerationUtil.addCode(strbuff, "max_price = model_repo[\"minMaxVars\"][1]",numTabs+1);
		CodeGenerationUtil.addCode(strbuff, "min_max = [float(min_price), float(max_price)]",numTabs);
		CodeGenerationUtil.addCode(strbuff,"print(min_max)",numTabs);
		CodeGenerationUtil.addCode(strbuff,"df_parabola = revenue_parabola(model_repo, filtered_df, mainVar, min_max)",numTabs);		    	
		// Revenue is computed per grid point as price times predicted volume.
		CodeGenerationUtil.addCode(strbuff,"df_parabola['REVENUE'] = df_parabola['PRICE'] * df_parabola['PRED_VOLUME']",numTabs);
		// Adds a label column named after key with "loop_" removed and filled with value as a
		// string; key loop_SKU and value 42 give column SKU holding "42".
		CodeGenerationUtil.addCode(strbuff,"df_parabola[str(key).replace(\"loop_\",\"\")]= str(value)",numTabs);
		CodeGenerationUtil.addCode(strbuff,"df_parabola = df_parabola[['PRICE','PRED_VOLUME', 'REVENUE',str(key).replace(\"loop_\",\"\")]]",numTabs);
		// The pandas curve of 1000 rows is turned back into a Spark DataFrame so the next node
		// receives a Spark object.
		CodeGenerationUtil.addCode(strbuff,"spark_df = spark.createDataFrame(df_parabola)",numTabs);
		CodeGenerationUtil.addCode(strbuff,"",numTabs);
		CodeGenerationUtil.addCode(strbuff,outputDF+" = spark_df",numTabs);	    
	   
	}
}
