/*
 * Exercises the string, regex, split, hash and rename nodes by running them after the PEOPLE
 * reader, mostly as chains through Etl.run, and compares the output columns with expected values
 * listed in id order. Several chains stack nodes on the same column, so each expectation reflects
 * every earlier step in its chain. Rename cases that need a second input build a graph with
 * TestWorkflows.graph, wiring PEOPLE to the Left port and a CSV of name pairs to the Right port.
 * The last test expects each node to fail on a missing column or an unknown string function.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.byId;
import static fire.TestWorkflows.graph;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static fire.nodes.etl.Etl.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fire.TestWorkflows;

import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** String, regex, split and rename nodes of fire.nodes.etl, each run in a workflow on people.csv. */
class EtlStringsTest {

    /**
     * Function names match regardless of case (upper, LOWER, Lower); replaceExistingCols=true
     * overwrites the column, while false adds a column named column_function.
     */
    @Test
    void stringFunctionsReplaceOrAddSuffixedColumns() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeStringFunctions", "inputCols=[\"name\",\"city\"]", "stringFunction=upper", "replaceExistingCols=true"),
                node("NodeStringFunctions", "inputCols=[\"city\"]", "stringFunction=LOWER", "replaceExistingCols=false"),
                node("NodeStringFunctionsMultiple", "inputCols=[\"name\",\"born\"]", "functions_2=[\"Lower\",\"removewhitespace\"]",
                        "replaceExistingCols=[\"true\",\"false\"]"));
        // name was upper-cased by the first node, then lower-cased in place by the third.
        assertEquals(list("alice", "bob", "carol", "dave", "eve"), byId(df, "name"));
        // city stays upper case because the second node wrote its lower-case result to city_lower
        // instead.
        assertEquals(list("PUNE", "DELHI", "PUNE", "MUMBAI", "DELHI"), byId(df, "city"));
        assertEquals(list("pune", "delhi", "pune", "mumbai", "delhi"), byId(df, "city_lower"));
        // Only Alice's value is checked; her born value holds no whitespace, so the copy equals
        // it.
        assertEquals("15/01/1990", byId(df, "born_removewhitespace").get(0));
    }

    /**
     * NodeFindAndReplaceUsingRegex must come after the tokenizers, which still read the full
     * address; it then cuts email down to the part before the @.
     */
    @Test
    void regexNodesTokenizeReplaceAndStrip() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeRegex", "inputCol=email", "outputCol=[\"parts\"]", "pattern=@|\\.", "gaps=true"),
                node("NodeRegexTokenizer", "inputCol=email", "outputCol=words", "pattern=\\p{Lower}+", "gaps=false"),
                node("NodeRegexTokenizer", "inputCol=email", "outputCol=split", "pattern=@|\\.", "gaps=true"),
                node("NodeFindAndReplaceUsingRegex", "inputCols=[\"email\"]", "searchPattern=@.*", "replacePattern="),
                node("NodeRemoveUnwantedCharacters", "inputCols=[\"born\"]", "removeSigns=true"));
        Row alice = df.filter("id = 1").first();
        assertEquals(list("alice", "example", "com"), alice.getList(alice.fieldIndex("parts")));
        // With gaps=false the pattern describes the tokens themselves, so each run of lower-case
        // letters becomes one token.
        assertEquals(list("alice", "example", "com"), alice.getList(alice.fieldIndex("words")));
        assertEquals(list("alice", "example", "com"), alice.getList(alice.fieldIndex("split")));
        assertEquals("alice", alice.getString(alice.fieldIndex("email")));
        // removeSigns strips the slashes from 15/01/1990.
        assertEquals("15011990", alice.getString(alice.fieldIndex("born")));
    }

    /**
     * Each mode of NodeRegexAdvanced runs in turn: PARSE fills one column per capture group, MATCH
     * adds a true/false column, REPLACE rewrites the input column, and TOKENIZE_COL spreads
     * matches over numbered columns.
     */
    @Test
    void regexAdvancedModes() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeRegexAdvanced", "inputCol=email", "regexMode=PARSE", "regexPattern=(\\w+)@(\\w+)", "parseColNames=[\"user\",\"domain\"]"),
                node("NodeRegexAdvanced", "inputCol=born", "regexMode=MATCH", "regexPattern=^\\d\\d/\\d\\d/\\d{4}$", "inputMatchCol=dmy"),
                node("NodeRegexAdvanced", "inputCol=city", "regexMode=REPLACE", "regexPattern=^p", "caseSensitive=false", "replacementText=B"),
                node("NodeRegexAdvanced", "inputCol=born", "regexMode=TOKENIZE_COL", "regexPattern=\\d+", "tokenSplit=2", "tokenizeColName=part"));
        // Four rows split at @ into user and domain, while Dave's row gets null in both parse
        // columns.
        assertEquals(list("alice", "bob", "carol", null, "eve"), byId(df, "user"));
        assertEquals(list("example", "example", "example", null, "example"), byId(df, "domain"));
        // Only Eve's born value fails the dd/dd/dddd pattern.
        assertEquals(list("true", "true", "true", "true", "false"), byId(df, "dmy"));
        // ^p with caseSensitive=false matches the leading P of Pune and keeps the rest, giving
        // Bune.
        assertEquals(list("Bune", "Delhi", "Bune", "Mumbai", "Delhi"), byId(df, "city"));
        // tokenSplit=2 keeps the first two runs of digits, in part1 and part2; for Eve the first
        // run is 2000.
        assertEquals(list("15", "31", "01", "28", "2000"), byId(df, "part1"));
        assertEquals(list("01", "02", "12", "02", "05"), byId(df, "part2"));

        // TOKENIZE_ROW emits one row per match, so 15 rows means 15 digit runs across the five
        // born values.
        Dataset<Row> rows = run(PEOPLE, node("NodeRegexAdvanced", "inputCol=born", "regexMode=TOKENIZE_ROW", "regexPattern=\\d+"));
        assertEquals(15, rows.count());
    }

    /**
     * The rows are filtered to ids 1 to 4 first, so every expected list has four entries.
     */
    @Test
    void concatHashAndSplitColumns() throws Exception {
        Dataset<Row> df = run(PEOPLE, node("NodeRowFilter", "conditionExpr=id < 5"),
                node("NodeConcatColumns", "inputCols=[\"name\",\"city\"]", "sep=-", "outputCol=name_city"),
                node("NodeHash", "inputCols=[\"name\"]", "hashingAlgorithm=MD5", "outputCol=md5"),
                node("NodeHash", "inputCols=[\"name\",\"city\"]", "hashingAlgorithm=sha2", "bitLength=256", "sep=-", "outputCol=sha"),
                node("NodeTextToColumns", "columnsToSplit=[\"born\"]", "delimiters=/", "numColumns=3", "outputRootName=b"),
                node("NodeFixedLength", "inputCol=born", "colLengths=[\"2\",\"1\",\"2\"]", "outputColNames=[\"dd\",\"sep\",\"mm\"]",
                        "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\"]", "outputColFormats=[\"\",\"\",\"\"]"));
        assertEquals(list("Alice-Pune", "Bob-Delhi", "Carol-Pune", "Dave-Mumbai"), byId(df, "name_city"));
        // Compared with a fixed hex digest of Alice's name.
        assertEquals("64489c85dc2fe0787b85cd87214b3810", byId(df, "md5").get(0));
        // With two columns and sep=-, the hashed text is the joined value Alice-Pune, so its
        // SHA-256 hex must match.
        assertEquals(org.apache.commons.codec.digest.DigestUtils.sha256Hex("Alice-Pune"), byId(df, "sha").get(0));
        // Splitting 15/01/1990 on / gives b1, b2, b3 as 15, 01, 1990, and b1 keeps the leading
        // zero as text.
        assertEquals(list("15", "31", "01", "28"), byId(df, "b1"));
        assertEquals(list("1990", "1991", "1979", "1992"), byId(df, "b3"));
        // Lengths 2, 1, 2 cut 15/01/1990 into 15, / and 01; typing them as INTEGER turns 01 into
        // 1.
        assertEquals(list("15", "31", "1", "28"), byId(df, "dd"));
        assertEquals(list("1", "2", "12", "2"), byId(df, "mm"));
        // The declared INTEGER type reaches the Spark schema itself.
        assertEquals("integer", df.schema().apply("mm").dataType().typeName());
    }

    /**
     * NodeColumnsRename applies explicit pairs and a bulk prefix in one pass, and each column
     * keeps its position.
     */
    @Test
    void columnsRenameAndDynamicRename() throws Exception {
        Dataset<Row> renamed = run(PEOPLE, node("NodeColumnsRename", "currentColNames=[\"name\"]", "newColNames=[\"full_name\"]",
                "bulkType=add_prefix", "prefix=p_", "inputCols=[\"city\",\"age\"]"));
        // age and city keep their places from the original order id, name, age, city, and only
        // gain the p_ prefix.
        assertArrayEquals(new String[] {"id", "full_name", "p_age", "p_city", "salary", "joined", "email", "born"}, renamed.columns());

        String[] dynamic = node("NodeDynamicRename", "bulkType=right_input_rows", "inputMode=Named", "oldFieldNameCol=old", "newFieldNameCol=new");
        // Edge labels pick the input port: PEOPLE feeds Left, and renames.csv feeds Right, whose
        // old and new columns hold the name pairs.
        Dataset<Row> df = TestWorkflows.run(graph(new String[][] {PEOPLE, Etl.csv("renames.csv"), dynamic}, "1>3:Left", "2>3:Right"), new ArrayList<>());
        // The pairs map name to full_name and city to town; all other columns keep their names.
        assertArrayEquals(new String[] {"id", "full_name", "age", "town", "salary", "joined", "email", "born"}, df.columns());
        assertEquals(list("Alice", "Bob", "Carol", "Dave", "Eve"), byId(df, "full_name"));

        // add_suffix needs only the Left input.
        Dataset<Row> suffixed = TestWorkflows.run(graph(new String[][] {PEOPLE, node("NodeDynamicRename", "bulkType=add_suffix", "suffix=_x",
                "inputCols=[\"id\",\"age\"]")}, "1>2:Left"), new ArrayList<>());
        assertArrayEquals(new String[] {"id_x", "name", "age_x", "city", "salary", "joined", "email", "born"}, suffixed.columns());

        // the first row names the columns; only that row is dropped, not Carol's, whose city is Pune too
        Dataset<Row> firstRow = TestWorkflows.run(graph(new String[][] {PEOPLE, node("NodeSQL", "tempTable=people",
                "sql=select city, id from people order by id"), node("NodeDynamicRename", "bulkType=first_row")}, "1>2", "2>3:Left"),
                new ArrayList<>());
        // Pune and 1 are the values of the first row by id.
        assertArrayEquals(new String[] {"Pune", "1"}, firstRow.columns());
        // Ordering by the column now called 1 leaves ids 2 to 5, so only the row used for the
        // names was consumed.
        assertEquals(list("2", "3", "4", "5"), Etl.col(firstRow.orderBy("1"), "1"));
    }

    @Test
    void unknownColumnsFailTheRun() {
        // Every node is pointed at the missing column nosuch and must throw; bad[0] names the node
        // in the failure message.
        for (String[] bad : new String[][] {
                node("NodeStringFunctions", "inputCols=[\"nosuch\"]", "stringFunction=trim"),
                node("NodeConcatColumns", "inputCols=[\"nosuch\"]", "outputCol=x"),
                node("NodeHash", "inputCols=[\"nosuch\"]", "hashingAlgorithm=MD5", "outputCol=x"),
                node("NodeRegex", "inputCol=nosuch", "outputCol=[\"x\"]", "pattern=a", "gaps=true"),
                node("NodeFindAndReplaceUsingRegex", "inputCols=[\"nosuch\"]", "searchPattern=a", "replacePattern=b"),
                node("NodeTextToColumns", "columnsToSplit=[\"nosuch\"]"),
                node("NodeFixedLength", "inputCol=nosuch", "colLengths=[\"1\"]", "outputColNames=[\"a\"]", "outputColTypes=[\"STRING\"]")}) {
            assertThrows(Exception.class, () -> run(PEOPLE, bad), bad[0]);
        }
        // an unknown string function name
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeStringFunctionsMultiple", "inputCols=[\"name\"]", "functions_2=[\"reverse\"]")));
    }
}
