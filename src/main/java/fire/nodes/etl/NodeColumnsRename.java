/*
 * Renames columns in two stages: first by index-paired names from currentColNames and newColNames,
 * then by an optional bulk transform chosen by bulkType. The bulk transform applies to the already
 * renamed name of each targeted column. Targeted columns are every input column when
 * inputColumnPropagation is true, else those listed in inputCols. execute folds both stages into
 * one old-to-new map and rebuilds the frame once. getOutputSchema repeats the same steps on names
 * only, and generatePysparkCode emits a Python rename_map dict built the same way.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * NodeColumnsRename allows the user to rename any column of the DataFrame,
 * or do a bulk rename by prefix/suffix/replace etc.
 * The bulk rename is applied on top of the name given by the individual rename.
 */

public class NodeColumnsRename extends NodeETL implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeColumnsRename.class);	

	/**
	 * Paired by index with newColNames; only the first min(length) pairs are read.
	 */
	public String[] currentColNames = new String[] {};
	public String[] newColNames = new String[] {};
	/**
	 * Bulk targets, read only when inputColumnPropagation is false.
	 */
	public String[] inputCols = new String[] {};

	public String bulkType = "";   // add_prefix, add_suffix, regex, replace, remove_extra_charcter, upper, lower
	public String prefix = "";
	public String suffix = "";
		
	public String remove_extra_charcter = "";

	public String replace_pattern = "";
	public String with_pattern_replacement = "";
	
	public String replace = "";
	public String with_replacement = "";

	public boolean inputColumnPropagation = false;
	
	public NodeColumnsRename() {		
	}
	
	public NodeColumnsRename(int id, String name) {
		super(id, name);
	}

	/**
	 * Renames by position: each field keeps its type, nullability and metadata, and column order
	 * is unchanged. The frame is recreated from its row RDD with the new schema, so no chain of
	 * per-column renames is needed.
	 */
	private Dataset<Row> applySinglePassRename(Dataset<Row> df, Map<String, String> renameMap) {
	    StructType oldSchema = df.schema();
	    StructField[] oldFields = oldSchema.fields();
	    StructField[] newFields = new StructField[oldFields.length];
	    
	    for (int i = 0; i < oldFields.length; i++) {
	        String oldName = oldFields[i].name();
	        // If a column isn't in our map, keep its original name
	        String newName = renameMap.getOrDefault(oldName, oldName);
	        // Use the StructField copy method to update the name while keeping the type and metadata
	        newFields[i] = oldFields[i].copy(newName, oldFields[i].dataType(), oldFields[i].nullable(), oldFields[i].metadata());
	    }
	    // Create DataFrame immediately with the new schema.
	    return df.sqlContext().createDataFrame(df.rdd(), new StructType(newFields));
	}
	
	/**
	 * Unknown or empty bulkType returns the name unchanged. For example, add_prefix with prefix
	 * "x_" turns "amt" into "x_amt". The regex case uses Java regex syntax, so $1 in the
	 * replacement refers to group 1. remove_extra_charcter and replace act on every literal
	 * occurrence.
	 */
	private String computeBulkName(String currentName) {
	    if (bulkType == null || bulkType.isEmpty()) return currentName;
	    
	    switch (bulkType) {
	        case "add_prefix": return prefix + currentName;
	        case "add_suffix": return currentName + suffix;
	        case "remove_extra_charcter": return currentName.replace(remove_extra_charcter, "");
	        case "regex": return currentName.replaceAll(replace_pattern, with_pattern_replacement);
	        case "replace": return currentName.replace(replace, with_replacement);
	        case "upper": return currentName.toUpperCase();
	        case "lower": return currentName.toLowerCase();
	        default: return currentName;
	    }
	}
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception
	{
		int i;
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF= CodeGenerationUtil.getoutputdf(wf, this);
			
		// The emitted Python fills this dict with old-to-new names and reads it in the final
		// select.
		CodeGenerationUtil.addCode(sb, "rename_map = {}", numTabs);
		
		// Old and new names pair up by index. Entries beyond the shorter array, and pairs with a
		// blank name, are ignored.
		if(currentColNames!=null && newColNames!=null) {
			for (i = 0; i < Math.min(currentColNames.length, newColNames.length); i++) {
				if(currentColNames[i]!=null && !currentColNames[i].trim().isEmpty() && newColNames[i]!=null && !newColNames[i].trim().isEmpty()) {
					CodeGenerationUtil.addCode(sb, "rename_map['" + currentColNames[i].trim() + "'] = '" + newColNames[i].trim() + "'", numTabs);
				}
			}
		}
		
		// The bulk rename works on the manually renamed name, as in computeBulkName. A regex
		// group reference $1 becomes Python's \g<1>.
		String name = "rename_map.get(c, c)";
		String bulkName = name;
		switch (bulkType == null ? "" : bulkType) {
			case "add_prefix": bulkName = CodeGenerationUtil.pythonString(prefix) + " + " + name; break;
			case "add_suffix": bulkName = name + " + " + CodeGenerationUtil.pythonString(suffix); break;
			case "remove_extra_charcter": bulkName = name + ".replace(" + CodeGenerationUtil.pythonString(remove_extra_charcter) + ", '')"; break;
			case "regex": bulkName = "re.sub(" + CodeGenerationUtil.pythonString(replace_pattern) + ", " + CodeGenerationUtil.pythonString(with_pattern_replacement.replaceAll("\\$(\\d+)", "\\\\g<$1>")) + ", " + name + ")";
				CodeGenerationUtil.addCode(sb, "import re", numTabs); break;
			case "replace": bulkName = name + ".replace(" + CodeGenerationUtil.pythonString(replace) + ", " + CodeGenerationUtil.pythonString(with_replacement) + ")"; break;
			case "upper": bulkName = name + ".upper()"; break;
			case "lower": bulkName = name + ".lower()"; break;
		}
		// An unknown or empty bulkType leaves the expression as it was, so no loop is emitted.
		if(!bulkName.equals(name)) {
			String bulkCols = inputColumnPropagation ? inputDF + ".columns" : "[" + CodeGenerationUtil.generateCodeForArray(inputCols) + "]";
			// For a column with no manual entry, get(c, c) yields c, so the bulk transform acts on
			// the original name.
			CodeGenerationUtil.addCode(sb, "for c in " + bulkCols + ":\n    rename_map[c] = " + bulkName, numTabs);
		}
		
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import col", numTabs);
		// Every column is aliased, which keeps the input column order; columns without an entry
		// keep their name.
		String pyCode = outputDF + " = " + inputDF + ".select([col(c).alias(rename_map.get(c, c)) for c in " + inputDF + ".columns])\n";
		CodeGenerationUtil.addCode(sb, pyCode, numTabs);
	}
	
	public void execute(JobContext jobContext) throws Exception {
	    // With no input, nothing is passed on and no next node runs from here.
	    if (dataFrame == null) {
            return;
        }		
	    logger.info("Executing Trimmed Column Rename Node.");
		
	    String[] columns = dataFrame.columns();
	    Set<String> columnSet = new HashSet<>(Arrays.asList(columns));
	    
	    // First check the manual column mapping and store
	    Map<String, String> finalRenameMap = new HashMap<>();
	    if(currentColNames != null && newColNames != null) {
	        for (int i = 0; i < Math.min(currentColNames.length, newColNames.length); i++) {
	            String oldN = (currentColNames[i] != null) ? currentColNames[i].trim() : "";
	            String newN = (newColNames[i] != null) ? newColNames[i].trim() : "";
	            
	            // Pairs naming a column that isn't in the frame are dropped. A repeated old name
	            // keeps the last pair, since put overwrites.
	            if (!oldN.isEmpty() && !newN.isEmpty() && columnSet.contains(oldN)) {
	                finalRenameMap.put(oldN, newN);
	            }
	        }
	    }

	    // Now check the bulk rename
	    if(bulkType != null && !bulkType.trim().isEmpty()) {
	        Set<String> targetSet = new HashSet<>();
	        if(inputColumnPropagation) {
	            targetSet.addAll(Arrays.asList(columns));
	        } else if(inputCols != null) {
	            targetSet.addAll(Arrays.asList(inputCols));
	        }
	        
	        // Loops over the frame's real columns, so inputCols names that are absent are ignored.
	        for(String col : columns) {
	            if(targetSet.contains(col)) {
	            	// With a manual pair amt→amount and add_suffix "_usd", the entry becomes
	            	// amt→amount_usd. An entry is written only when the name actually changes.
	            	String currentTargetName = finalRenameMap.getOrDefault(col, col);	                
	                String updatedName = computeBulkName(currentTargetName);
	                if(!updatedName.equals(currentTargetName)) {
	                    finalRenameMap.put(col, updatedName);
	                }
	            }
	        }
	    }

	    // Now rename using a single pass
	    if (!finalRenameMap.isEmpty()) {
	        // The rebuild is skipped when nothing changes.
	        dataFrame = applySinglePassRename(dataFrame, finalRenameMap);
	    }
		
	    passDataFrameToNextNodesAndExecute(jobContext,  dataFrame);
	}
	
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		
		if(inputSchema == null) return null;
	
		String[] currentNames = inputSchema.getColNames();
	    String[] newNames = new String[currentNames.length];
	    
	    Map<String, String> schemaRenameMap = new HashMap<>();
	    if(currentColNames != null && newColNames != null) {
	        for (int i = 0; i < Math.min(currentColNames.length, newColNames.length); i++) {
	            String oldN = (currentColNames[i] != null) ? currentColNames[i].trim() : "";
	            String newN = (newColNames[i] != null) ? newColNames[i].trim() : "";
	            // No existence check is needed here, because the map is only read for names
	            // present in the schema.
	            if (!oldN.isEmpty() && !newN.isEmpty()) {
	                schemaRenameMap.put(oldN, newN);
	            }
	        }
	    }

	    // Determine which names are targets of the bulk rename
	    Set<String> bulkTargetSet = new HashSet<>();
	    if(inputColumnPropagation) {
	        bulkTargetSet.addAll(Arrays.asList(currentNames));
	    } else if(inputCols != null) {
	        bulkTargetSet.addAll(Arrays.asList(inputCols));
	    }

	    // One pass transformation on final names
	    for(int i = 0; i < currentNames.length; i++) {
	        String name = currentNames[i];
	        String transformed = schemaRenameMap.getOrDefault(name, name);
	        
	        if(bulkTargetSet.contains(name)) {
	        	// Bulk targets are matched by their original name but transform the manually
	        	// renamed name, the same order as in execute.
	        	transformed = computeBulkName(transformed);
	        }	            
	        newNames[i] = transformed;
	    }
	    // Types and formats are reused by position, since renaming changes neither the count nor
	    // the order of columns.
	    return new FireSchema(newNames, inputSchema.getColTypes(), inputSchema.getColFormats());
	}	

}
