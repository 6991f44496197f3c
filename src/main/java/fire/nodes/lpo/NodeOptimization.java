/*
 * Writes out, for one workflow node, a Python/PySpark script that tries each requested regression
 * method and tunes per-column transform weights with scipy for each one. It keeps the method with
 * the lowest loss, then builds a price sweep table and a feature-importance table from it.
 * generatePysparkCode emits in a fixed order: node settings as Python literals, imports, helper
 * definitions, then the driver statements that call them. The helpers read several settings
 * (lossFunction, last_n_for_test, priceCol, modelSavePath and the lists) as script globals, so the
 * assignments must run before any helper is called. Python nesting is expressed only through the
 * tabCount offsets given to each addCode call.
 */
package fire.nodes.lpo;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the node's settings in public fields that generatePysparkCode copies into the script;
 * nothing is checked here, so a bad value shows up only when the generated script runs.
 */
public class NodeOptimization extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeOptimization.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Target column: used as depvar for fitting and for the training metrics, and exponentiated in
	 * the second loss of every fit.
	 */
	public String dependentVar;
	/**
	 * Column that revenue_parabola sweeps across its observed range; the exp of each swept value
	 * becomes the PRICE column.
	 */
	public String mainVar;
	/**
	 * Used only for the min and max over the training rows, which save_model writes on the
	 * minMaxVars line.
	 */
	public String priceCol;
	/**
	 * Must be MAPE, RMSE, MAE or MAD: calculate_losses looks the name up in a dict, so any other
	 * text raises KeyError in the script, and it also names the leaderboard's loss columns.
	 */
	public String lossFunction;
	/**
	 * An empty value disables saving, because the script tests its truthiness; a dbfs: prefix is
	 * rewritten to /dbfs before files are opened.
	 */
	public String modelSavePath;
	/**
	 * Kept as text and converted with int() wherever the script uses it, so it must hold an
	 * integer. N of 1 or more holds out the last N rows for testing; 0 or a negative number trains
	 * and tests on all rows.
	 */
	public String last_n_for_test;
	/**
	 * Fed to the model untransformed, as the leading feature columns.
	 */
	public String[] independentVars;
	/**
	 * Each entry gets its own Yeo-Johnson lambda; the entry count sets the length of the first
	 * part of the weight vector that scipy tunes.
	 */
	public String[] transformVars;
	/**
	 * Each entry gets a decay weight placed after all the lambdas; these columns are clamped to at
	 * least 1 because the adstock step takes their log.
	 */
	public String[] adstockVars;
	/**
	 * Method codes LM, DT, RF, GBR, SVR, GLM, XGB, ADA and SGD, plus SVR_KERNEL_RBF and
	 * SVR_KERNEL_POLY, which the driver turns into SVR with a kernel parameter.
	 */
	public String[] modelList;
	
	public NodeOptimization() {
		super();
	}

	public NodeOptimization(int index, String name) {
		super(index, name);
	}
	
	/**
	 * Agrees with generatePysparkCode, which reads two entries of nextNodes and assigns two output
	 * frames.
	 */
	public boolean isSplit() {
		return true;
	}

	/**
	 * Makes text fit between single quotes in emitted Python. String.valueOf turns null into the
	 * text null, so an unset field becomes the Python string 'null' instead of failing here. Each
	 * character is handled once, so the backslash added before a quote is never doubled again:
	 * it's becomes it\'s, and a\b becomes a\\b.
	 */
	private static String escapePythonString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	@Override
	public void generatePysparkCode(StringBuffer buff, Workflow workflow, int tabCount) throws Exception {
		String inDFName1 = CodeGenerationUtil.getfirstinputdf(workflow, this);
		// get(0) and get(1) throw IndexOutOfBoundsException unless at least two next nodes are
		// connected; their order decides who receives the price sweep (first) and who receives the
		// feature importances (second).
		ArrayList<Node> nextNodes = this.nextNodes;
		Node nextNode1 = nextNodes.get(0);
		Node nextNode2 = nextNodes.get(1);
		String outDFName1 = CodeGenerationUtil.getoutputdf(workflow, this, nextNode1);
		String outDFName2 = CodeGenerationUtil.getoutputdf(workflow, this, nextNode2);
		// Each scalar setting becomes a quoted Python string, last_n_for_test included, which is
		// why the script wraps every numeric use of it in int().
		CodeGenerationUtil.addCode(buff,"dependentVar = '"+escapePythonString(dependentVar)+"'",tabCount);
		CodeGenerationUtil.addCode(buff,"mainVar = '"+escapePythonString(mainVar)+"'",tabCount);
		CodeGenerationUtil.addCode(buff,"priceCol = '"+escapePythonString(priceCol)+"'",tabCount);
		CodeGenerationUtil.addCode(buff,"lossFunction = '"+escapePythonString(lossFunction)+"'",tabCount);
		CodeGenerationUtil.addCode(buff,"modelSavePath = '"+escapePythonString(modelSavePath)+"'",tabCount);
		CodeGenerationUtil.addCode(buff,"last_n_for_test = '"+escapePythonString(last_n_for_test)+"'",tabCount);
		// Each array becomes a Python list literal by wrapping generateCodeForArray's output in
		// brackets; the driver later joins these lists with + and iterates them, so they must be
		// lists, not strings.
		String independentVarsCode = "["+ CodeGenerationUtil.generateCodeForArray(independentVars)+"]";
		CodeGenerationUtil.addCode(buff,"independentVars = "+independentVarsCode,tabCount);
		String transformVarsCode = "["+ CodeGenerationUtil.generateCodeForArray(transformVars)+"]";
		CodeGenerationUtil.addCode(buff,"transformVars = "+transformVarsCode,tabCount);
		String adstockVarsCode = "["+ CodeGenerationUtil.generateCodeForArray(adstockVars)+"]";
		CodeGenerationUtil.addCode(buff,"adstockVars = "+adstockVarsCode,tabCount);
		String modelListCode = "["+ CodeGenerationUtil.generateCodeForArray(modelList)+"]";
		CodeGenerationUtil.addCode(buff,"modelList = "+modelListCode,tabCount);
		
		CodeGenerationUtil.addCode(buff,"import json",tabCount);
		CodeGenerationUtil.addCode(buff,"import shutil",tabCount);
		CodeGenerationUtil.addCode(buff,"import uuid",tabCount);
		CodeGenerationUtil.addCode(buff,"",tabCount);
			
		CodeGenerationUtil.addCode(buff,"import pandas as pd",tabCount);
		CodeGenerationUtil.addCode(buff,"",tabCount);
		CodeGenerationUtil.addCode(buff,"import numpy as np",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.ensemble import RandomForestRegressor",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.linear_model import LinearRegression",tabCount);
		CodeGenerationUtil.addCode(buff,"import statsmodels.api as sm",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.svm import SVR",tabCount);
		CodeGenerationUtil.addCode(buff,"from scipy.optimize import minimize",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.ensemble import AdaBoostRegressor",tabCount);
		CodeGenerationUtil.addCode(buff,"from xgboost import XGBRegressor",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.ensemble import GradientBoostingRegressor",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.linear_model import SGDRegressor",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.tree import DecisionTreeRegressor",tabCount);
	
		CodeGenerationUtil.addCode(buff,"import pickle",tabCount);
		CodeGenerationUtil.addCode(buff,"import os",tabCount);
		CodeGenerationUtil.addCode(buff,"from sklearn.metrics import mean_absolute_percentage_error, mean_squared_error, mean_absolute_error, median_absolute_error",tabCount);
		
		CodeGenerationUtil.addCode(buff,"",tabCount);
		// Turns str(model) into a display label by substring tests, where the first match wins and
		// unmatched text comes back unchanged. The label also names the saved pickle and fills the
		// BEST_MODEL and Method columns, so editing a label changes file names and table contents.
		CodeGenerationUtil.addCode(buff,"def get_correct_model_name(model_name):",tabCount);
		CodeGenerationUtil.addCode(buff,"if 'GradientBoosting' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Gradient Boosting Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'RandomForest' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Random Forest Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'AdaBoost' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'AdaBoost Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'DecisionTree' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Decision Tree Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'Linear' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Linear Regression'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'XGB' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'XGBoost Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'GLM' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Generalized Linear Model'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"elif 'SVR' in model_name:",tabCount+1);
		// Inside the SVR case, the label depends only on whether the text poly appears in the
		// model's string form.
		CodeGenerationUtil.addCode(buff,"if 'poly' in model_name:",tabCount+2);
		CodeGenerationUtil.addCode(buff,"return 'Support Vector Regressor (kernel:poly)'",tabCount+3);
		CodeGenerationUtil.addCode(buff,"else:",tabCount+2);
		CodeGenerationUtil.addCode(buff,"return 'Support Vector Regressor (kernel:rbf)'",tabCount+3);
		CodeGenerationUtil.addCode(buff,"elif 'SGDRegressor' in model_name:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return 'Stochastic Gradient Descent Regressor'",tabCount+2);
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return model_name;",tabCount+2);
		CodeGenerationUtil.addCode(buff,"",tabCount);
		// Maps the four loss names to sklearn metrics, with RMSE as the square root of the mean
		// squared error and MAD as the median absolute error; any other name raises KeyError at
		// the final lookup.
		CodeGenerationUtil.addCode(buff,"def calculate_losses(y, y_pred, loss_function):",tabCount);
		CodeGenerationUtil.addCode(buff,"loss_functions = {",tabCount+1);
		CodeGenerationUtil.addCode(buff,"\"MAPE\": mean_absolute_percentage_error,",tabCount+2);
		CodeGenerationUtil.addCode(buff,"\"RMSE\": lambda y, y_pred: np.sqrt(mean_squared_error(y, y_pred)),",tabCount+2);
		CodeGenerationUtil.addCode(buff,"\"MAE\": mean_absolute_error,",tabCount+2);
		CodeGenerationUtil.addCode(buff,"\"MAD\": median_absolute_error",tabCount+2);
		CodeGenerationUtil.addCode(buff,"}",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return loss_functions[loss_function](y, y_pred)",tabCount+1);
		
		CodeGenerationUtil.addCode(buff,"",tabCount);

		CodeGenerationUtil.addCode(buff,"def _predict(model, X):",tabCount);
		CodeGenerationUtil.addCode(buff,"return model.predict(X)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def _fit(model, X, y):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"model.fit(X, y)",tabCount+1);
		CodeGenerationUtil.addCode(buff,"return model",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// Fits on the training split, predicts the test split and returns the fitted model with
		// two losses: one on the values as given and one after exponentiating both truth and
		// prediction.
		CodeGenerationUtil.addCode(buff,"def _do_regression(model, y_train, X_train, y_test, X_test, loss_function):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"if model is None:",tabCount+1);
	
		// A None model selects the statsmodels GLM with Gamma family and log link; fit() here
		// returns a results object, and its predict method is what _predict calls next.
		CodeGenerationUtil.addCode(buff,"model = sm.GLM(y_train, X_train, family=sm.families.Gamma(sm.families.links.Log())).fit()",tabCount+2);
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = _fit(model, X_train, y_train)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"y_pred = _predict(model, X_test)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"with_trans_losses = calculate_losses(y_test, y_pred, loss_function)",tabCount+1);
	
		// Exponentiating both sides gives the loss on exp-scale values, for example y_test 2 and
		// y_pred 2.1 compare as about 7.39 and 8.17.
		CodeGenerationUtil.addCode(buff,"without_trans_losses = calculate_losses(np.exp(y_test), np.exp(y_pred), loss_function)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return model, with_trans_losses, without_trans_losses",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// Splits the flat weight vector by the count of transform columns. With transvars
		// ['a','b'], adstockvars ['c'] and w [0.3, 0.5, 0.2], w1 is [0.3, 0.5] (Yeo-Johnson
		// lambdas) and w2 is [0.2] (adstock decay).
		CodeGenerationUtil.addCode(buff,"def _objective_function(regmethod, w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"w1 = w[:len(transvars)]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"w2 = w[len(transvars):]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"y = df[depvar]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"X = transform_vars(w1, w2, df, indepvars, transvars, adstockvars)",tabCount+1);
	
		// Callers in the script pass last_n_for_test already converted with int(). With 52 rows
		// and a value of 4, rows 0 to 47 train and rows 48 to 51 test; below 1, both splits are
		// the full data.
		CodeGenerationUtil.addCode(buff,"if last_n_for_test >= 1:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"y_train = y[:-int(last_n_for_test)]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"X_train = X[:-int(last_n_for_test)]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"y_test = y[-int(last_n_for_test):]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"X_test = X[-int(last_n_for_test):]",tabCount+2);
	
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"y_train = y",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"X_train = X",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"y_test = y",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"X_test = X",tabCount+2);
	
	
		// A code matched by none of the branches prints a message and leaves model as None, which
		// _do_regression treats as the GLM case.
		CodeGenerationUtil.addCode(buff,"model = None",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"if regmethod == \"LM\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = LinearRegression()",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"DT\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = DecisionTreeRegressor(min_samples_split=5)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"RF\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = RandomForestRegressor(n_estimators=5, min_samples_split=5)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"GBR\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = GradientBoostingRegressor()",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"SVR\":",tabCount+1);
	
		// Only SVR reads params; the kernel defaults to rbf when the dict has no kernel key, as
		// with the empty dict given to every other method.
		CodeGenerationUtil.addCode(buff,"model = SVR(kernel=params.get(\"kernel\", \"rbf\"))",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"GLM\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = None",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"XGB\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = XGBRegressor()",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"ADA\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = AdaBoostRegressor()",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == \"SGD\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model = SGDRegressor()",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"print(\"Unknown Model\")",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return _do_regression(model, y_train, X_train, y_test, X_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// These wrappers fix the method code so best_model can choose one by name and pass it
		// through minimization_function to scipy.
		CodeGenerationUtil.addCode(buff,"def objective_function_lm(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"LM\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_dt(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"DT\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_rf(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"RF\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_gbr(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"GBR\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_glm(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"GLM\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_ad(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"ADA\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_sgd(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"SGD\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_xgb(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"XGB\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def objective_function_svr(w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return _objective_function(\"SVR\", w, df, depvar, indepvars, transvars, adstockvars, params, last_n_for_test, loss_func)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Shifts along the first axis and pads the vacated slots. For arr [1,2,3] with fill 0: num
		// 1 gives [0,1,2], num -1 gives [2,3,0], and num 0 gives a copy.
		CodeGenerationUtil.addCode(buff,"def shift(arr, num, fill_value=np.nan):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"result = np.empty_like(arr)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"if (num > 0):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"result[:num] = fill_value",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"result[num:] = arr[:-num]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif (num < 0):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"result[num:] = fill_value",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"result[:num] = arr[-num:]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"result[:] = arr",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return result",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
	
		// Applies the scalar transform to each element and returns a plain list, which
		// np.column_stack accepts as one column.
		CodeGenerationUtil.addCode(buff,"def power_transformation(x, z):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"return [yeo_johnson_transformation(val, z) for val in x]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"def yeo_johnson_transformation(y, _lambda):",tabCount);
	
		// Only _lambda == 0 on a non-negative input takes the log branch. For y=3 and _lambda=0.5
		// the first branch gives (4**0.5-1)/0.5 = 2.
		CodeGenerationUtil.addCode(buff,"if (y >= 0):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"if (_lambda != 0):",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return ((y+1)**_lambda - 1)/_lambda",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return np.log(y+1)",tabCount+3);
	
		// For negative inputs the exponent becomes 2 minus lambda; y -3 with lambda 1 gives
		// -((3+1)**1 - 1)/1 = -3. The driver clamps transform columns to at least 1, so its data
		// reaches only the non-negative branch.
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"if (_lambda != 2):",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return -((-y+1)**(2-_lambda) - 1)/(2-_lambda)",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"return -np.log(-y+1)",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Adds the decayed log of the previous row to the log of the current row, with 0 standing
		// in before the first row. For xx [e, e**2] and delt 0.5 the result is [1, 2 + 0.5*1] =
		// [1, 2.5]. np.log needs positive inputs, which the driver's clamp to at least 1 provides.
		CodeGenerationUtil.addCode(buff,"def log_adstock_transformation(xx, delt):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"size = len(xx)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"xxt = np.log(xx)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"xsft = shift(xxt, 1, 0)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return xxt + delt * xsft",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Builds the feature matrix in a fixed column order: untransformed, then
		// power-transformed, then adstocked. Later code that names features relies on this order.
		CodeGenerationUtil.addCode(buff,"def transform_vars(w1, w2, df, indepvars, transvars, astockvars):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"st = []",tabCount+1);
	
		// Blank lines are emitted at the base indent; Python ignores blank lines when tracking
		// indentation, so they do not end the function body.
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"for ix in range(len(indepvars)):",tabCount+1);
	
		// A name missing from df is skipped without error, but the weight index is still the list
		// position, so w1[ix] and w2[ix] stay paired with their original names.
		CodeGenerationUtil.addCode(buff,"if (indepvars[ix] in df):",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"x = df[indepvars[ix]]",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"st.append(x)",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"for ix in range(len(transvars)):",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"if (transvars[ix] in df):",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"x = df[transvars[ix]]",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"xt = power_transformation(x, w1[ix])",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"st.append(xt)",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		CodeGenerationUtil.addCode(buff,"for ix in range(len(astockvars)):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"if (astockvars[ix] in df):",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"x = df[astockvars[ix]]",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"xt = log_adstock_transformation(x, w2[ix]);",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"st.append(xt)",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Each collected list or Series becomes one column, so the matrix has one row per df row
		// and one column per found variable.
		CodeGenerationUtil.addCode(buff,"X = np.column_stack(st)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return X",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Recomputes the features with the given weights, split the same way as in
		// _objective_function, so a stored model and weight vector must come from the same fit.
		CodeGenerationUtil.addCode(buff,"def predict(model, w, df, indepvars, transvars, adstockvars):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"w1 = w[:len(transvars)]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"w2 = w[len(transvars):]",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"X = transform_vars(w1, w2, df, indepvars, transvars, adstockvars)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return model.predict(X)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Same computation as predict, used by revenue_parabola on its synthetic frame.
		CodeGenerationUtil.addCode(buff,"def predict_parabola(model, w, df, indepvars, transvars, astockvars):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"w1 = w[:len(transvars)]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"w2 = w[len(transvars):]",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"X = transform_vars(w1, w2, df, indepvars, transvars, astockvars)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return model.predict(X)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Builds a price response curve from the best model: the last training row is copied, only
		// mainvar varies over a grid, and predicted volume and revenue are computed at each point.
		CodeGenerationUtil.addCode(buff,"def revenue_parabola(model, df, weights, indepvars, transvars, adstckvas, mainvar):",tabCount);
	
	
		// Reads the global last_n_for_test string, not a parameter, and drops the same test rows
		// that best_model drops.
		CodeGenerationUtil.addCode(buff,"if int(last_n_for_test) >= 1:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"df = df[:-int(last_n_for_test)]",tabCount+2);
	
	
		CodeGenerationUtil.addCode(buff,"steps = 1000",tabCount+1);
	
	
	
		CodeGenerationUtil.addCode(buff,"min_price = df[priceCol].min()",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"max_price = df[priceCol].max()",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"mn = df[mainvar].min()",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"mx = df[mainvar].max()",tabCount+1);
	
		// The grid runs over whole-number bounds: a range of 1.2 to 3.7 becomes 1 to 4, and with
		// 1000 steps hh is 3/999, so the points are 1.0, about 1.003, and so on up to 4.0.
		CodeGenerationUtil.addCode(buff,"mn, mx = np.floor(mn), np.ceil(mx)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"updated = []",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"hh = (mx - mn) / (steps - 1)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"for ix in range(steps):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"updated.append(mn + hh * ix)",tabCount+2);
	
	
		CodeGenerationUtil.addCode(buff,"",tabCount+1);
	
		// Only the most recent training row is used as the base; repeating its index 1000 times
		// and resetting it gives one row per grid point with all other columns held fixed.
		CodeGenerationUtil.addCode(buff,"tdf = df.tail(1)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"tdf = tdf.loc[tdf.index.repeat(steps)].reset_index(drop=True)",tabCount+1);
	
	
		// Overwrites mainvar with the grid so that it is the only input that changes between rows.
		CodeGenerationUtil.addCode(buff,"tdf[mainvar] = updated",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"yhat = predict_parabola(model, weights, tdf, indepvars, transvars, adstckvas)",tabCount+1);
	
		// Predictions and grid values are both exponentiated, so PRED_VOLUME and PRICE are on exp
		// scale; a grid value of 1 gives a price of about 2.718.
		CodeGenerationUtil.addCode(buff,"yhat = [np.exp(x) for x in yhat]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"xprice = [np.exp(x) for x in updated]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"pack_count_dict = {}",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"pack_count = pack_count_dict.get(value,1)",tabCount+1);
	
	
		// The scalar label is broadcast by pandas to all 1000 rows of BEST_MODEL.
		CodeGenerationUtil.addCode(buff,"pandas_revenuepb_df = pd.DataFrame({\"PRED_VOLUME\": yhat, \"PRICE\": xprice,\"BEST_MODEL\":get_correct_model_name(str(model))})",tabCount+1);
	
		// Revenue is PRICE times PRED_VOLUME times pack_count, row by row.
		CodeGenerationUtil.addCode(buff,"pandas_revenuepb_df['REVENUE'] = pandas_revenuepb_df['PRICE'] * pandas_revenuepb_df['PRED_VOLUME']* pack_count",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"rp_df = pandas_revenuepb_df[['PRICE','PRED_VOLUME', 'REVENUE', 'BEST_MODEL']]",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"return rp_df,min_price, max_price",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Pickles the model and writes a text file beside it that lists the variables, weights and
		// price bounds needed to rebuild the features later.
		CodeGenerationUtil.addCode(buff,"def save_model(best_model, best_method, loop_var, best_weights, min_price, max_price):",tabCount);
		// The file stem comes from the display label: Random Forest Regressor becomes
		// random_forest_regressor.
		CodeGenerationUtil.addCode(buff,"model_name = get_correct_model_name(str(best_model)).replace(' ','_').lower()",tabCount + 1);
		// value is not a parameter here, so Python reads it from the script's global scope. When
		// it is set, the model goes into a subfolder named after it.
		CodeGenerationUtil.addCode(buff,"if value is not None:",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"directory_path = os.path.join(modelSavePath, value)",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"if str(directory_path).startswith('dbfs:'):",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"dir_final_path = str(directory_path).replace('dbfs:', '/dbfs')",tabCount + 3);
		CodeGenerationUtil.addCode(buff,"else:",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"dir_final_path = directory_path",tabCount + 3);
		CodeGenerationUtil.addCode(buff,"import shutil",tabCount + 2);
		// The subfolder is deleted and recreated, so files from an earlier run in that folder do
		// not survive.
		CodeGenerationUtil.addCode(buff,"if os.path.exists(dir_final_path):",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"shutil.rmtree(dir_final_path)",tabCount + 3);
		CodeGenerationUtil.addCode(buff,"os.makedirs(dir_final_path, exist_ok=True)",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"filename = os.path.join(dir_final_path, f'{model_name}.pkl')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"else:",tabCount + 1);
		// Without value, a path ending in .pkl is used as the file itself; otherwise the
		// label-based name is placed inside modelSavePath.
		CodeGenerationUtil.addCode(buff,"filename = modelSavePath if modelSavePath.endswith('.pkl') else os.path.join(modelSavePath, f'{model_name}.pkl')",tabCount + 2);
		// The variables file always sits in the same folder as the pickle, under the fixed name
		// var_filename.txt.
		CodeGenerationUtil.addCode(buff,"var_filename = os.path.join(os.path.dirname(filename), 'var_filename.txt')",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"if str(filename).startswith('dbfs:'):",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"final_path = str(filename).replace('dbfs:', '/dbfs')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"else:",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"final_path = filename",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"if str(var_filename).startswith('dbfs:'):",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"final_var_path = str(var_filename).replace('dbfs:', '/dbfs')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"else:",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"final_var_path = var_filename",tabCount + 2);
		// The or '.' keeps makedirs from receiving an empty string when the path has no folder
		// part.
		CodeGenerationUtil.addCode(buff,"os.makedirs(os.path.dirname(final_path) or '.', exist_ok=True)",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"with open(final_path, 'wb') as file:",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"pickle.dump(best_model, file)",tabCount + 2);
		
		// Lists are written colon-joined on key=value lines, for example bestWeights=0.3:0.5:0.2
		// and minMaxVars=1.5:9.0.
		CodeGenerationUtil.addCode(buff,"ivar_str = ':'.join([str(i) for i in independentVars])",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"tvar_str = ':'.join([str(i) for i in transformVars])",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"advar_str = ':'.join([str(i) for i in adstockVars])",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"best_weights_str = ':'.join([str(i) for i in best_weights])",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"min_max_str = ':'.join([str(i) for i in [min_price,max_price]])",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"with open(final_var_path, 'w') as f:",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"f.write('independentVars='+ivar_str+'\\n')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"f.write('transformVars=' + tvar_str+'\\n')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"f.write('adstockVars=' + advar_str+'\\n')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"f.write('bestWeights=' + best_weights_str+'\\n')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"f.write('minMaxVars=' + min_max_str+'\\n')",tabCount + 2);
		CodeGenerationUtil.addCode(buff,"",tabCount);

		// Gives scipy a scalar to minimise: the loss on untransformed values for the current
		// weights, taking the loss name and test size from script globals.
		CodeGenerationUtil.addCode(buff,"def minimization_function( w, obj_function, df, depvar, indepvars, transvars, astockvars, params):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"model, with_trans_loss, without_trans_loss = obj_function(w, df, depvar, indepvars, transvars, astockvars, params, int(last_n_for_test), lossFunction)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"return with_trans_loss",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// Tries each (method, params) pair in turn, tunes that method's weights, refits at the
		// optimum and keeps the lowest loss. It then prints a leaderboard and training metrics for
		// the winner and returns the method code, model, weights and loss.
		CodeGenerationUtil.addCode(buff,"def best_model(models, df, depvar, indepvars, transvars, adstckvas):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"objective_function = None",tabCount+1);
	
		// A starting value above any expected loss, so the first method with a finite loss becomes
		// the first best.
		CodeGenerationUtil.addCode(buff,"best_loss = 1.0E25",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"best_model = None",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"best_weights = None",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"best_method = None",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"best_param = None",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"data =[]",tabCount+1);
	
	
		CodeGenerationUtil.addCode(buff,"for method_index in range(len(models)):",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"regmethod, params = models[method_index]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"if regmethod == 'LM':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_lm",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'GLM':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_glm",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'SVR':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_svr",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'RF':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_rf",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'XGB':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_xgb",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'GBR':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_gbr",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'ADA':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_ad",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'SGD':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_sgd",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"elif regmethod == 'DT':",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"objective_function = objective_function_dt",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"print('Unknown')",tabCount+3);
	
		// Every method starts from all-zero weights: lambda 0 makes each transform log(y+1), and
		// decay 0 makes each adstock column a plain log.
		CodeGenerationUtil.addCode(buff,"initial_guess = [0] * (len(transvars) + len(adstckvas))",tabCount+2);
	
		// With no bounds or method given, scipy's minimize uses BFGS with numeric gradients, so
		// each step refits the model many times.
		CodeGenerationUtil.addCode(buff,"result = minimize(minimization_function, initial_guess,",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"args=(objective_function, df, depvar, indepvars, transvars, adstckvas, params))",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"weights = list(result.x)",tabCount+2);
	
		// Refits once at the optimum, because minimize returns only the weights and not the model
		// or the second loss.
		CodeGenerationUtil.addCode(buff,"model, with_trans_loss, without_trans_results = objective_function(weights, df, depvar, indepvars, transvars, adstckvas, params, int(last_n_for_test), lossFunction)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// The comparison is strict, so on a tie the earlier entry in models is kept.
		CodeGenerationUtil.addCode(buff,"if with_trans_loss < best_loss:",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"best_loss = with_trans_loss",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"best_model = model",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"best_weights = weights",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"best_method = regmethod",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"best_param = params",tabCount+3);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// Every method is recorded, winner or not, to fill the leaderboard.
		CodeGenerationUtil.addCode(buff, "data.append((get_correct_model_name(str(model)), with_trans_loss, without_trans_results))", tabCount+2);
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
	
		// After the loop, df is cut to the training rows, so the metrics below describe the best
		// model on data it was fitted on.
		CodeGenerationUtil.addCode(buff,"if int(last_n_for_test) >= 1:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"df = df[:-int(last_n_for_test)]",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"yhat = predict(best_model, best_weights, df, indepvars, transvars, adstckvas)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"y = df[depvar]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// These indexes match the positions in all_metrics. The chosen loss is moved to the front:
		// for MAE, index 2 is popped and reinserted, giving MAE, MAPE, RMSE, MAD.
		CodeGenerationUtil.addCode(buff,"metric_mapping = {",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"\"MAPE\": 0,",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"\"RMSE\": 1,",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"\"MAE\": 2,",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"\"MAD\": 3",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"}",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"losses_dict = {}",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"for ky in metric_mapping.keys():",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"losses_dict[ky] = calculate_losses(y, yhat, ky)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"all_metrics = [",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"{\"Metric\": \"Mean Absolute Percentage Error\", \"Value\": losses_dict['MAPE']},",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"{\"Metric\": \"Root Mean Squared Error\", \"Value\": losses_dict['RMSE']},",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"{\"Metric\": \"Mean Absolute Error\", \"Value\": losses_dict['MAE']},",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"{\"Metric\": \"Median Absolute Error\", \"Value\": losses_dict['MAD']}",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"]",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"index = metric_mapping.get(lossFunction)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"if index is not None:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"all_metrics.insert(0, all_metrics.pop(index))",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"all_metrics_df = pd.DataFrame(all_metrics)",tabCount+1);
	
		// spark is read as a global of the generated script.
		CodeGenerationUtil.addCode(buff,"all_metrics_sdf = spark.createDataFrame(all_metrics_df)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// One row per tried method, with the loss name itself as the column header and a second
		// column for the exp-scale loss.
		CodeGenerationUtil.addCode(buff,"df = pd.DataFrame(data, columns=['Method', lossFunction, f'{lossFunction} (Without Transform)'])",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"sorted_df = df.sort_values(by=lossFunction)",tabCount+1);
	
		// Rank starts at 1 for the lowest loss; method first breaks ties by the order after
		// sorting, so ranks never repeat.
		CodeGenerationUtil.addCode(buff,"sorted_df.insert(0, 'Rank', sorted_df[lossFunction].rank(method='first', ascending=True).astype(int))",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// When key and value are globals of the script, a column named after key with any loop_
		// removed carries value on every row.
		CodeGenerationUtil.addCode(buff,"if key and value is not None:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"sorted_df[key.replace('loop_','')] = str(value)",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"leaderboard_df = spark.createDataFrame(sorted_df)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"print('LeaderBoard')",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"leaderboard_df.show(truncate=False)",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"print(get_correct_model_name(str(best_model))+\" Training Model Metrics\")",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"all_metrics_sdf.show(truncate=False)",tabCount+1);
	
		// Inside this function best_model is a local variable, so the function's own name is not
		// visible here.
		CodeGenerationUtil.addCode(buff,"return best_method, best_model, best_weights, best_loss",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
		// Driver statements start here; everything above only defines the settings and functions.
		CodeGenerationUtil.addCode(buff,"print(\"Executing NodeOptimization:\")",tabCount);
		CodeGenerationUtil.addCode(buff,"",tabCount);
		
        // toPandas pulls the whole input frame into local memory on the driver.
        CodeGenerationUtil.addCode(buff,"pandas_df = "+inDFName1+".toPandas()",tabCount);
        CodeGenerationUtil.addCode(buff,"",tabCount);
        
        // Blank names are dropped, and every transform and adstock column is raised to at least 1,
        // so the logs in the adstock step are defined and non-negative.
        CodeGenerationUtil.addCode(buff,"filtered_list = [item for item in (transformVars + adstockVars) if item != '']",tabCount);
		CodeGenerationUtil.addCode(buff,"for var in filtered_list:",tabCount);
		CodeGenerationUtil.addCode(buff,"pandas_df[var] = np.maximum(pandas_df[var], 1)",tabCount + 1);

        CodeGenerationUtil.addCode(buff,"",tabCount);
		CodeGenerationUtil.addCode(buff,"model_to_try = []",tabCount);
		CodeGenerationUtil.addCode(buff,"df_feature_importance = None",tabCount);

		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// SVR kernel choices become ("SVR", {"kernel": ...}); any other entry is passed on with
		// empty params and must match a code tested in best_model.
		CodeGenerationUtil.addCode(buff,"for model in modelList:",tabCount);
	
		CodeGenerationUtil.addCode(buff,"if model == \"SVR_KERNEL_RBF\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model_to_try.append((\"SVR\", {\"kernel\": \"rbf\"}))",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"elif model ==\"SVR_KERNEL_POLY\":",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model_to_try.append((\"SVR\", {\"kernel\": \"poly\"}))",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"else:",tabCount+1);
	
		CodeGenerationUtil.addCode(buff,"model_to_try.append((model, {}))",tabCount+2);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// The assignment rebinds the global best_model from the function to the chosen estimator,
		// so the function can be called only once in the script.
		CodeGenerationUtil.addCode(buff,"best_method, best_model, best_weights, best_loss = best_model(model_to_try, pandas_df, dependentVar, independentVars, transformVars, adstockVars)",tabCount);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// Three rows of text: label, weights and loss, all converted with str() so the frame holds
		// one column type.
		CodeGenerationUtil.addCode(buff,"model_details_list = ['best_model', 'best_weights', 'best_loss']",tabCount);
		CodeGenerationUtil.addCode(buff,"values_list = [get_correct_model_name(str(best_model)),best_weights,best_loss]",tabCount);
	
		CodeGenerationUtil.addCode(buff,"stringified_values_list = [str(value) for value in values_list]",tabCount);
	
		CodeGenerationUtil.addCode(buff,"data1 = {'Model Details': model_details_list,'Values': stringified_values_list}",tabCount);
	
		CodeGenerationUtil.addCode(buff,"model_details_df = pd.DataFrame(data1)",tabCount);

		CodeGenerationUtil.addCode(buff,"model_summary_df = spark.createDataFrame(model_details_df)",tabCount);
	
		CodeGenerationUtil.addCode(buff,"print('Model Summary')",tabCount);

		CodeGenerationUtil.addCode(buff,"model_summary_df.show(truncate=False)",tabCount);

		// Keeps the same order and the same present-in-data filter as transform_vars, so names
		// line up with the model's feature columns.
		CodeGenerationUtil.addCode(buff,"combined_list = [v for v in independentVars + transformVars + adstockVars if v in pandas_df]",tabCount);
	
		// Linear-style models: absolute coefficients scaled to percentages that sum to 100; coef_
		// [2, -1, 1] gives 50, 25 and 25.
		CodeGenerationUtil.addCode(buff,"if hasattr(best_model, 'coef_'):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"coefficients = best_model.coef_",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"sum_importances = np.sum(np.abs(coefficients))",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"normalized_importances = np.abs(coefficients) / sum_importances",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"feature_importance_array = []",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"feature_importance = \"\"",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"for feature_name, normalized_importance in zip(combined_list, normalized_importances):",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"feature_importance += f\"{feature_name}, {normalized_importance * 100}\\n\"",tabCount + 2);
	
		CodeGenerationUtil.addCode(buff,"feature_importance_array.append([feature_name, normalized_importance * 100])",tabCount + 2);
	
		CodeGenerationUtil.addCode(buff,"df_feature_importance = pd.DataFrame(feature_importance_array, columns=['Feature_Name', 'Importance'])",tabCount + 1);
	
		// Tree and ensemble models already give shares, which are only scaled by 100; zip stops at
		// the shorter of the two sequences.
		CodeGenerationUtil.addCode(buff,"elif hasattr(best_model, 'feature_importances_'):",tabCount);
	
		CodeGenerationUtil.addCode(buff,"feature_imp = best_model.feature_importances_",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"mapped_feature_importances = {col: imp * 100 for col, imp in zip(combined_list, feature_imp)}",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"df_feature_importance = pd.DataFrame(list(mapped_feature_importances.items()), columns=['Feature_Name', 'Importance'])",tabCount + 1);
	
		// Models that expose neither attribute get no importance table, and the second output
		// becomes None.
		CodeGenerationUtil.addCode(buff,"else:",tabCount);
	
		CodeGenerationUtil.addCode(buff,"df_feature_importance = None",tabCount + 1);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		// Uses the full pandas frame; revenue_parabola drops the test rows itself.
		CodeGenerationUtil.addCode(buff,"df_parabola, min_price, max_price = revenue_parabola(best_model, pandas_df, best_weights, independentVars, transformVars, adstockVars, mainVar)",tabCount);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
		
		// Saving runs only when modelSavePath is non-empty.
		CodeGenerationUtil.addCode(buff,"if modelSavePath:",tabCount);
		CodeGenerationUtil.addCode(buff,"save_model(best_model,best_method,value, best_weights,min_price,max_price)",tabCount + 1);
		
		CodeGenerationUtil.addCode(buff,"",tabCount);
		// Same loop column as on the leaderboard, added here to every row of the sweep table.
		CodeGenerationUtil.addCode(buff,"if key and value is not None:",tabCount);
		CodeGenerationUtil.addCode(buff,"df_parabola[key.replace(\"loop_\",\"\")] = str(value)",tabCount + 1);
		
		CodeGenerationUtil.addCode(buff,"",tabCount);
	
		CodeGenerationUtil.addCode(buff,"spark_df = spark.createDataFrame(df_parabola)",tabCount);
	
		CodeGenerationUtil.addCode(buff,"",tabCount);
		
		CodeGenerationUtil.addCode(buff,"fi_sparkdf = None",tabCount);
		// Sorted by descending importance before conversion; otherwise fi_sparkdf stays None.
		CodeGenerationUtil.addCode(buff,"if df_feature_importance is not None:",tabCount);
		CodeGenerationUtil.addCode(buff,"df_feature_importance.sort_values(by='Importance', ascending=False, inplace=True)",tabCount + 1);
		CodeGenerationUtil.addCode(buff,"fi_sparkdf = spark.createDataFrame(df_feature_importance)",tabCount + 1);
		
		CodeGenerationUtil.addCode(buff,"",tabCount);
        
        CodeGenerationUtil.addCode(buff,"print(\"FINISHED EXECUTING NodeOptimization\")",tabCount);
		// The first output gets the sweep table and the second the importance table, matching the
		// order of nextNodes read at the start.
		CodeGenerationUtil.addCode(buff,outDFName1+" = spark_df",tabCount);
		CodeGenerationUtil.addCode(buff,outDFName2+" = fi_sparkdf",tabCount);
	}
}
