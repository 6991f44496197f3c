/*
 * Writes people.csv to .xlsx files through two savers and reads them back. It checks the
 * NodeDatasetExcel reader and the SAX reader, sheet append and exists modes, and the header dedup
 * and type inference helpers of StandaloneExcelToSpark.
 */
package fire.nodes.dataset;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static fire.nodes.dataset.DatasetTests.PEOPLE;
import static fire.nodes.dataset.DatasetTests.arr;
import static fire.nodes.dataset.DatasetTests.node;
import static fire.nodes.dataset.DatasetTests.peopleCsv;
import static fire.nodes.dataset.DatasetTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Excel: written through spark-excel (NodeSaveExcel) or POI (NodeSaveExcelAdvanced), read back. */
class ExcelTest {

    @TempDir
    Path tmp;

    private final List<String> out = new ArrayList<>();

    @Test
    void sparkExcelSaverAndReader() throws Exception {
        String file = tmp.resolve("people.xlsx").toString();
        // The data address 'People'!A1 writes to a sheet named People, starting at cell A1.
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveExcel", "path=" + file, "saveMode=Overwrite",
            "dataAddress='People'!A1")), out);
        // header=true takes row 1 as the header, and the declared types bring age back as INTEGER.
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetExcel", "path=" + file, "sheetName=People",
            "header=true", "outputColNames=" + arr("id", "name", "age", "city"),
            "outputColTypes=" + arr("INTEGER", "STRING", "INTEGER", "STRING"), "outputColFormats=" + arr("", "", "", ""))), out);
        assertEquals(PEOPLE, rows(back));
    }

    @Test
    void advancedSaverWritesSheetsThatTheSaxReaderReads() throws Exception {
        String file = tmp.resolve("advanced.xlsx").toString();
        // Index 3 is the saveMode field, which the later steps overwrite.
        String[] saver = node("fire.nodes.save.NodeSaveExcelAdvanced", "path=" + file, "sheetName=People",
            "saveMode=OverwriteSheet");
        run(chain(peopleCsv(), saver), out);
        FileTime written = Files.getLastModifiedTime(Path.of(file));
        // The sheet is asked for as "people" but was saved as "People", so sheet names must match
        // without regard to case.
        List<List<String>> sheet = StandaloneExcelToSpark.readExcelSAX(file, "people");
        assertEquals(written, Files.getLastModifiedTime(Path.of(file)), "reading leaves the file as it was");
        // Every cell comes back as a string, and Bob's null age as an empty one.
        assertEquals(List.of(List.of("id", "name", "age", "city"), List.of("1", "Ann", "34", "Paris"),
            List.of("2", "Bob", "", "Rome"), List.of("3", "Cid", "45", "Oslo")), sheet);

        // AppendSheet adds the rows below the existing ones and keeps one header
        saver[3] = "saveMode=AppendSheet";
        // Header plus 3 rows, plus 3 appended rows, gives 7; index 6 is the last appended row.
        run(chain(peopleCsv(), saver), out);
        sheet = StandaloneExcelToSpark.readExcelSAX(file, "People");
        assertEquals(7, sheet.size());
        assertEquals(List.of("3", "Cid", "45", "Oslo"), sheet.get(6));

        // Amount and amount differ only in case yet still clash, so the second becomes amount_1;
        // the empty fourth header becomes F4 from its 1-based position.
        List<String> headers = StandaloneExcelToSpark.deduplicateHeaders(List.of("id", "Amount", "amount", ""));
        assertEquals(List.of("id", "Amount", "amount_1", "F4"), headers);
        // Expected types: id stays string; "(1,200)" and "3.5" read as double; "10%" and an empty
        // cell read as double; a date and a date-time read as timestamp. A sheetName column is
        // appended at the end.
        StructType schema = StandaloneExcelToSpark.inferSchema(headers,
            List.of(List.of("1", "(1,200)", "10%", "2023-10-27"), List.of("2", "3.5", "", "2023-10-28 10:30:00")), 50,
            false, true, new StandaloneExcelToSpark.InferredType[4], true);
        assertEquals("struct<id:string,Amount:double,amount_1:double,F4:timestamp,sheetName:string>", schema.simpleString());

        saver[3] = "saveMode=ErrorIfExists";
        // The file already exists, so ErrorIfExists must fail.
        Exception e = assertThrows(Exception.class, () -> run(chain(peopleCsv(), saver), out));
        assertTrue(e.getMessage().contains("already exists"), e.getMessage());
    }
}
