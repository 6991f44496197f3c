/*
 * Unions any number of Spark datasets from the "multiInput" edge, either by column name or by
 * column position, and predicts the resulting schema for the workflow. execute skips null inputs
 * and aligns every remaining dataset to one target list of column names and types. Mismatched
 * types are cast and absent columns are filled with typed nulls. The aligned datasets are then
 * merged pairwise in a balanced tree. getOutputSchema applies the same column-selection rules to
 * FireSchema objects after sorting the input schemas by edge id.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.EdgeFireSchemaTuple;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeUnionAdvanced extends NodeJoinAndUnion implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Compared ignoring case against "NAME" and "POSITION"; any other value makes both execute and
     * getOutputSchema throw a RuntimeException.
     */
    public String configBy ="NAME";
    /**
     * "COMMON" (any case) keeps only the columns every input shares, by name, or only the shortest
     * input's column count, by position; every other value keeps all columns.
     */
    public String outputFields = "ALL";
    /**
     * When false, position mode requires every input to have the same column count as the first
     * one; the name-based paths never read it.
     */
    public boolean allowMissingColumns = true;

    public NodeUnionAdvanced(){

    }

    public NodeUnionAdvanced( int nodeId, String nodeName) {
        super(nodeId, nodeName);
    }

    @Override
    public void execute(JobContext jobContext ) throws Exception {

        // Inputs are taken in list order with null entries skipped, so "first dataset" below means
        // the first non-null one; if every entry is null, the union methods return null and that
        // null is passed on.
        List<Dataset<Row>> inputs = new ArrayList<>();
        int numDataframes = dataFrames.get("multiInput").size();
        for (int i = 0; i < numDataframes; i++) {
            Dataset<Row> df = dataFrames.get("multiInput").get(i).dataFrame;
            if (df != null) {
                inputs.add(df);
            }
        }

        Dataset<Row> result;

        if ("NAME".equalsIgnoreCase(configBy)) {
            result = performNameBasedUnion(inputs);
        } else if ("POSITION".equalsIgnoreCase(configBy)) {
            result = performPositionBasedUnion(inputs);
        } else {
            throw new RuntimeException("Unsupported configBy: " + configBy);
        }
        passDataFrameToNextNodesAndExecute(jobContext,result);

    }

    // Tree-style pairwise unionByName
    private Dataset<Row> unionTreeByName(List<Dataset<Row>> dfs) {
        if (dfs == null || dfs.isEmpty()) return null;
        List<Dataset<Row>> list = new ArrayList<>(dfs);
        // Each round unions neighbours and carries an odd last one forward, so plan depth grows
        // with log2 of the input count rather than linearly; five inputs go [A,B,C,D,E] to
        // [AB,CD,E] to [ABCD,E] to [ABCDE].
        while (list.size() > 1) {
            List<Dataset<Row>> next = new ArrayList<>((list.size() + 1) / 2);
            for (int i = 0; i < list.size(); i += 2) {
                if (i + 1 < list.size()) {
                    next.add(list.get(i).unionByName(list.get(i + 1)));
                } else {
                    next.add(list.get(i));
                }
            }
            list = next;
        }
        return list.get(0);
    }
    // Tree-style pairwise union
    private Dataset<Row> unionTree(List<Dataset<Row>> dfs) {
        if (dfs == null || dfs.isEmpty()) return null;
        List<Dataset<Row>> list = new ArrayList<>(dfs);
        // Same halving rounds as unionTreeByName, but plain union pairs columns by position only,
        // so the inputs must already share column count and order, as performPositionBasedUnion
        // guarantees.
        while (list.size() > 1) {
            List<Dataset<Row>> next = new ArrayList<>((list.size() + 1) / 2);
            for (int i = 0; i < list.size(); i += 2) {
                if (i + 1 < list.size()) {
                    next.add(list.get(i).union(list.get(i + 1)));
                } else {
                    next.add(list.get(i));
                }
            }
            list = next;
        }
        return list.get(0);
    }

    private Dataset<Row> performNameBasedUnion(List<Dataset<Row>> inputs) {
        // Returns null for an empty list; execute passes only non-null datasets, so every schema
        // read below exists.
        if (inputs == null || inputs.isEmpty()) return null;

        Map<String, org.apache.spark.sql.types.DataType> targetTypes = new HashMap<>();
        List<String> orderedNames = new ArrayList<>();

        // Common mode keeps a name only if every input has it in some letter case.
        if ("COMMON".equalsIgnoreCase(outputFields)) {

            // Gather first dataset's columns
            String[] firstNames = inputs.get(0).columns();
            Set<String> common = new HashSet<>();
            for( String n : firstNames ){
                common.add( n );
            }
            // iteratively retain intersection
            for (int i = 1; i < inputs.size(); i++) {
                String[] names = inputs.get( i ).columns();
                Set<String> s = new HashSet<>();

                for( String newName : names ){
                    for( String commonName : common ){
                        // Matching ignores case but the set stores the first dataset's spelling,
                        // so retainAll below drops only names that this input lacks in every case.
                        if( newName.toLowerCase().equals( commonName.toLowerCase() )){
                            s.add( commonName );
                            break;
                        }
                    }
                }
                common.retainAll( s );
            }
            // preserve order from the first dataset
            for (String n : firstNames) {
                if (common.contains(n)) {
                    orderedNames.add(n);
                    // Types come from the first dataset and other inputs are cast to them later;
                    // e.g. first has Id:int and second has ID:string, so output Id is int and the
                    // second's column is cast to int and renamed Id.
                    targetTypes.put(n, inputs.get(0).schema().apply(n).dataType());
                }
            }
            } else {
                // All-columns mode collects names in order of first appearance across the inputs;
                // when names differ only in case, the first spelling and its type win.
                for( int i=0; i< inputs.size(); i++ ){//all columns
                    Dataset<Row> df = inputs.get( i );
                    String[] names = df.columns();
                    StructType st = df.schema();
                    for (String nm : names) {
                        // The exact-name map check only short-cuts repeats; the case-insensitive
                        // scan below is what catches names differing only in case.
                        if( !targetTypes.containsKey( nm ) ) {
                            boolean alreadyColumnPresent = false;
                            for(String col : orderedNames) {
                                if (col.toLowerCase().equals(nm.toLowerCase())) {
                                    alreadyColumnPresent = true;
                                    break;
                                }
                            }
                            if( !alreadyColumnPresent ) {
                                orderedNames.add( nm );
                                // Example: inputs (a:int, b:string) and (B:long, c:double) give
                                // orderedNames [a, b, c] with types int, string, double; the
                                // second input's B is later cast to string and aliased b.
                                targetTypes.put(nm, st.apply(nm).dataType());
                            }
                        }
                    }
                }
            }
        // Align each df
        List<Dataset<Row>> alignedList = new ArrayList<>(inputs.size());
        for (Dataset<Row> df : inputs) {
            List<Column> selectCols = new ArrayList<>();
            StructType st = df.schema();
            Set<String> dfCols = new HashSet<>();
            for( String c : df.columns()) {
                dfCols.add( c );
            }
            // Maps each lower-cased name of this dataset to its real spelling so target names are
            // found regardless of case; two names differing only in case collapse into one entry.
            Map<String, String> lowerToActualMap = new HashMap<>();
            for( String col : dfCols ){
                lowerToActualMap.put( col.toLowerCase(), col );
            }

            for (String colName : orderedNames) {
                org.apache.spark.sql.types.DataType targetType = targetTypes.get(colName);
                String lowerColName = colName.toLowerCase();
                if( lowerToActualMap.containsKey( lowerColName )) {
                    String actualColName = lowerToActualMap.get( lowerColName );
                    org.apache.spark.sql.types.DataType srcType = st.apply(actualColName).dataType();
                    Column c;
                    // Equal types are only renamed to the target spelling, others are also cast,
                    // so every aligned dataset ends with identical names and types.
                    if (srcType.equals(targetType)) {
                        c = df.col(actualColName).alias( colName );
                    } else {
                        c = df.col(actualColName).cast(targetType).alias( colName );
                    }
                    selectCols.add(c);
                } else {
                    // column is missing in this df so inserting lit null with a target type
                    Column c = org.apache.spark.sql.functions.lit(null).cast(targetType).alias(colName);
                    selectCols.add(c);
                }
            }
            // Selecting in orderedNames order gives every aligned dataset the same column order;
            // in common mode every name exists in each input, so null filling happens only in
            // all-columns mode.
            Column[] arr = selectCols.toArray( new Column[0] );
            Dataset<Row> aligned = df.select( arr );
            alignedList.add( aligned );
        }

       //pairwise unionByName tree-style
        return unionTreeByName( alignedList );
    }

    private Dataset<Row> performPositionBasedUnion(List<Dataset<Row>> inputs) throws Exception {
        // Returns null for an empty list, matching the name-based path.
        if (inputs == null || inputs.isEmpty()) return null;

        // Determine max/min column count
        int numCols;
        // Common mode keeps the first min(count) positions and drops trailing columns of wider
        // inputs; otherwise the widest input sets the count and narrower ones are padded. E.g.
        // counts 3 and 5 give 3 or 5.
        if ("COMMON".equalsIgnoreCase(outputFields)) {
            int min = Integer.MAX_VALUE;
            for (Dataset<Row> df : inputs) {
                int len = df.schema().size();
                if (len < min) min = len;
            }
            numCols = min;
        } else {
            int max = 0;
            for (Dataset<Row> df : inputs) {
                int len = df.schema().size();
                if (len > max) max = len;
            }
            numCols = max;
        }

        // validate missing-columns if disallowed
        if (!allowMissingColumns) {
            // Checked before any dataset is aligned; a column count differing from the first
            // input's aborts with a checked Exception.
            int base = inputs.get(0).schema().size();
            for (int i = 1; i < inputs.size(); i++) {
                if (inputs.get(i).schema().size() != base) {
                    throw new Exception("Missing columns not allowed and input column counts differ.");
                }
            }
        }

        // Build output schema names and types by position
        String[] outNames = new String[numCols];
        org.apache.spark.sql.types.DataType[] outTypes = new org.apache.spark.sql.types.DataType[numCols];
        // For each position the first input long enough supplies the name and type, so later
        // inputs are renamed and cast to match it.
        for (int pos = 0; pos < numCols; pos++) {
            // pick names/types from the first dataset that has this position
            for (Dataset<Row> df : inputs) {
                StructField[] fields = df.schema().fields();
                if (pos < fields.length) {
                    if (outNames[pos] == null) outNames[pos] = fields[pos].name();
                    if (outTypes[pos] == null) outTypes[pos] = fields[pos].dataType();
                }
            }
            // given a generic column name and type if still null
            if (outNames[pos] == null) outNames[pos] = "Column_" + (pos + 1);
            if (outTypes[pos] == null) outTypes[pos] = org.apache.spark.sql.types.DataTypes.StringType;
        }

        // Align and select each df, add nulls if missing
        List<Dataset<Row>> alignedList = new ArrayList<>(inputs.size());
        for (Dataset<Row> df : inputs) {
            StructField[] fields = df.schema().fields();
            List<Column> selects = new ArrayList<>();
            for (int pos = 0; pos < numCols; pos++) {
                // Example: inputs (a:int, b:string) and (x:long) in all-columns mode give output
                // [a:int, b:string]; the second input's x is cast to int and aliased a, and b
                // becomes a null string.
                if (pos < fields.length) {
                    // existing column by position
                    org.apache.spark.sql.types.DataType srcType = fields[pos].dataType();
                    if (srcType.equals(outTypes[pos])) {
                        Column c = df.col(fields[pos].name()).alias(outNames[pos]);
                        selects.add(c);
                    } else {
                        Column c = df.col(fields[pos].name()).cast(outTypes[pos]).alias(outNames[pos]);
                        selects.add(c);
                    }
                } else {
                    // missing column:insert lit(null) with the target type and name
                    Column c = org.apache.spark.sql.functions.lit(null).cast(outTypes[pos]).alias(outNames[pos]);
                    selects.add(c);
                }
            }
            Column[] arr = selects.toArray(new Column[0]);
            Dataset<Row> aligned = df.select(arr);
            alignedList.add(aligned);
        }

        // apply the pairwise union tree-style
        return unionTree(alignedList);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

        // Sorting by edge id decides which schema counts as first, and that schema supplies names,
        // spellings and types in both modes.
        sortInputSchemasByEdgeId();

        List<String> outNames = new ArrayList<>();
        List<FireSchema.Type> outTypes = new ArrayList<>();
        List<String> outFormats = new ArrayList<>();

        if (inputSchemas != null && !inputSchemas.isEmpty()) {

            if( "NAME".equalsIgnoreCase( configBy )){

                List<String> orderedNames = new ArrayList<>();
                ArrayList<EdgeFireSchemaTuple> tempSchemas =  inputSchemas.get( "multiInput" );

                if( "COMMON".equalsIgnoreCase( outputFields ) ){
                    // Same case-insensitive intersection as performNameBasedUnion, with order,
                    // spellings and types all taken from the first schema.
                    String[] firstNames = tempSchemas.get(0).fireSchema.getColNames();
                    FireSchema.Type[] st = tempSchemas.get(0).fireSchema.getColTypes();
                    Set<String> common = new HashSet<>();
                    for( String n : firstNames ){
                        common.add( n );
                    }
                    // iteratively retain intersection
                    for (int i = 1; i < tempSchemas.size(); i++) {
                        String[] names = tempSchemas.get( i ).fireSchema.getColNames();
                        Set<String> s = new HashSet<>();

                        for( String newName : names ){
                            for( String commonName : common ){
                                if( newName.toLowerCase().equals( commonName.toLowerCase() )){
                                    s.add( commonName );
                                    break;
                                }
                            }
                        }
                        common.retainAll( s );
                    }
                    // preserve name order from the first dataset
                    for( String n : firstNames ){
                        if( common.contains( n )){
                            orderedNames.add( n );
                        }
                    }
                    // orderedNames holds names only, so each kept name is looked up by exact
                    // spelling in the first schema to fetch its type.
                    for( String name : orderedNames ){
                        for( int i=0; i< firstNames.length; i++ ) {
                            if( name.equals( firstNames[i] ) ){
                                outNames.add(name);
                                outTypes.add(st[i]);
                            }
                        }
                    }
                } else {
                    // All-columns mode records each name the first time it appears in any case,
                    // together with that schema's type.
                    Map<String, FireSchema.Type> targetTypes = new HashMap<>();
                    for( int i=0; i< tempSchemas.size(); i++ ){//all columns
                        String[] names = tempSchemas.get( i ).fireSchema.getColNames();
                        FireSchema.Type[] st = tempSchemas.get( i ).fireSchema.getColTypes();
                        for (int j = 0; j< names.length; j++) {
                            String nm = names[j];
                            boolean alreadyColumnPresent = false;
                            for(String col : orderedNames) {
                                if (col.toLowerCase().equals(nm.toLowerCase())) {
                                    alreadyColumnPresent = true;
                                    break;
                                }
                            }
                            if( !alreadyColumnPresent ) {
                                orderedNames.add( nm );
                                outNames.add( nm );
                                outTypes.add( st[j] );
                            }
                        }
                    }
                }

            } else if( "POSITION".equalsIgnoreCase( configBy )){

                int num = 0;
                ArrayList<EdgeFireSchemaTuple> tempSchemas =  inputSchemas.get( "multiInput" );

                // Column count mirrors performPositionBasedUnion: the shortest schema in common
                // mode, the widest otherwise.
                if( "COMMON".equalsIgnoreCase( outputFields ) ){
                    num = Integer.MAX_VALUE;
                    for( int i=0; i< tempSchemas.size(); i++ ) {
                        int len = tempSchemas.get(i).fireSchema.getColNames().length;
                        if( len < num ) num = len;
                    }
                } else {
                    for( int i=0; i< tempSchemas.size(); i++ ) {//all columns
                        int len = tempSchemas.get(i).fireSchema.getColNames().length;
                        if( len > num ) num = len;
                    }
                }

                // This check throws an unchecked RuntimeException and reports the first differing
                // input by its 1-based position.
                if( !allowMissingColumns ) {//checking missing columns
                    int base = tempSchemas.get(0).fireSchema.getColNames().length;
                    for( int i=1; i< tempSchemas.size(); i++ ) {
                        int len = tempSchemas.get(i).fireSchema.getColNames().length;
                        if ( len != base ) {//column count varies
                            throw new RuntimeException("Missing columns not allowed. Input " + ( i + 1 ) + " has different column count.");
                        }
                    }
                }

                // Each position takes name and type from the first schema reaching it, and the
                // first non-empty format found there; type and format arrays may be null or
                // shorter than the names, hence the length guards.
                for( int p=0; p< num; p++ ){
                    String chosenName = null;
                    FireSchema.Type chosenType = null;
                    String chosenFmt = "";

                    for( int i=0; i< tempSchemas.size(); i++ ) {
                        FireSchema s = tempSchemas.get(i).fireSchema;
                        String[] names = s.getColNames();
                        FireSchema.Type[] types = s.getColTypes();
                        String[] fmts = s.getColFormats();
                        if( p < names.length ) {
                            if( chosenName == null )  chosenName = names[p];
                            if( chosenType == null && types != null && types.length > p ) chosenType = types[p];
                            if( ( chosenFmt == null || chosenFmt.isEmpty() ) && fmts != null && fmts.length > p ) chosenFmt = fmts[p];
                        }
                    }

                    if( chosenName == null ) chosenName = "Column_" + ( p + 1 );//given name
                    if( chosenType == null ) chosenType = FireSchema.Type.STRING;//default type
                    outNames.add( chosenName );
                    outTypes.add( chosenType );
                    outFormats.add( chosenFmt );

                }

            } else throw new RuntimeException("Unsupported configBy for schema generation: " + configBy);

            String[] namesArr = outNames.toArray( new String[0] );
            FireSchema.Type[] typesArr = outTypes.toArray( new FireSchema.Type[0] );
            // Formats are collected only in position mode, one per column; name mode leaves the
            // list empty and so uses the two-argument constructor, unless no columns remain and
            // both sizes are zero.
            return outFormats.size() == outNames.size()
                    ? new FireSchema( namesArr, typesArr, outFormats.toArray( new String[0] ) )
                    : new FireSchema( namesArr, typesArr );
        }

        // With no input schemas the result is an empty schema, including an empty format array.
        return new FireSchema(new String[0], new FireSchema.Type[0], new String[0]);
    }

}
