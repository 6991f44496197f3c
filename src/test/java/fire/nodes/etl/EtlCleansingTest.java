/*
 * Checks the cleansing, imputation, cast and math nodes. Each test chains a node after the
 * people.csv reader with Etl.run and reads the last node's output. Columns are compared in id
 * order through byId, so the order in which Spark returns rows does not matter. Expected values
 * follow from the people rows: ages 34, 28, 45, null, 28 and salaries 5000.5, 4000.0, null,
 * 3000.0, 4000.0 for ids 1 to 5. The last test expects every node to throw when it names a column
 * the input lacks.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.byId;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static fire.nodes.etl.Etl.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Cleansing, imputation, cast and math nodes of fire.nodes.etl, each run in a workflow on people.csv. */
class EtlCleansingTest {

    @Test
    void dataCleansingFillsNullsAndStripsCharacters() throws Exception {
        // The two cleansing nodes run in sequence, so the second sees the first's output, but they
        // work on different columns.
        Dataset<Row> df = run(PEOPLE,
                node("NodeDataCleansing", "inputCols=[\"email\",\"salary\"]", "replaceWithBlanks=true", "replaceWithZero=true",
                        "punctuation=true", "punctuationExceptions=@", "modifyCase=uppercase"),
                node("NodeDataCleansingAdvanced", "inputCols=[\"born\",\"city\"]", "removeSigns=[\"true\",\"false\"]",
                        "removeLetters=[\"false\",\"true\"]", "modifyCases=[\"none\",\"none\"]"));
        // Punctuation other than @ is stripped and the text is uppercased, so the addresses lose
        // their dots; id 4's null email becomes a blank.
        assertEquals(list("ALICE@EXAMPLECOM", "BOB@EXAMPLE", "CAROL@EXAMPLEORG", "", "EVE@EXAMPLECOM"), byId(df, "email"));
        // Only id 3's null salary is filled, with zero.
        assertEquals(list("5000.5", "4000.0", "0.0", "3000.0", "4000.0"), byId(df, "salary"));
        // removeSigns is on for born, so the separators go and 15/01/1990 becomes 15011990.
        assertEquals(list("15011990", "31021991", "01121979", "28021992", "20000505"), byId(df, "born"));
        // removeLetters is on for city, and the city names are only letters, so every city ends up
        // empty.
        assertEquals(list("", "", "", "", ""), byId(df, "city"));
        // removing null columns leaves the fills on the selected columns
        Dataset<Row> salaryOnly = run(PEOPLE, node("NodeDataCleansing", "inputCols=[\"salary\"]", "removeNullColumns=true",
                "replaceWithBlanks=true", "replaceWithZero=true"));
        // Index 3 is id 4, whose email and age are null; the fills act only on the selected salary
        // column, so both stay null.
        assertEquals(Arrays.asList(null, null), Arrays.asList(byId(salaryOnly, "email").get(3), byId(salaryOnly, "age").get(3)));

        Dataset<Row> dropped = run(PEOPLE, node("NodeDataCleansingAdvanced", "removeNullRows=true", "nullRowsCols=[\"salary\",\"age\"]"));
        // Id 3 has no salary and id 4 no age, so only 1, 2 and 5 remain.
        assertEquals(list("1", "2", "5"), byId(dropped, "id"));
    }

    @Test
    void dataWranglingAppliesItsRules() throws Exception {
        // The rules are separated by semicolons and applied in order: name is renamed to person,
        // email is dropped, a row rule removes ids 1 and 3, and a substring of born goes into the
        // year column.
        Dataset<Row> df = run(PEOPLE, node("NodeDataWrangling", "newOutputCol=year",
                "rules=rename column:name to person; drop column:email; delete column:city > 4; substring column:born 7 4"));
        assertEquals(list("2", "4", "5"), byId(df, "id"));
        assertEquals(list("Bob", "Dave", "Eve"), byId(df, "person"));
        // substring column:born 7 4 takes four characters from position 7, which is the year of a
        // dd/MM/yyyy value such as 31/02/1991; id 5's born has another form, so it yields 5-05.
        assertEquals(list("1991", "1992", "5-05"), byId(df, "year"));
        assertFalse(Arrays.asList(df.columns()).contains("email"));
    }

    @Test
    void imputationReplacesMissingValues() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeImputation", "fieldsToImpute=[\"salary\"]", "replacementStrategy=AVERAGE", "includeIndicatorField=true"),
                node("NodeImputeAdvanced", "inputCols=[\"age\",\"email\"]", "strategy=[\"mean\",\"constant\"]", "constants=[\"\",\"none\"]",
                        "replaceValue=[\"\",\"\"]"));
        // The AVERAGE of the four known salaries is (5000.5 + 4000 + 3000 + 4000) / 4 = 4000.125,
        // and this fills id 3.
        assertEquals(list("5000.5", "4000.0", "4000.125", "3000.0", "4000.0"), byId(df, "salary"));
        // The indicator column is true only on the row whose value was imputed.
        assertEquals(list("false", "false", "true", "false", "false"), byId(df, "salary_Indicator"));
        // The mean of 34, 28, 45 and 28 is 33.75; the expected 33 shows that the integer age
        // column keeps only the whole part.
        assertEquals(list("34", "28", "45", "33", "28"), byId(df, "age"));
        // The constant strategy writes the configured text into id 4's null email.
        assertEquals("none", byId(df, "email").get(3));

        Dataset<Row> mode = run(PEOPLE, node("NodeImputation", "fieldsToImpute=[\"age\"]", "replacementStrategy=MODE", "outputAsSeparateField=true"));
        // With outputAsSeparateField, the mode 28, which occurs twice, lands in age_ImputedValue
        // for id 4.
        assertEquals(list("34", "28", "45", "28", "28"), byId(mode, "age_ImputedValue"));
        Dataset<Row> modeAdvanced = run(PEOPLE, node("NodeImputeAdvanced", "inputCols=[\"age\"]", "strategy=[\"mode\"]",
                "constants=[\"\"]", "replaceValue=[\"\"]"));
        assertEquals(list("34", "28", "45", "28", "28"), byId(modeAdvanced, "age"));
    }

    @Test
    void castsAndMathFunctions() throws Exception {
        // The casts run before the math nodes, so pow works on the integer salary and sqrt works
        // on the new double column.
        Dataset<Row> df = run(PEOPLE,
                node("NodeCastColumnType", "inputCols=[\"age\"]", "outputColType=DOUBLE", "replaceExistingCols=false"),
                node("NodeMultiCastColumnType", "inputColNames=[\"id\",\"salary\"]", "outputColTypes=[\"STRING\",\"INTEGER\"]",
                        "replaceExistingCols=[\"true\",\"true\"]"),
                node("NodeMathFuntions", "inputCol=age-new", "outputCol=age_sqrt", "mathFunction=sqrt"),
                node("NodeMathFunctionsMultiple", "inputCols=[\"salary\",\"age\"]", "functions_2=[\"pow\",\"ROUND\"]",
                        "replaceExistingCols=[\"false\",\"true\"]", "scales=[\"2\",\"0\"]"));
        // replaceExistingCols=false keeps age and adds the cast result as age-new.
        assertEquals("double", df.schema().apply("age-new").dataType().typeName());
        assertEquals("string", df.schema().apply("id").dataType().typeName());
        // Casting to INTEGER cuts 5000.5 to 5000, and null stays null.
        assertEquals(list("5000", "4000", null, "3000", "4000"), byId(df, "salary"));
        // pow squares salary into a new column because replace is false: 5000 gives 2.5E7 and 3000
        // gives 9000000.0.
        assertEquals(list("2.5E7", "1.6E7", null, "9000000.0", "1.6E7"), byId(df, "salary_pow"));
        // Square root of id 1's age, 34, allowing a small floating error.
        assertEquals(Math.sqrt(34), Double.parseDouble(byId(df, "age_sqrt").get(0)), 1e-9);
    }

    @Test
    void unknownColumnsFailTheRun() {
        for (String[] bad : new String[][] {
                node("NodeImputation", "fieldsToImpute=[\"nosuch\"]"),
                node("NodeImputeAdvanced", "inputCols=[\"nosuch\"]", "strategy=[\"mean\"]", "constants=[\"\"]", "replaceValue=[\"\"]"),
                node("NodeMathFuntions", "inputCol=nosuch", "outputCol=x", "mathFunction=log"),
                node("NodeMathFunctionsMultiple", "inputCols=[\"nosuch\"]", "functions_2=[\"abs\"]", "replaceExistingCols=[\"false\"]", "scales=[\"0\"]"),
                node("NodeDataWrangling", "rules=substring column:nosuch 1 2")}) {
            // Each bad node runs alone after the reader, and its class name is the assertion
            // message.
            assertThrows(Exception.class, () -> run(PEOPLE, bad), bad[0]);
        }
    }
}
