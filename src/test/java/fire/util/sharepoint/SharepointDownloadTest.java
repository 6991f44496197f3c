/*
 * Tests SharepointLargeFileDownloader against StandInGraphApi, a local HTTPS server that answers
 * both token and Graph requests for one site whose drive is a folder built under tmp. start()
 * writes the files and points fire.graph.url and fire.microsoft.login.url at the server. It also
 * swaps the default HttpsURLConnection socket factory and redirects user.home to tmp/home, and
 * stop() restores each of these. download() fixes the tenant, client id, site and node 5, so the
 * tests vary only the token, secret, refresh token and path.
 */
package fire.util.sharepoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fire.stubs.StandInGraphApi;
import fire.stubs.StandInTls;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SharePoint downloads against the token service and Graph stand-in, whose site https://contoso.sharepoint.com/sites/
 * Finance holds a folder made here: Reports/Q1 with two CSV files and a file of 700,001 bytes (more than one 256 KB
 * read).
 */
class SharepointDownloadTest {

    private static final Path KEY_STORE = Path.of("target", "graph-standin.p12");
    private static final String SITE = "https://contoso.sharepoint.com/sites/Finance";
    /**
     * Filled in start() from a Random with a fixed seed, so the downloaded bytes can be compared
     * exactly.
     */
    private static final byte[] BIG = new byte[700_001];

    @TempDir
    static Path tmp;

    private static StandInGraphApi graph;
    private static SSLSocketFactory jvmFactory;
    private static String userHome;

    @BeforeAll
    static void start() throws Exception {
        Path q1 = Files.createDirectories(tmp.resolve("drive/Reports/Q1"));
        new Random(17).nextBytes(BIG);
        Files.write(q1.resolve("big data.bin"), BIG);
        Files.writeString(q1.resolve("sales.csv"), "region,total\nnorth,10\n");
        Files.writeString(q1.resolve("costs.csv"), "region,total\nnorth,4\n");
        Files.writeString(q1.resolve("notes.txt"), "not a csv");
        // The server gets the host and site path that SITE points at, plus the tenant, client id,
        // secret and refresh token the calls below must present.
        graph = new StandInGraphApi(0, KEY_STORE, tmp.resolve("drive"), "contoso.sharepoint.com", "sites/Finance",
                "contoso-tenant", "graph-client", "graph-secret", "graph-refresh");
        System.setProperty("fire.graph.url", graph.baseUrl());
        // Both URLs go to one server, so token requests and Graph requests alike reach it.
        System.setProperty("fire.microsoft.login.url", graph.baseUrl());
        jvmFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInTls.clientContext(KEY_STORE).getSocketFactory());
        // the downloads go under the user's home: a folder of the test's
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.resolve("home").toString());
    }

    @AfterAll
    static void stop() {
        if (userHome != null) System.setProperty("user.home", userHome);
        if (jvmFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(jvmFactory);
        System.clearProperty("fire.graph.url");
        System.clearProperty("fire.microsoft.login.url");
        if (graph != null) graph.close();
    }

    /**
     * Returns the path of the downloaded file, or for a pattern the folder that holds the matches.
     */
    private static String download(String accessToken, String clientSecret, String refreshToken, String path) throws Exception {
        return SharepointLargeFileDownloader.getInstance(5).downloadFromSharepointPath(accessToken, "contoso-tenant",
                "graph-client", clientSecret, refreshToken, SITE, path, false);
    }

    @Test
    void downloadsAFileOrAPatternWithAClientCredentialsToken() throws Exception {
        // Empty access and refresh tokens with the right secret lead to a client-credentials
        // token; the space and dot in the name become '_' in the folder name big_data_bin, while
        // the file keeps its name.
        String big = download("", "graph-secret", "", "sharepoint://Reports/Q1/big data.bin");
        assertEquals(tmp.resolve("home/sharepoint_downloads/5/sharepoint_//Reports/Q1/big_data_bin/big data.bin").toString(), big);
        assertArrayEquals(BIG, Files.readAllBytes(Path.of(big)));

        // A single-colon scheme with a query part is accepted, and *.csv keeps the two CSV files
        // while leaving out notes.txt and the .bin file.
        String folder = download("", "graph-secret", "", "sharepoint:/Reports/Q1/*.csv?web=1");
        try (Stream<Path> files = Files.list(Path.of(folder))) {
            assertEquals(List.of("costs.csv", "sales.csv"),
                    files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        assertEquals("region,total\nnorth,10\n", Files.readString(Path.of(folder, "sales.csv")));
    }

    @Test
    void refreshesAnUnknownTokenOnceAndReportsWhatCannotBeHad() throws Exception {
        // a token the service does not know (expired) is answered 401; the refresh token gets a new one
        String file = download("expired-token", "graph-secret", "graph-refresh", "sharepoint://Reports/Q1/SALES.CSV");
        assertEquals("region,total\nnorth,10\n", Files.readString(Path.of(file)));

        // A wrong secret yields no token, which is reported as an IllegalArgumentException about
        // an empty token rather than an HTTP error.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> download("", "not-the-secret", "", "sharepoint://Reports/Q1/sales.csv"));
        assertEquals("Access token cannot be null or empty", e.getMessage());
        e = assertThrows(FileNotFoundException.class, () -> download("", "graph-secret", "", "sharepoint://Reports/Q1/q2.csv"));
        assertEquals("SharePoint file 'q2.csv' not found in folder Reports/Q1", e.getMessage());
    }
}
