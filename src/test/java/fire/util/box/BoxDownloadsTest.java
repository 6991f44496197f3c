/*
 * Tests Box token resolution and downloads against a local HTTPS Box API from StandInBoxApi, which
 * serves folders built under tmp. start() writes the files and creates an RSA key pair. The
 * private key goes into a JWT app config as an encrypted PKCS#8 PEM, and the server is started
 * with the public key. start() also points fire.box.api.url at the server and swaps the default
 * HttpsURLConnection socket factory, and stop() undoes both. token() and inHome() change JVM
 * system properties only for the length of one call.
 */
package fire.util.box;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.box.sdkgen.box.errors.BoxAPIError;

import fire.stubs.StandInBoxApi;
import fire.stubs.StandInTls;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Box token (JWT app config, through the Box SDK) and downloads against the Box stand-in, which serves a folder
 * made here: "Input Files" with two Excel files, a note and a file of 700,001 bytes (more than one 256 KB read), and
 * "Archive".
 */
class BoxDownloadsTest {

    /**
     * Key store under target that the server uses and the client contexts trust.
     */
    private static final Path KEY_STORE = Path.of("target", "box-standin.p12");
    /**
     * Filled in start() from a Random with a fixed seed, so the downloaded bytes can be compared
     * exactly.
     */
    private static final byte[] BIG = new byte[700_001];

    @TempDir
    static Path tmp;

    private static StandInBoxApi box;
    private static String config;
    private static SSLSocketFactory jvmFactory;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("box/Input Files"));
        new Random(17).nextBytes(BIG);
        Files.write(root.resolve("big_2024.bin"), BIG);
        Files.writeString(root.resolve("report.xlsx"), "xlsx bytes");
        Files.writeString(root.resolve("legacy.xls"), "xls bytes");
        Files.writeString(root.resolve("notes.pdf"), "pdf bytes");
        Files.writeString(Files.createDirectories(tmp.resolve("box/Archive")).resolve("x_1_x"), "archived");

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair app = gen.generateKeyPair();
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            // Encrypts the private key with AES-256-CBC under the passphrase key-pass, which the
            // config below carries so the key can be decrypted.
            w.writeObject(new JcaPKCS8Generator(app.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(
                    JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider()).setPassword("key-pass".toCharArray())
                    .build()));
        }
        config = new JSONObject().put("enterpriseID", "4242").put("boxAppSettings", new JSONObject()
                .put("clientID", "box-client").put("clientSecret", "box-secret").put("appAuth", new JSONObject()
                        .put("publicKeyID", "key-1").put("privateKey", pem.toString()).put("passphrase", "key-pass")))
                .toString();

        // The server gets the client id, secret and public key, so that it can check the app's
        // credentials and signed token requests.
        box = new StandInBoxApi(0, KEY_STORE, tmp.resolve("box"), "box-client", "box-secret", app.getPublic());
        System.setProperty("fire.box.api.url", box.baseUrl());
        // Saved so that stop() can restore it; the null checks in stop() cover a start() that
        // failed early.
        jvmFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInTls.clientContext(KEY_STORE).getSocketFactory());
    }

    @AfterAll
    static void stop() {
        if (jvmFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(jvmFactory);
        System.clearProperty("fire.box.api.url");
        if (box != null) box.close();
    }

    /** The Box SDK's HTTP client trusts the JVM's trust store: the stand-in's, while the call runs. */
    private static String token(String input) throws Exception {
        // The SDK's client reads the trust store from these properties, not from the socket
        // factory set in start(), so they are set for this call and cleared afterwards.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInTls.STORE_PASSWORD);
        try {
            return BoxAccessCodeUtil.resolveAccessToken(input);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /** The node-scoped downloads go under the user's home: a folder of the test's, while the call runs. */
    private static <T> T inHome(Path home, Callable<T> call) throws Exception {
        String userHome = System.getProperty("user.home");
        // Downloads are rooted under user.home, so it points at a test folder and is restored in
        // finally even if the call throws.
        System.setProperty("user.home", home.toString());
        try {
            return call.call();
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void tokenFromTheAppConfigThenLargeFileDownloads() throws Exception {
        // config is passed as JSON text, and the second call passes a file path with the same
        // text, so both input forms are accepted.
        String token = token(config);
        Files.writeString(tmp.resolve("box_config.json"), config);
        String fromFile = token(tmp.resolve("box_config.json").toString());
        assertEquals(32, token.length());
        assertFalse(token.equals(fromFile), "each resolve asks for a new token");
        // A bare token longer than 25 characters comes back as it is, with the surrounding spaces
        // trimmed.
        assertEquals("an-access-token-of-more-than-25-chars", token(" an-access-token-of-more-than-25-chars "));

        Path home = tmp.resolve("home");
        // getInstance(7) scopes downloads to node 7, which shows up as the 7 in the folder path.
        BoxLargeFileDownloader downloader = BoxLargeFileDownloader.getInstance(7);
        String folder = inHome(home, () -> downloader.downloadFromBoxPath(token, "box://Input Files/big_*.bin", false));
        assertEquals(home.resolve("box_downloads/7/box_//Input_Files/big___bin").toString(), folder);
        assertEquals(List.of("big_2024.bin"), names(Path.of(folder)));
        // 700,001 bytes take more than one 256 KB read, so equal bytes show that the chunks were
        // joined in order.
        assertArrayEquals(BIG, Files.readAllBytes(Path.of(folder, "big_2024.bin")));

        // A single-colon scheme with a query part still resolves to the one file, and the file's
        // path is returned.
        String file = inHome(home, () -> downloader.downloadFromBoxPath(token, "box:/Input Files/report.xlsx?version=2", false));
        assertEquals("xlsx bytes", Files.readString(Path.of(file)));
        assertTrue(file.endsWith("/report.xlsx"), file);

        assertTrue(BoxLargeFileDownloader.checkFileExistsInBoxPath(token, "box://Input Files/report.xlsx"));
        assertFalse(BoxLargeFileDownloader.checkFileExistsInBoxPath(token, "box://Input Files/report.csv"));
    }

    @Test
    void downloaderFetchesAFolderOrItsExcelFiles() throws Exception {
        // BoxDownloader is called without a token, so the server is told to accept this literal
        // one.
        box.addToken("YOUR_BOX_ACCESS_TOKEN");
        // The pattern *.xlsx is expected to yield both Excel files, the .xls included, and nothing
        // else from the folder.
        BoxDownloader.downloadBoxFolder("box://Input Files/*.xlsx", tmp.resolve("excel").toString());
        assertEquals(List.of("legacy.xls", "report.xlsx"), names(tmp.resolve("excel")));
        BoxDownloader.downloadBoxFolder("box://Archive", tmp.resolve("archive").toString());
        assertEquals("archived", Files.readString(tmp.resolve("archive/x_1_x")));
    }

    @Test
    void reportsBadCredentialsATokenItDoesNotKnowAndMissingPaths() throws Exception {
        // A wrong client secret makes the token endpoint answer 400 invalid_client, which surfaces
        // as BoxAPIError.
        BoxAPIError denied = assertThrows(BoxAPIError.class, () -> token(config.replace("box-secret", "not-the-secret")));
        assertEquals("Status 400; Request ID: ", denied.getMessage());
        assertEquals("invalid_client", denied.getResponseInfo().getBody().get("error").asText());

        Path dir = tmp.resolve("errors");
        // Built directly for node 8 and given an explicit target directory, unlike the getInstance
        // calls above.
        BoxLargeFileDownloader downloader = new BoxLargeFileDownloader(8);
        // An unknown token fails at the first folder listing with HTTP 401.
        Exception e = assertThrows(IOException.class, () -> downloader.downloadFromBoxPath("stale-token", "box://Input Files/report.xlsx", dir));
        assertTrue(e.getMessage().startsWith("Cannot list folder items. HTTP 401 "), e.getMessage());

        String token = token(config);
        // A missing folder throws IOException and a missing file throws FileNotFoundException; the
        // folder message names only the path part that is missing.
        e = assertThrows(IOException.class, () -> downloader.downloadFromBoxPath(token, "box://Reports/report.xlsx", dir));
        assertEquals("Folder path not found in Box: Reports", e.getMessage());
        e = assertThrows(FileNotFoundException.class, () -> downloader.downloadFromBoxPath(token, "box://Input Files/q1.xlsx", dir));
        assertTrue(e.getMessage().startsWith("File 'q1.xlsx' not found in folder "), e.getMessage());
        e = assertThrows(FileNotFoundException.class, () -> BoxLargeFileDownloader.checkFileExistsInBoxPath(token, "box://Reports/q1.xlsx"));
        assertEquals("Folder 'Reports' not found in Box folder 0", e.getMessage());
    }
}
