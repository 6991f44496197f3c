/*
 * Splits the text of chosen string columns on a set of delimiter characters, either into numbered
 * new columns or into one row per part. execute uses Spark's regex split, or the CustomSplitter
 * UDF when delimiters inside quotes, parentheses or brackets must be ignored. Either way the parts
 * go into a temporary array column, which is then expanded and dropped. getOutputSchema repeats
 * the same naming and counting rules without reading data, so the two methods must change
 * together.
 */
package fire.nodes.etl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeTextToColumns extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(NodeTextToColumns.class);
    /**
     * Splits one string in a single left-to-right pass while tracking whether it is inside double
     * quotes, single quotes, parentheses or brackets. A delimiter counts only when it is outside
     * every enabled enclosure.
     */
    public static class CustomSplitter implements UDF1<String, List<String>>, Serializable {
        private Set<Character> delimSet = new HashSet<>();
        private boolean ignoreQuotes, ignoreSingleQuotes, ignoreParens, ignoreBrackets, skipEmpty;
        private int maxFields;
        public CustomSplitter(String delims, boolean iq, boolean isq, boolean ip, boolean ib, boolean se, int mf) {
            // Turns the typed sequences \t, \n and \s into tab, newline and space. Every remaining
            // character becomes its own delimiter, so ";|" splits on either character.
            String unescaped = delims.replace("\\t", "\t").replace("\\n", "\n").replace("\\s", " ").replace("\\s\\t", " \t");
            for (int i = 0; i < unescaped.length(); i++) delimSet.add(unescaped.charAt(i));
            this.ignoreQuotes = iq; this.ignoreSingleQuotes = isq; this.ignoreParens = ip; this.ignoreBrackets = ib;
            this.skipEmpty = se;
            this.maxFields = mf;
        }
        @Override public List<String> call(String input) {
            if (input == null) return new ArrayList<>();
            List<String> result = new ArrayList<>(); StringBuilder sb = new StringBuilder();
            boolean inQuote = false, inSingle = false; int parenCount = 0, bracketCount = 0;
            int fieldCount = 0;
            for (int idx = 0; idx < input.length(); idx++) {
                char c = input.charAt(idx);
                // With maxFields 1, no character is a delimiter, so the whole input comes back as
                // one field.
                boolean isDelim = maxFields != 1 && delimSet.contains(c);
                boolean inAny = inQuote || inSingle || parenCount > 0 || bracketCount > 0;
                if (isDelim && !inAny) { 
                    String part = sb.toString();
                    if (!skipEmpty || !part.trim().isEmpty()) {
                        result.add(part);
                        fieldCount++;
                    }
                    sb = new StringBuilder();
                    // the rest of the input goes into the last field once the limit is reached
                    if (maxFields > 0 && fieldCount >= maxFields - 1) {
                        // Example: with maxFields 3 and input "a,b,c,d", fieldCount reaches 2
                        // after "a" and "b", so "c,d" becomes the last part. This tail is added
                        // even when it is blank.
                        sb.append(input.substring(idx + 1));
                        result.add(sb.toString());
                        return result;
                    }
                } else {
                    sb.append(c);
                }
                // Enclosure state changes after the delimiter test, so the enclosing marks stay in
                // the field text. Closing marks never push a count below zero, and quotes simply
                // toggle.
                if (ignoreQuotes && c == '"') inQuote = !inQuote;
                else if (ignoreSingleQuotes && c == '\'') inSingle = !inSingle;
                else if (ignoreParens && c == '(') parenCount++;
                else if (ignoreParens && c == ')' && parenCount > 0) parenCount--;
                else if (ignoreBrackets && c == '[') bracketCount++;
                else if (ignoreBrackets && c == ']' && bracketCount > 0) bracketCount--;
            }
            String last = sb.toString();
            // The text after the last delimiter is always a part, so "a," gives ["a", ""] unless
            // skipEmpty drops the blank.
            if (!skipEmpty || !last.trim().isEmpty()) result.add(last);
            return result;
        }
    }

    public String[] columnsToSplit = new String[0];
    public String delimiters = ",";
    public String splitMethod = "Split to columns";
    /**
     * This value is kept as text. An empty value means 3, and a non-numeric value makes
     * Integer.parseInt throw in both execute and getOutputSchema.
     */
    public String numColumns = "3";
    public String extraCharacters = "Leave extra in last column";
    public String outputRootName = "";
    public String[] advancedOptions = new String[0];
    /**
     * When this array is non-empty and outputColTypes has the same length, getOutputSchema returns
     * exactly these columns and infers nothing.
     */
    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];

    public NodeTextToColumns() { }
    public NodeTextToColumns(int id, String title) { super(id, title); }

    @Override public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = this.dataFrame; if (df == null) { this.passDataFrameToNextNodesAndExecute(jobContext, null); return; }
        int nColumns = Integer.parseInt(numColumns.isEmpty() ? "3" : numColumns);
        List<String> advList = Arrays.asList(advancedOptions);
        boolean ignoreQuotes = advList.contains("Ignore Delimiters in Quotes");
        boolean ignoreSingleQuotes = advList.contains("Ignore Delimiters in Single Quotes");
        boolean ignoreParens = advList.contains("Ignore Delimiters in Parentheses");
        boolean ignoreBrackets = advList.contains("Ignore Delimiters in Brackets");
        boolean skipEmpty = advList.contains("Skip Empty Columns");

        // Skip Empty Columns on its own does not need the UDF, because the regex path filters
        // blank parts itself.
        boolean useCustomUdf = ignoreQuotes || ignoreSingleQuotes || ignoreParens || ignoreBrackets;

        boolean singleColumnMode = columnsToSplit.length == 1;
        int sharedRootCounter = 0;
        if (!outputRootName.isEmpty()) {
            final String prefix = outputRootName + "_";
            sharedRootCounter = (int) Arrays.stream(df.columns()).filter(c -> c.startsWith(prefix)).count();
        }

        for (String colName : columnsToSplit) {
            String tempArrayCol = colName + "_split_temp";
            // A limit of -1 means no limit. Only Split to columns with Leave extra in last column
            // caps the split at nColumns, which puts the unsplit rest into the last part. The
            // other modes need the full array to count the surplus.
            int limit = -1;
            if ("Split to columns".equals(splitMethod) && "Leave extra in last column".equals(extraCharacters)) {
                limit = nColumns;
            }

            if (useCustomUdf) {
                CustomSplitter splitter = new CustomSplitter(delimiters, ignoreQuotes, ignoreSingleQuotes, ignoreParens, ignoreBrackets, skipEmpty, limit);
                // The UDF is registered under a name built from this node's id. Each pass of the
                // column loop registers it again before using it.
                jobContext.sqlctx().udf().register("custom_split_" + id, splitter, DataTypes.createArrayType(DataTypes.StringType));
                df = df.withColumn(tempArrayCol, functions.callUDF("custom_split_" + id, new Column[]{functions.col(colName)}));
            } else {
                String regex;
                // A single delimiter is quoted literally. Several delimiters become a character
                // class of separately quoted characters, so ".|" splits on a dot or a bar, not on
                // any character.
                if (delimiters.isEmpty()) {
                    regex = "";
                } else if (delimiters.length() == 1) {
                    regex = Pattern.quote(delimiters);
                } else {
                    StringBuilder rb = new StringBuilder("[");
                    for (char c : delimiters.toCharArray()) rb.append(Pattern.quote(String.valueOf(c)));
                    rb.append("]"); regex = rb.toString();
                }
                // With a positive limit, Spark's split returns at most that many elements, and the
                // last one holds the rest of the text; with -1 it returns all parts.
                df = df.withColumn(tempArrayCol, functions.split(functions.col(colName), regex, limit));
                if (skipEmpty) {
                    // The temporary column name is written into the expression text in backticks, so
                    // colName may hold spaces, dots or dashes.
                    df = df.withColumn(tempArrayCol, functions.expr("filter(`" + tempArrayCol.replace("`", "``") + "`, x -> trim(x) != '')"));
                }
            }

            if ("Split to rows".equals(splitMethod)) {
                // explode_outer replaces the source column with one row per part. It keeps a row
                // with a null value when the array is null or empty, so those input rows are not
                // lost.
                df = df.withColumn(colName, functions.explode_outer(functions.col(tempArrayCol))).drop(tempArrayCol);
            } else {
                String root;
                // A lone split column with no root gives the names "1", "2", "3". A root gives the
                // root plus a running number; otherwise the source name is the root, so "addr"
                // gives addr1, addr2, addr3.
                if (singleColumnMode && outputRootName.isEmpty()) {
                    root = "";
                } else if (!outputRootName.isEmpty()) {
                    root = outputRootName;
                } else {
                    root = colName;
                }
                
                if (!"Leave extra in last column".equals(extraCharacters)) {
                    Column arraySize = functions.size(functions.col(tempArrayCol));
                    // This count runs a separate Spark job. In every mode except Leave extra,
                    // parts beyond nColumns are discarded because only the first nColumns items
                    // are read below. Error throws instead, and the warning mode only logs.
                    long over = df.filter(arraySize.gt(Integer.valueOf(nColumns))).count();
                    if (over > 0) {
                        if ("Error".equals(extraCharacters)) throw new Exception("Some rows in '" + colName + "' have more than " + nColumns + " parts.");
                        else if ("Drop extra with warning".equals(extraCharacters)) logger.warn("Dropping extra parts in " + over + " rows for '" + colName + "'.");
                    }
                }

                for (int i = 0; i < nColumns; i++) {
                    String newColName;
                    if (singleColumnMode && outputRootName.isEmpty()) {
                        newColName = String.valueOf(i + 1);
                    } else {
                        // The counter starts at the number of existing columns named with the root
                        // plus an underscore. Example: root "p", none existing, two split columns
                        // and nColumns 3 give p1 to p3, then p4 to p6.
                        int colIdx = (!outputRootName.isEmpty()) ? sharedRootCounter + i + 1 : i + 1;
                        newColName = root.isEmpty() ? String.valueOf(colIdx) : root + colIdx;
                    }
                    df = df.withColumn(newColName, functions.col(tempArrayCol).getItem(i));
                }
                df = df.drop(tempArrayCol);
                if (!outputRootName.isEmpty()) sharedRootCounter += nColumns;
            }
        }
        // In synchronous local runs, only the first 20 rows are forwarded.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) df = df.limit(20);
        this.passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    @Override public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        if (outputColNames.length > 0 && outputColTypes.length == outputColNames.length) {
            FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats); 
            schema.setColMLTypes(); return schema;
        }
        int n = Integer.parseInt(numColumns.isEmpty() ? "3" : numColumns);
        boolean singleColumnMode = columnsToSplit.length == 1;
        // Inference starts from the input columns and appends new ones by the same rules as
        // execute. Each added column is STRING with an empty format.
        List<String> newNames = new ArrayList<>(Arrays.asList(inputSchema.getColNames()));
        List<FireSchema.Type> newTypes = new ArrayList<>(Arrays.asList(inputSchema.getColTypes()));
        List<String> newFormats = new ArrayList<>();
        String[] inputFormats = inputSchema.getColFormats();
        if (inputFormats != null) newFormats.addAll(Arrays.asList(inputFormats)); else for (int j = 0; j < newNames.size(); j++) newFormats.add("");
        
        int sharedRootCounter = 0;
        if (!outputRootName.isEmpty()) {
            final String prefix = outputRootName + "_";
            sharedRootCounter = (int) newNames.stream().filter(c -> c.startsWith(prefix)).count();
        }

        for (String col : columnsToSplit) {
            if ("Split to columns".equals(splitMethod)) {
                String root;
                if (singleColumnMode && outputRootName.isEmpty()) {
                    root = "";
                } else if (!outputRootName.isEmpty()) {
                    root = outputRootName;
                } else {
                    root = col;
                }
                for (int i = 0; i < n; i++) {
                    String newCol;
                    if (singleColumnMode && outputRootName.isEmpty()) {
                        newCol = String.valueOf(i + 1);
                    } else {
                        int colIdx = (outputRootName.isEmpty()) ? i + 1 : sharedRootCounter + i + 1;
                        newCol = root.isEmpty() ? String.valueOf(colIdx) : root + colIdx;
                    }
                    newNames.add(newCol); newTypes.add(FireSchema.Type.STRING); newFormats.add("");
                }
                if (!outputRootName.isEmpty()) sharedRootCounter += n;
            } else {
                // Split to rows keeps the column in place but retypes it as STRING. A column that
                // is not in the input is appended instead.
                int k = newNames.indexOf(col);
                if (k >= 0) { newTypes.set(k, FireSchema.Type.STRING); newFormats.set(k, ""); }
                else { newNames.add(col); newTypes.add(FireSchema.Type.STRING); newFormats.add(""); }
            }
        }
        FireSchema inferred = new FireSchema(newNames.toArray(new String[0]), newTypes.toArray(new FireSchema.Type[0]), newFormats.toArray(new String[0]));
        inferred.setColMLTypes(); 
        return inferred;
    }
}
