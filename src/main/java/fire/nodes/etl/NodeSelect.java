/*
 * Applies a column-selection step to the incoming Spark DataFrame: it picks columns, optionally
 * renames and casts them, drops listed ones, and hands the result on. `execute` builds a list of
 * `Column` expressions and runs one `select`. `getOutputSchema` works out the resulting
 * `FireSchema` from the input schema without touching data. Both methods read the same three
 * position-matched arrays plus the drop list and propagation flag. With propagation off, only
 * listed columns come through. With it on, every column that is not dropped is kept.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;

import scala.Serializable;

public class NodeSelect extends NodeETL implements Serializable 
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(NodeSelect.class);
    
    /**
     * `inputCols`, `renameCols` and `colType` are matched by position: `renameCols[i]` and
     * `colType[i]` apply to `inputCols[i]`. A null or shorter array means no rename or cast for
     * the positions it does not cover.
     */
    public String[] inputCols;
    public String[] renameCols;
    public String[] colType;
    public boolean inputColumnPropagation = false;
    /**
     * Each constructor overwrites this initial empty array, the first three with null. Both
     * readers turn null into an empty drop set.
     */
    public String[] dropInputCols = new String[0];

    public NodeSelect() 
    {
        inputColumnPropagation = false;
        dropInputCols = null;
    }

    public NodeSelect(int i, String name) 
    {
        super(i, name);
        inputColumnPropagation = false;
        dropInputCols = null;
    }

    public NodeSelect(String[] inputCols, String[] renameCols, String[] colType) 
    {
        this.inputCols = inputCols;
        this.renameCols = renameCols;
        this.colType = colType;
        this.inputColumnPropagation = false;
        this.dropInputCols = null;
    }

    public NodeSelect(String[] inputCols, String[] renameCols, String[] colType, boolean inputColumnPropagation, String[] dropInputCols) 
    {
        this.inputCols = inputCols;
        this.renameCols = renameCols;
        this.colType = colType;
        this.inputColumnPropagation = inputColumnPropagation;
        this.dropInputCols = dropInputCols;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception 
    {
        Dataset<Row> df = dataFrame;
        
        // Build list of columns to select
        List<Column> selectColumns = new ArrayList<>();
        String[] dfCols = df.columns();
        // Holds the DataFrame's names so that a missing name is skipped with a warning instead of
        // being handed to `df.col`.
        Set<String> dfSet = new HashSet<>(Arrays.asList(dfCols));
        Set<String> toDrop = dropInputCols != null ? new HashSet<>(Arrays.asList(dropInputCols)) : new HashSet<>();
        
        if (!inputColumnPropagation) 
        {
            // Select only specified columns
            if (inputCols != null) 
            {
                // Output order follows `inputCols`, and a name listed twice yields two output
                // columns. Example: columns (a, b), `inputCols` {"b", "a", "zz"} and `renameCols`
                // {"x"} give b aliased x, then a unchanged, and "zz" is skipped with a warning.
                for (int i = 0; i < inputCols.length; i++) 
                {
                    // Blank names are skipped. The drop check compares the untrimmed name exactly.
                    String colName = inputCols[i];
                    
                    // Skip null, empty string, or dropped columns
                    if (colName == null || colName.trim().isEmpty() || toDrop.contains(colName)) 
                    {
                        continue;
                    }
                    
                    // Check if column exists in DataFrame
                    if (!dfSet.contains(colName)) {
                        logger.warn("Column not found in DataFrame: " + colName + " - skipping");
                        continue;
                    }
                    
                    Column column = df.col(colName);
                    
                    // Apply rename if specified
                    if (renameCols != null && renameCols.length > i && renameCols[i] != null && !renameCols[i].isEmpty()) 
                    {
                        // An empty rename entry leaves the column's name alone.
                        column = column.as(renameCols[i]);
                    }
                    
                    // Apply type if specified
                    if (colType != null && colType.length > i && colType[i] != null && !colType[i].isEmpty()) 
                    {
                        // The type name is looked up in `FireSchema.Type` and mapped to a Spark
                        // SQL type. The cast is applied after any rename.
                        FireSchema.Type type = FireSchema.Type.valueOf(colType[i]);
                        DataType dataType = FireSchema.getSparkSQLType(type);
                        column = column.cast(dataType);
                    }
                    
                    selectColumns.add(column);
                }
            }
        } 
        else 
        {
            // Input column propagation enabled - include all columns except dropped ones
            // Create a map from input column names to their indices
            Map<String, Integer> inputIndexMap = new HashMap<>();
            if (inputCols != null) 
            {
                for (int i = 0; i < inputCols.length; i++) 
                {
                    if (inputCols[i] != null && !inputCols[i].trim().isEmpty()) 
                    {
                        // If a name is listed twice, the later index overwrites the earlier one,
                        // so the last rename and type entries win.
                        inputIndexMap.put(inputCols[i], i);
                    }
                }
            }
            
            // Iterate over actual DataFrame columns to ensure they exist
            for (String colName : dfCols) 
            {
                // Skip dropped columns
                if (toDrop.contains(colName)) 
                {
                    continue;
                }
                
                // Check if this is an input column that needs transformation
                Integer inputIdx = inputIndexMap.get(colName);
                // Columns not named in `inputCols` are passed through unchanged.
                if (inputIdx != null) 
                {
                    Column column = df.col(colName);
                    
                    // Apply rename if specified
                    if (renameCols != null && renameCols.length > inputIdx && 
                        renameCols[inputIdx] != null && !renameCols[inputIdx].isEmpty()) 
                    {
                        column = column.as(renameCols[inputIdx]);
                    }
                    
                    // Apply type if specified
                    if (colType != null && colType.length > inputIdx && 
                        colType[inputIdx] != null && !colType[inputIdx].isEmpty()) 
                    {
                        FireSchema.Type type = FireSchema.Type.valueOf(colType[inputIdx]);
                        DataType dataType = FireSchema.getSparkSQLType(type);
                        column = column.cast(dataType);
                    }
                    
                    selectColumns.add(column);
                } 
                else 
                {
                    // Not an input column, include as-is
                    selectColumns.add(df.col(colName));
                }
            }
        }
        
        // Handle case where no columns would be selected
        if (selectColumns.isEmpty()) 
        {
            // If input propagation is disabled and we have input columns, return empty DataFrame
            if (!inputColumnPropagation && inputCols != null && inputCols.length > 0) 
            {
                // Nothing in a non-empty `inputCols` survived the checks, so the output keeps its
                // rows but has no columns, rather than falling back to the input.
                logger.warn("No selected columns found and input propagation is disabled - returning empty DataFrame");
                Dataset<Row> emptyDf = df.select(new Column[0]); // Empty selection
                passDataFrameToNextNodesAndExecute(jobContext, emptyDf);
                return;
            }
            // Reached when `inputCols` is null or empty with propagation off, or when propagation
            // is on and every column was dropped.
            logger.warn("No matching columns found - passing original DataFrame unchanged");
            passDataFrameToNextNodesAndExecute(jobContext, df);
            return;
        }
        
        // Apply select
        Dataset<Row> result = df.select(selectColumns.toArray(new Column[0]));
        passDataFrameToNextNodesAndExecute(jobContext, result);
    }

    /**
     * Lists the selected columns in `inputCols` order first. With propagation on, the other
     * undropped input-schema columns follow in schema order. Every added column is tagged
     * `MLType.TEXT`. Unlike `execute`, blank rename and type entries are recognised here after
     * trimming.
     */
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) 
    {
        FireSchema fs = new FireSchema();
        Set<String> toDrop = dropInputCols != null ? new HashSet<>(Arrays.asList(dropInputCols)) : new HashSet<>();
        // Built from the raw `inputCols`, so the propagation loop also leaves out listed names
        // that the first loop skipped as dropped or missing.
        Set<String> inputSet = new HashSet<>(Arrays.asList(inputCols != null ? inputCols : new String[0]));
        
        // Add selected columns
        if (inputCols != null && inputCols.length > 0) 
        {
            for (int i = 0; i < inputCols.length; i++) 
            {
                String col = inputCols[i];
                
                // Skip null, empty, or dropped columns
                if (col == null || col.trim().isEmpty() || toDrop.contains(col)) 
                {
                    continue;
                }
                
                // A negative index means the input schema has no such column.
                int idx = inputSchema.getColIdx(col);
                if (idx < 0) 
                {
                    logger.warn("Column not found in schema: " + col + " - skipping");
                    continue;
                }
                
                // Use rename if provided, otherwise original name
                String renameCol = (renameCols != null && renameCols.length > i && renameCols[i] != null && !renameCols[i].trim().isEmpty()) 
                    ? renameCols[i] 
                    : col;
                    
                // Use type if provided, otherwise original type
                FireSchema.Type colTypeVal;
                if (colType != null && colType.length > i && colType[i] != null && !colType[i].trim().isEmpty()) 
                {
                    colTypeVal = FireSchema.Type.valueOf(colType[i]);
                } 
                else 
                {
                    // Without a type entry, the column keeps the type at the same index of the
                    // input schema.
                    colTypeVal = inputSchema.getColTypes()[idx];
                }
                
                fs.addColumn(renameCol, colTypeVal, FireSchema.MLType.TEXT);
            }
        }
        
        // If propagation enabled, add columns from input schema not in inputCols and not dropped
        if (inputColumnPropagation) 
        {
            // Input-schema columns neither listed nor dropped are added under their own names and
            // types.
            for (String col : inputSchema.colNames) 
            {
                if (!inputSet.contains(col) && !toDrop.contains(col)) 
                {
                    int idx = inputSchema.getColIdx(col);
                    if (idx >= 0) 
                    {
                        FireSchema.Type t = inputSchema.getColTypes()[idx];
                        fs.addColumn(col, t, FireSchema.MLType.TEXT);
                    }
                }
            }
        }
        
        return fs;
    }
}
