/*
 * Chains a row filter, date-field extraction, string-to-unix-time, unix-time-to-string and
 * constant-column nodes on people.csv, then checks every new column for ids 1, 3 and 4. A second
 * test expects a throw for a missing column, a missing format or a non-integer constant.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.byId;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static fire.nodes.etl.Etl.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Date and constant-column nodes of fire.nodes.etl, run in one workflow on people.csv. */
class EtlDatesTest {

    @Test
    void dateFieldsUnixTimeAndAddedColumns() throws Exception {
        // Keeping ids 1, 3 and 4 drops id 2, whose born is 31/02/1991, and id 5, whose born is not
        // in dd/MM/yyyy form; the three rows left all parse.
        Dataset<Row> df = run(PEOPLE, node("NodeRowFilter", "conditionExpr=id in (1, 3, 4)"),
                node("NodeDateTimeFieldExtract", "inputCol=joined", "extractYear=true", "extractMonth=true", "extractDayOfWeek=true",
                        "extractMonthName=true"),
                node("NodeStringToUnixTime", "inputColName=born", "inputColFormat=dd/MM/yyyy", "outputColName=born_ts"),
                node("NodeUnixTimeToString", "inputColName=born_ts", "outputColName=born_iso", "outputColFormat=yyyy-MM-dd"),
                node("NodeAddColumns", "addCurrentDateCol=true", "currentDateColName=today",
                        "addConstantStringCol1=true", "constantStringColName1=source", "constantStringColValue1=csv",
                        "addConstantIntCol1=true", "constantIntColName1=batch", "constantIntColValue1=7",
                        "addConstantDoubleCol1=true", "constantDoubleColName1=rate", "constantDoubleColValue1=2.5"));
        assertEquals(list("2020", "2019", "2022"), byId(df, "joined_year"));
        assertEquals(list("1", "11", "2"), byId(df, "joined_month"));
        // Spark's dayofweek counts Sunday as 1, so id 1's join date 2020-01-15, a Wednesday, gives
        // 4.
        assertEquals(list("4", "7", "2"), byId(df, "joined_dayofweek"));
        assertEquals(list("January", "November", "February"), byId(df, "joined_monthname"));
        // born becomes a long unix time and is formatted back, so each dd/MM/yyyy value returns as
        // yyyy-MM-dd: 15/01/1990 becomes 1990-01-15.
        assertEquals(list("1990-01-15", "1979-12-01", "1992-02-28"), byId(df, "born_iso"));
        assertEquals("long", df.schema().apply("born_ts").dataType().typeName());
        assertEquals(list("csv", "csv", "csv"), byId(df, "source"));
        assertEquals(list("7", "7", "7"), byId(df, "batch"));
        assertEquals(list("2.5", "2.5", "2.5"), byId(df, "rate"));
        // The current-date column is compared with the local date in ISO form.
        assertEquals(LocalDate.now().toString(), byId(df, "today").get(0));
    }

    @Test
    void missingColumnsAndSettingsFailTheRun() {
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeDateTimeFieldExtract", "inputCol=nosuch", "extractYear=true")));
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeStringToUnixTime", "inputColName=nosuch", "inputColFormat=dd", "outputColName=x")));
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeUnixTimeToString", "inputColName=nosuch", "outputColName=x", "outputColFormat=yyyy")));
        // No inputColFormat is given, which must fail the run.
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeStringToUnixTime", "inputColName=born", "outputColName=x")));
        // 3.5 is not an integer, so the integer constant must fail.
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeAddColumns", "addConstantIntCol1=true", "constantIntColName1=n", "constantIntColValue1=3.5")));
    }
}
