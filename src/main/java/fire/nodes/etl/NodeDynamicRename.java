package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the columns of the Left input in three stages. First, an optional source mode (first_row
 * or right_input_*) runs. Then the manual currentColNames/newColNames pairs are applied. Finally,
 * bulk transforms such as add_prefix run. first_row and the transforms match bulkType
 * case-sensitively; right_input_* ignores case.
 */
public class NodeDynamicRename extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeDynamicRename.class);

    /**
     * Parallel arrays: index r renames currentColNames[r] to newColNames[r]. They must end up the
     * same length or execute throws.
     */
    public String[] currentColNames;
    public String[] newColNames;

    // Bulk actions and their parameters
    public String bulkType = ""; // "", "first_row", "right_input_metadata", "right_input_rows", "add_prefix", "add_suffix", "remove_prefix", "remove_suffix", "regex","replace","remove_extra_charcter", "upper", "lower"
    public String prefix = "";
    public String suffix = "";
    public String remove_prefix = "";
    public String remove_suffix = "";
    public String remove_extra_charcter = "";
    public String replace_pattern = "";
    public String with_pattern_replacement = "";
    public String replace = "";
    public String with_replacement = "";
    public String[] inputCols;
    /**
     * When true, bulk transforms apply to every column and inputCols is ignored.
     */
    public boolean inputColumnPropagation = false;
    
    // Right Input Rows mode settings (Options Tab)
    // "Positional" or "Named"
    public String inputMode = "Positional";
    // Names of columns in the mapping DataFrame; oldFieldNameCol is used ONLY in "Named" mode.
    // These are compared directly (exact match) against the mapping DataFrame columns.
    public String oldFieldNameCol = "";
    public String newFieldNameCol = "";
    
    // Offline dynamic rename target values
    public String[] outputColNames = new String[]{};
    /**
     * Read only by getOutputSchema, which returns these values instead of deriving a schema from
     * the input.
     */
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[]{};
    public String[] outputColFormats = new String[]{};
   
    public NodeDynamicRename() {
    }

    public NodeDynamicRename(int i, String nm) {
        super(i, nm);
    }
    
    /**
     * Both arguments are space-separated lists that must line up pair by pair.
     */
    public NodeDynamicRename(int i, String nm, String icols, String rencols) {
        this(i, nm);
       
        this.currentColNames = icols.trim().split(" ");
        this.newColNames = rencols.trim().split(" ");
      
    }
    
    // Type-preserving renamer
    private Dataset<Row> renameColumnsPreservingTypes(Dataset<Row> df, String[] newColumnNames) {
        // toDF renames by position and keeps each column's type and data. The array must cover all
        // columns, in their current order.
        if (df.columns().length != newColumnNames.length) {
            throw new IllegalArgumentException(
                "Number of new column names (" + newColumnNames.length +
                ") must match existing columns (" + df.columns().length + ")");
        }
         return df.toDF(newColumnNames);
    }
    
    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

        // Emits only the manual pairs, as chained withColumnRenamed calls; bulk modes are not
        // emitted. newColNames must be at least as long as currentColNames.
        String rename = outputDF + "=" + inputDF;

        for (int i = 0; i < currentColNames.length; i++) {
            rename += ".withColumnRenamed(\"" + currentColNames[i] + "\", \"" + newColNames[i] + "\")";
        }
        rename += "\n";
        CodeGenerationUtil.addCode(sb, rename, numTabs);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        logger.info("Executing the dynamic rename");
        
        // The Left input must be connected. Right is optional and only the right_input_* modes
        // require it.
        Dataset<Row> dataFrame = this.dataFrames.get("Left").get(0).dataFrame;
        Dataset<Row> dataFrame1 = null;
        if (this.dataFrames.containsKey("Right") && this.dataFrames.get("Right") != null && !this.dataFrames.get("Right").isEmpty()) {
            dataFrame1 = this.dataFrames.get("Right").get(0).dataFrame;
        }

        // --- defensive filtering: remove rename pairs that refer to columns not present in the DataFrame ---
        // This prevents subsequent operations (select/withColumnRenamed) from failing with cannot resolve errors
        if (dataFrame != null) {
            Set<String> dfCols = new HashSet<>(Arrays.asList(dataFrame.columns()));
            // Names given by the manual pairs also count, so chained pairs and inputCols entries
            // that use a new name are kept.
            if (this.newColNames != null) {
                for (String n : this.newColNames) {
                    if (n != null) dfCols.add(n.trim());
                }
            }
            // Source modes produce names that are not known yet, so their pairs are all kept.
            boolean sourceMode = "first_row".equals(bulkType) || "right_input_metadata".equalsIgnoreCase(bulkType) || "right_input_rows".equalsIgnoreCase(bulkType);

            if (this.currentColNames != null && this.currentColNames.length > 0) {
                // A missing newColNames is padded with nulls of the same length so the pairs stay
                // aligned. Those nulls later become empty strings and the pairs are skipped.
                String[] safeNew = (this.newColNames == null) ? new String[this.currentColNames.length] : this.newColNames;

                List<String> curList = new ArrayList<>(Arrays.asList(this.currentColNames));
                List<String> newList = new ArrayList<>(Arrays.asList(safeNew));

                // Walks backwards so that removing an entry does not shift the indices still to be
                // visited.
                for (int i = curList.size() - 1; i >= 0; i--) {
                    String cur = curList.get(i);
                    if (!sourceMode && !dfCols.contains(cur)) {
                        logger.warn("execute: removing rename pair because current column not found in DataFrame: '" + cur + "'");
                        curList.remove(i);
                        if (i < newList.size()) {
                            newList.remove(i);
                        }
                    }
                }

                // Overwrites the configured arrays, so the node keeps the filtered pairs
                // afterwards.
                this.currentColNames = curList.toArray(new String[0]);
                this.newColNames = newList.toArray(new String[0]);
            }

            // also sanitize inputCols (only used when inputColumnPropagation == false)
            if (this.inputCols != null && this.inputCols.length > 0) {
                List<String> keptInput = new ArrayList<>();
                for (String col : this.inputCols) {
                    // Entries are trimmed and blanks are dropped before matching.
                    String c = col == null ? "" : col.trim();
                    if (c.isEmpty()) continue;
                    if (dfCols.contains(c)) {
                        keptInput.add(c);
                    } else {
                        logger.warn("execute: ignoring inputCols entry (not found in DataFrame): '" + c + "'");
                    }
                }
                this.inputCols = keptInput.toArray(new String[0]);
            }
        }

        // 1. Handle FIRST_ROW
        if ("first_row".equals(bulkType)) {

            // first() throws when the Left input has no rows.
            Row firstRow = dataFrame.first();
            String[] currentColumns = dataFrame.columns();
            String[] finalColumns = new String[currentColumns.length];

            int totalColumns = currentColumns.length;

            // Support selecting only some input columns when inputColumnPropagation == false.
            // If inputCols is empty or inputColumnPropagation == true, apply rename to all columns.
            Set<String> selectedCols = new HashSet<>();
            boolean useSelectedCols = false;
            if (!this.inputColumnPropagation && this.inputCols != null && this.inputCols.length > 0) {
                useSelectedCols = true;
                for (String c : this.inputCols) if (c != null) selectedCols.add(c.trim());
            }

            // build initial base names (or placeholders) for each column
            String[] baseNames = new String[currentColumns.length];
            for (int i = 0; i < currentColumns.length; i++) {
                if (useSelectedCols && !selectedCols.contains(currentColumns[i])) {
                    // skip this column from rename (leave original)
                    baseNames[i] = null; // marker to skip
                    continue;
                }
                String firstRowValue = "";
                if (firstRow.get(i) != null) {
                    firstRowValue = firstRow.get(i).toString().trim();
                }

                // A blank or null cell gets a placeholder that depends only on the column count.
                // With 3 columns every blank becomes "Field_4", and the duplicate pass below turns
                // a second one into "Field_4_2".
                if (firstRowValue.isEmpty()) {
                    baseNames[i] = "Field_" + (totalColumns + 1);
                } else {
                    baseNames[i] = firstRowValue;
                }
            }

            // Count occurrences of base names to detect duplicates
            java.util.Map<String, Integer> freq = new java.util.HashMap<>();
            for (int i = 0; i < baseNames.length; i++) {
                String b = baseNames[i];
                if (b == null) continue; // skipped
                freq.put(b, freq.getOrDefault(b, 0) + 1);
            }

            // Map to keep per-base counter so first occurrence keeps original, subsequent get suffix
            java.util.Map<String, Integer> usedCounter = new java.util.HashMap<>();
            // Duplicates are numbered in column order, so the leftmost occurrence keeps the bare
            // name.
            for (int i = 0; i < currentColumns.length; i++) {
                String b = baseNames[i];
                if (b == null) {
                    // column not selected for renaming -> keep original name
                    finalColumns[i] = currentColumns[i];
                    continue;
                }

                int occurrences = freq.getOrDefault(b, 0);
                if (occurrences <= 1) {
                    // unique base name
                    finalColumns[i] = b;
                    usedCounter.put(b, 1);
                } else {
                    int occ = usedCounter.getOrDefault(b, 0) + 1;
                    usedCounter.put(b, occ);
                    if (occ == 1) {
                        finalColumns[i] = b; // keep first occurrence as-is
                    } else {
                        // For alphabetic base names (no digits/underscores) append suffix directly
                        // e.g. "Amount" -> "Amount2", "Amount3". For alphanumeric names use underscore
                        // e.g. "Field_1" -> "Field_1_2"
                        boolean alphaOnly = b.matches("^[A-Za-z]+$");
                        // Three "Amount" cells give "Amount", "Amount2", "Amount3". Two "Q1" cells
                        // give "Q1" and "Q1_2".
                        String newName = alphaOnly ? (b + occ) : (b + "_" + occ);
                        finalColumns[i] = newName;
                    }
                }
            }

            // REMOVE THE HEADER ROW:

            // Drop only the first row, which supplied the names; every other row is kept.
            org.apache.spark.api.java.JavaRDD<Row> dataRows = dataFrame.javaRDD().zipWithIndex()
                    .filter(t -> t._2() > 0)
                    .map(t -> t._1());
            dataFrame = dataFrame.sparkSession().createDataFrame(dataRows, dataFrame.schema());
            // Apply the new names
            dataFrame = renameColumnsPreservingTypes(dataFrame, finalColumns);
        }

        // Uses the Right input's column names, by position, as the new names. The Right input's
        // rows are not read.
        if ("right_input_metadata".equalsIgnoreCase(bulkType)) {

            if (dataFrame == null) {
                throw new Exception(
                    "Main DataFrame is null — cannot apply Right Input Metadata."
                );
            }

            if (dataFrame1 == null) {
                throw new Exception(
                    "Right Input Metadata error: dataFrame1 is null. " +
                    "Please connect a valid right input to use as metadata source."
                );
            }

            String[] rightCols = dataFrame1.columns();
            String[] mainCols  = dataFrame.columns();

            String[] finalCols = new String[mainCols.length];

            // Columns beyond the Right input's width keep their names, as do positions whose right
            // name is blank. For example, with 5 left and 3 right columns only the first 3 are
            // renamed.
            int min = Math.min(rightCols.length, mainCols.length);

            logger.info(
                "Applying right input metadata column names. Using " +
                min + " of " + mainCols.length + " columns."
            );

            for (int i = 0; i < mainCols.length; i++) {
                if (i < min) {

                    String newName = (rightCols[i] != null)
                            ? rightCols[i].trim()
                            : "";

                    if (!newName.isEmpty()) {
                        finalCols[i] = newName;
                    } else {
                        finalCols[i] = mainCols[i];
                    }

                } else {
                    // keep original if no metadata exists
                    finalCols[i] = mainCols[i];
                }
            }

            dataFrame = renameColumnsPreservingTypes(dataFrame, finalCols);
        }

        // 1a. Right Input Rows Bulk Rename (separate from right_input_metadata)
        // Uses bulkType == "right_input_rows" and maps rows of dataFrame1 to new column names
        if ("right_input_rows".equalsIgnoreCase(bulkType)) {
            if (dataFrame1 == null) {
                throw new Exception("Right Input is null. Please connect the mapping stream.");
            }

            String[] leftColumns = dataFrame.columns();
            String[] finalColumns = new String[leftColumns.length];

            String newColName = (this.newFieldNameCol != null) ? this.newFieldNameCol.trim() : "";

            // Mapping rows tagged with an increasing id and ordered by it
            Dataset<Row> mapping = dataFrame1
                .withColumn("row_id", functions.monotonically_increasing_id())
                .orderBy("row_id");

            // The row_id added above increases with partition and row order but is not
            // consecutive, so it is used only for ordering; Positional mode depends on that order.
            // Configured column names must match the Right input's names exactly. Both modes
            // collect the mapping to the driver.
            java.util.Set<String> mappingColsSet = new java.util.HashSet<>(java.util.Arrays.asList(dataFrame1.columns()));
            java.util.Map<String, String> renameMap = new java.util.HashMap<>();

            // ------------------------------------------------------------
            // Positional mode — the i-th mapping row names the i-th column.
            // Uses newFieldNameCol from the Options tab.
            // ------------------------------------------------------------
            if ("Positional".equals(this.inputMode)) {
                if (newColName.isEmpty()) {
                    throw new Exception("right_input_rows: 'New Field Name Column' is not configured. Please specify the column in the mapping DataFrame that contains the new column names.");
                }
                if (!mappingColsSet.contains(newColName)) {
                    throw new Exception("right_input_rows: column '" + newColName + "' does not exist or may have been renamed. Please check the 'New Field Name Column' setting in the General tab. Available columns in the mapping DataFrame: " + java.util.Arrays.toString(dataFrame1.columns()));
                }
                // In Positional mode the Old Field Name Column is not used.
                // We only read the new-name column and apply names by order.
                List<String> newNames = mapping
                    .select(newColName)
                    .as(Encoders.STRING())
                    .collectAsList();

                // The i-th mapping row names the i-th Left column. Extra mapping rows are ignored.
                // Columns with no row, or with a blank value, keep their name.
                for (int i = 0; i < leftColumns.length; i++) {
                    String oldName = leftColumns[i];
                    String newName = oldName; // fallback: keep original name

                    if (i < newNames.size()) {
                        String temp = newNames.get(i);
                        if (temp != null && !temp.trim().isEmpty()) {
                            // Characters other than letters, digits, '_' and '-' become '_'. For
                            // example, "Unit Price ($)" becomes "Unit_Price____".
                            newName = temp.trim()
                                .replaceAll("[^a-zA-Z0-9_-]", "_")
                                .replace(" ", "_");
                        }
                    }

                    finalColumns[i] = newName;
                }

                dataFrame = renameColumnsPreservingTypes(dataFrame, finalColumns);

            } 
            // ------------------------------------------------------------
            // Named mode (KEY-DRIVEN) — matches by COLUMN NAMES (values)
            // held in the mapping DataFrame.
            // ------------------------------------------------------------
            
            else {
                String currentColName = this.oldFieldNameCol != null ? this.oldFieldNameCol.trim() : "";

                if (currentColName.isEmpty()) {
                    throw new Exception("right_input_rows (Named mode): 'Old Field Name Column' is not configured. Please specify the column in the mapping DataFrame that contains the existing column names.");
                }
                if (newColName.isEmpty()) {
                    throw new Exception("right_input_rows (Named mode): 'New Field Name Column' is not configured. Please specify the column in the mapping DataFrame that contains the new column names.");
                }

                // Check: Old Field Name Column — must exist by NAME.
                // If not found, configuration is stale — stop immediately, keep input schema.
                if (!mappingColsSet.contains(currentColName)) {
                    throw new Exception("right_input_rows (Named mode): column '" + currentColName + "' does not exist or may have been renamed. Please check the 'Old Field Name Column' setting in the General tab. Available columns in the mapping DataFrame: " + java.util.Arrays.toString(dataFrame1.columns()));
                }

                // Check: New Field Name Column — must exist by NAME.
                if (!mappingColsSet.contains(newColName)) {
                    throw new Exception("right_input_rows (Named mode): column '" + newColName + "' does not exist or may have been renamed. Please check the 'New Field Name Column' setting in the General tab. Available columns in the mapping DataFrame: " + java.util.Arrays.toString(dataFrame1.columns()));
                }

                // Read mapping rows as (oldName, newName) PAIRS. Key-driven by column names.
                List<Row> rows = mapping
                    .select(currentColName, newColName)
                    .collectAsList();

                // A later row with the same old name overwrites an earlier one. Old names are
                // trimmed and matched case-sensitively.
                for (Row row : rows) {
                    Object oldObj = row.getAs(currentColName);
                    Object newObj = row.getAs(newColName);

                    String oldName = oldObj == null ? null : oldObj.toString().trim();
                    String newName = newObj == null ? null : newObj.toString().trim();

                    // sanitize new name (same rules used by the rest of the code)
                    if (newName != null) {
                        newName = newName.replaceAll("[^a-zA-Z0-9_-]", "_").replace(" ", "_");
                    }

                    if (oldName == null || oldName.isEmpty()) continue;
                    if (newName == null || newName.isEmpty()) continue;
                    if (oldName.equals(newName)) continue; // no-op

                    renameMap.put(oldName, newName);
                }

                // Apply by COLUMN NAME matching. Columns not present in the mapping stay as-is.
                for (int i = 0; i < leftColumns.length; i++) {
                    String originalName = leftColumns[i];

                    // Each Left column is looked up once against the original names. With mappings
                    // a→b and b→c, columns [a, b] become [b, c], not [c, c].
                    if (renameMap.containsKey(originalName)) {
                        finalColumns[i] = renameMap.get(originalName);
                    } else {
                        finalColumns[i] = originalName; // no match -> keep original
                    }
                }

                dataFrame = renameColumnsPreservingTypes(dataFrame, finalColumns);
            }
        }

        // Ensure arrays aren't null to avoid NullPointerExceptions later
        if (this.currentColNames == null) this.currentColNames = new String[]{};
        if (this.newColNames == null) this.newColNames = new String[]{};
        
        // Elements are trimmed in place, so the node keeps the trimmed values.
        for (int i = 0; i < currentColNames.length; i++) {
            if (currentColNames[i] == null) currentColNames[i] = "";
            currentColNames[i] = currentColNames[i].trim();
        }
        
         for (int i = 0; i < newColNames.length; i++) {
            if (newColNames[i] == null) newColNames[i] = "";
            // In replace mode new names keep their surrounding whitespace. All other modes trim
            // them.
            if(!"replace".equals(this.bulkType))
             newColNames[i] = newColNames[i].trim();
            }

 
        // 2. Apply Manual Changes
        if(currentColNames.length == newColNames.length)
        {
        	 // Get current schema
            String[] currentCols = dataFrame.columns();
            // Manual pairs work on a copy of the current names. If the two pair arrays differ in
            // length, nothing is applied and the else branch throws without passing data on.
            String[] finalCols = Arrays.copyOf(currentCols, currentCols.length);

            // Apply renaming for each entry
            for (int r = 0; r < currentColNames.length; r++) {
                // Pairs apply in order, and each one sees the names set by earlier pairs. Pairs
                // a→b then b→c on a single column a end with c.
                String from = currentColNames[r];
                String to = newColNames[r];
                // Skip entries with an empty current or new name
                if (from.length() == 0 || to.length() == 0) continue;

                // Find index of 'from' and change it to 'to'
                // Note: If duplicates exist, linear search hits the first one.
                // To support renaming all duplicates, a more complex index-tracking logic is needed.
                for (int i = 0; i < finalCols.length; i++) {
                    if (finalCols[i].equals(from)) {
                        finalCols[i] = to;
                        break;
                    }
                }
            }
            // Apply the new names
        	dataFrame = renameColumnsPreservingTypes(dataFrame, finalCols);
        	// Bulk transforms run after the manual renames. inputCols must therefore name columns
        	// as they are at this point, and a manually renamed column no longer matches its old
        	// entry.
        	if(!bulkType.trim().isEmpty())
            {
            	String[] tempInputCols = inputCols;
            	if(inputColumnPropagation) {
            		tempInputCols = dataFrame.columns();
            	}
            	// With no selected columns the transforms do nothing.
            	if(tempInputCols != null && tempInputCols.length > 0) {
            		// If has any selected column only then we will allow manipulation
            		Set<String> targetColsSet = new HashSet<>(Arrays.asList(tempInputCols));
            		 String[] currentCols1 = dataFrame.columns();
					    String[] finalCols1 = new String[currentCols1.length];
					    boolean modified = false;
					    for (int i = 0; i < currentCols1.length; i++) {
					        String colName = currentCols1[i];
					        String newName = colName; // default unchanged
					        if (targetColsSet.contains(colName)) {
					            if (bulkType.equals("add_prefix")) {
					                newName = this.prefix + colName;
					            } else if (bulkType.equals("add_suffix")) {
					                newName = colName + this.suffix;
					            } else if (bulkType.equals("remove_prefix")) {
					                // Only names that carry the prefix change. remove_suffix below
					                // works the same way.
					                if (colName.startsWith(this.remove_prefix)) {
					                    newName = colName.substring(this.remove_prefix.length());
					                }
					            } else if (bulkType.equals("remove_suffix")) {
					                if (colName.endsWith(this.remove_suffix)) {
					                    newName = colName.substring(0, colName.length() - this.remove_suffix.length());
					                }
					            } else if (bulkType.equals("remove_extra_charcter")) {
					                newName = colName.replace(this.remove_extra_charcter, "");                    
					            } else if (bulkType.equals("regex")) {
					                // Java regex syntax applies, and the replacement may refer to
					                // capture groups as $1. The pattern is rechecked for each
					                // selected column.
					                validateRegex(this.replace_pattern, "replace_pattern");
					                newName = colName.replaceAll(this.replace_pattern, this.with_pattern_replacement);
					            } else if (bulkType.equals("replace")) {
					                validateRegex(this.replace, "replace");
					                String replacement = this.with_replacement == null ? "" : this.with_replacement;
					                // A replacement made only of whitespace is kept verbatim; any
					                // other replacement is trimmed. So replace "_" with " " turns
					                // "a_b" into "a b".
					                if (!replacement.matches("^\\s+$")) {
					                    replacement = replacement.trim();
					                }
					                // replace is also treated as a regex, so characters such as
					                // '.' or '$' need escaping.
					                newName = colName.replaceAll(this.replace, replacement);
					            } else if (bulkType.equals("upper")) {
					                newName = colName.toUpperCase();
					            } else if (bulkType.equals("lower")) {
					                newName = colName.toLowerCase();
					            }
					            if (!newName.equals(colName)) modified = true;
					        }
					        finalCols1[i] = newName;
					    }
					    // The DataFrame is renamed only when at least one name changed.
					    if (modified) {
                            logger.info("Executing the dynamic rename: BulkType: " + this.bulkType);
                            dataFrame = renameColumnsPreservingTypes(dataFrame, finalCols1);
                            logger.info("Finished the dynamic rename: BulkType: " + this.bulkType);
                        }
					 
            	}
            	
            }
            logger.info("Finished the Dynamic Rename.");

   		 	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }
        else
        {
        	logger.error("Number of current columns does not match the number of renamed columns");
			throw new Exception("Number of current columns does not match the number of renamed columns");
        }
       
    }

    // Helper to validate regex to avoid runtime crashes
    private void validateRegex(String pattern, String fieldName) {
        // Null or empty patterns are not checked here. A bad pattern is rethrown naming the field,
        // with the original exception as the cause.
        if (pattern == null || pattern.isEmpty()) return;
        try {
            Pattern.compile(pattern);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid regex pattern provided for " + fieldName + ": " + pattern, e);
        }
    }
        
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Ignores inputSchema. The result is built only from the configured output arrays, which
		// must line up by index.
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}
