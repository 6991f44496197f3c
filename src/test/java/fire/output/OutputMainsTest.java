/*
 * Loads every class in the fire.output source folder that has a main(String[]) and runs that main
 * with System.out captured; each printed line starting with { must parse as JSON. A second test
 * round-trips a recommendations object through toJSON and fromGSON.
 */
package fire.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mains of the fire.output classes run and print (or log) their object's JSON. */
class OutputMainsTest {

    @Test
    void everyOutputMainRuns() throws Exception {
        List<String> withMain = new ArrayList<>();
        List<String> printed = new ArrayList<>();
        PrintStream stdout = System.out;
        // Lists the source tree, so the test must run from the project root; the names are sorted
        // for a stable order.
        try (Stream<Path> files = Files.list(Paths.get("src/main/java/fire/output"))) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                String name = f.getFileName().toString().replace(".java", "");
                Method main;
                try {
                    // Classes without main(String[]) are skipped; a file whose class cannot be
                    // loaded fails the test with ClassNotFoundException.
                    main = Class.forName("fire.output." + name).getMethod("main", String[].class);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                withMain.add(name);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Output is captured per class, and System.out is restored in finally even if main
                // throws.
                System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
                try {
                    main.invoke(null, (Object) new String[0]);
                } finally {
                    System.setOut(stdout);
                }
                for (String line : buf.toString(StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("{")) {
                        // parseString throws on malformed JSON and fails the test; a class is
                        // added to printed once for each JSON line it prints.
                        JsonParser.parseString(line);
                        printed.add(name);
                    }
                }
            }
        }
        // Thirty classes are expected to have a main, so adding or removing one changes this
        // count.
        assertEquals(30, withMain.size(), withMain.toString());
        assertTrue(printed.containsAll(List.of("OutputDataValidation", "OutputExecuteWorkflow", "OutputModelSummary", "OutputNodeRecommendation")),
                printed.toString());
    }

    @Test
    void recommendationsParseBackIntoTheirOwnClass() {
        OutputDataQualityRecommendations rec = new OutputDataQualityRecommendations();
        rec.recommendedJson = "{\"col\":\"age\"}";
        Object back = OutputDataQualityRecommendations.fromGSON(rec.toJSON());
        assertEquals(rec.recommendedJson, ((OutputDataQualityRecommendations) back).recommendedJson);
    }
}
