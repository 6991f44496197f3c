package fire.nodes.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.context.JobContext;
import fire.stubs.StandInWebServer;
import fire.util.http.HTTPutil;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NodeDataQualityCheckAndAlert after a check: the e-mail notification it posts to the web server (the stand-in) when
 * the score is at or below the threshold, and the bad records it writes.
 */
class DataQualityCheckAndAlertTest {

    /**
     * Only id 2 has an empty name, so the not-null check fails exactly one record out of four.
     */
    static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int,name:string",
        "dataStr=1,Ann\n2,\n3,Cid\n4,Dee"};
    static final String[] NOT_NULL = {"fire.nodes.quality.NodeCheckIsNotNull", "cols=[\"name\"]"};

    @TempDir
    Path tmp;

    /**
     * JUnit makes a new instance for each test method by default, so this output list starts empty
     * in every test.
     */
    private final List<String> out = new ArrayList<>();

    /**
     * postBackUrl and jobId must be set before execute, because the alert node posts its
     * notification during the run.
     */
    private JobContext run(StandInWebServer server, String jobId, String[]... nodes) throws Exception {
        JobContext jc = TestWorkflows.jobContext(out);
        jc.postBackUrl = server.postbackUrl();
        jc.jobId = jobId;
        TestWorkflows.workflow(TestWorkflows.chain(nodes)).execute(jc);
        return jc;
    }

    /**
     * The subject is left empty; an empty result path is used in the runs that do not read bad
     * records.
     */
    private static String[] alert(String threshold, String resultPath) {
        return new String[] {"fire.nodes.quality.NodeDataQualityCheckAndAlert", "emailAddress=dq@example.com", "subject=",
            "threshold=" + threshold, "dataQualityResultPath=" + resultPath};
    }

    private static JsonArray emails(StandInWebServer server, String jobId) throws Exception {
        // Builds the notification URL by replacing the messageFromSparkJob part of the postback
        // URL with the job's email path. The reply is a JSON array with one entry per mail sent.
        String url = server.postbackUrl().replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/" + jobId + "/email/notification");
        return JsonParser.parseString(HTTPutil.sendGet(url)).getAsJsonArray();
    }

    @Test
    void mailsTheReportWhenTheScoreIsAtOrBelowTheThreshold() throws Exception {
        StandInWebServer server = new StandInWebServer(0, tmp);
        try {
            String bad = tmp.resolve("dq").toString();
            run(server, "dq1", PEOPLE, NOT_NULL, alert("75", bad));
            JsonArray mails = emails(server, "dq1");
            assertEquals(1, mails.size());
            JsonObject mail = mails.get(0).getAsJsonObject();
            assertEquals("dq@example.com", mail.get("emailAddress").getAsString());
            // Three of four records pass, giving a score of 75.00. That equals the threshold, so a
            // mail is sent; the subject carries today's date as dd/MM/yyyy.
            assertEquals("Data Quality Report for " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    + " with Overall Score of 75.00", mail.get("subject").getAsString());
            // The report row names the check and column with the counts 4, 1 and 3: all records,
            // the failing one and the passing ones.
            assertTrue(mail.get("content").getAsString().contains("<td>IsNotNull</td><td>name</td><td>4</td><td>1</td><td>3</td>"));
            // Bad records are written as headed CSV under resultPath/badrecords. They are read
            // without schema inference, so the id comes back as a string.
            List<String> badRows = TestWorkflows.session().read().option("header", true).csv(bad + "/badrecords")
                    .selectExpr("id").collectAsList().stream().map(r -> r.getString(0)).toList();
            assertEquals(List.of("2"), badRows);

            // A threshold of 70 is below the score of 75, so no mail is expected.
            run(server, "dq2", PEOPLE, NOT_NULL, alert("70", ""));
            assertEquals(0, emails(server, "dq2").size());

            // no records: none fails, so the score is 100
            run(server, "dq4", PEOPLE, new String[] {"fire.nodes.etl.NodeRowFilter", "conditionExpr=false"}, NOT_NULL, alert("100", ""));
            assertTrue(emails(server, "dq4").get(0).getAsJsonObject().get("subject").getAsString().endsWith("Overall Score of 100.00"));
        } finally {
            server.close();
        }
    }

    @Test
    void reportsThatThereIsNoSummaryWithoutChecks() throws Exception {
        StandInWebServer server = new StandInWebServer(0, tmp);
        try {
            run(server, "dq3", PEOPLE, alert("100", ""));
            // With no check before the alert node, it reports that no summary is available and
            // sends no mail.
            assertTrue(out.stream().anyMatch(o -> o.contains("DataQuality Score and Summary Report is not supported")), out.toString());
            assertEquals(0, emails(server, "dq3").size());
        } finally {
            server.close();
        }
    }
}
