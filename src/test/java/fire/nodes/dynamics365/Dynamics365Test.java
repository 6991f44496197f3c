/*
 * Runs NodeDynamics365 against a local Dynamics 365 server that serves accounts from a temporary
 * copy of the stub JSON, so the test can append a record between runs. The Microsoft login URL is
 * pointed at the same server through a system property. One test covers a full paged load, a
 * filtered load, two incremental runs by modifiedon under a unique state key, and failures for an
 * unknown entity and a wrong client secret. The finally block clears the property, deletes the
 * state file and closes the server.
 */
package fire.nodes.dynamics365;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.stubs.StandInDynamics365;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NodeDynamics365 against the Dynamics 365 stand-in (stubs/), which serves the accounts of stubs/dynamics365. */
class Dynamics365Test {

    /**
     * Selected columns of each row, comma-joined and sorted, so row order does not matter.
     */
    static List<String> rows(Dataset<Row> df, String... cols) {
        return df.selectExpr(cols).collectAsList().stream().map(r -> r.mkString(",")).sorted().collect(Collectors.toList());
    }

    @Test
    void fullLoadReadsEveryPageAndIncrementalLoadOnlyNewerRecords(@TempDir Path dir) throws Exception {
        Path accounts = dir.resolve("accounts.json");
        // A copy, so appending a record below leaves the stub file unchanged.
        Files.copy(Path.of("stubs/dynamics365/accounts.json"), accounts);
        StandInDynamics365 api = new StandInDynamics365(0, dir, "d365-client", "d365-secret");
        System.setProperty("fire.microsoft.login.url", api.endpoint());
        // A unique key, so the first incremental run finds no saved state and its state file does
        // not clash with other runs.
        String stateKey = "test_" + UUID.randomUUID().toString().substring(0, 8);
        try {
            // Fields are later replaced by index (4 secret, 6 entity, 8 filter), so their order
            // matters; batchSize 2 spreads the five accounts over several pages.
            String[] node = {"fire.nodes.dynamics365.NodeDynamics365", "resourceUrl=" + api.endpoint(), "tenantId=contoso-tenant",
                "clientId=d365-client", "clientSecret=d365-secret", "entityName=accounts", "batchSize=2",
                "selectColumns=accountid, name, modifiedon", "filterQuery="};
            List<String> out = new ArrayList<>();
            Dataset<Row> all = run(chain(node), out);
            // Only the selected columns come back.
            assertEquals(List.of("accountid", "modifiedon", "name"), Arrays.stream(all.columns()).sorted().collect(Collectors.toList()));
            assertEquals(List.of("a1,Adatum", "a2,Contoso", "a3,Fabrikam", "a4,Litware", "a5,Northwind"), rows(all, "accountid", "name"));
            assertTrue(out.stream().anyMatch(o -> o.contains("Rows: 5")), out.toString());

            node[8] = "filterQuery=revenue gt 100 and name ne 'Contoso'";
            assertEquals(List.of("a1", "a3", "a5"), rows(run(chain(node), out), "accountid"));

            // copyOf pads three null slots, filled at indexes 9 to 11 to switch to incremental
            // loading.
            String[] inc = Arrays.copyOf(node, node.length + 3);
            inc[8] = "filterQuery=";
            inc[9] = "loadType=Incremental Load";
            inc[10] = "incrementalStrategy=Timestamp (modifiedon)";
            inc[11] = "stateKey=" + stateKey;
            // Without saved state the first incremental run loads all five accounts.
            assertEquals(5, run(chain(inc), out).count());
            // Swaps the closing "]" of the JSON array, with any trailing whitespace, for a new
            // record a6 and a new "]".
            Files.writeString(accounts, Files.readString(accounts).replaceFirst("\\]\\s*$",
                ",{\"accountid\": \"a6\", \"name\": \"Tailspin\", \"revenue\": 10.0, \"modifiedon\": \"2024-05-02T07:00:00Z\"}]"));
            // The second run returns only the record newer than the saved state.
            assertEquals(List.of("a6,Tailspin"), rows(run(chain(inc), out), "accountid", "name"));

            String[] unknown = node.clone();
            unknown[6] = "entityName=no_such_entity";
            Exception e = assertThrows(Exception.class, () -> run(chain(unknown), new ArrayList<>()));
            assertTrue(String.valueOf(e.getMessage()).contains("Dynamics 365 API Error 404"), e.toString());
            String[] wrong = node.clone();
            wrong[4] = "clientSecret=wrong";
            e = assertThrows(Exception.class, () -> run(chain(wrong), new ArrayList<>()));
            assertTrue(String.valueOf(e.getMessage()).contains("Failed to fetch MSAL Token: 401"), e.toString());
        } finally {
            System.clearProperty("fire.microsoft.login.url");
            // The node's state file for this key lives in java.io.tmpdir.
            Files.deleteIfExists(Path.of(System.getProperty("java.io.tmpdir"), "dynamics_state_" + stateKey + ".json"));
            api.close();
        }
    }
}
