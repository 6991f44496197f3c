/*
 * Tests MyHandler's file functions by posting forms over HTTP to Fire, which is started once for
 * the class through FireServer. Each form names its function in "f" and passes a
 * configurationService JSON. LOCAL selects the local file system, while clusterFileSystemAsUser
 * points at a Hadoop configuration directory and acts as the posting user. Each test works under
 * its own subdirectory of a class-wide temporary directory. Answers are checked against the files
 * on disk.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file functions of MyHandler, posted over HTTP to Fire started in-process, on the local file system. */
class FireServerFilesTest {

    static final String LOCAL = "{\"app_runOnCluster\":false}";
    /**
     * The JVM's user, used both as the posting user and as the owner expected in listings.
     */
    static final String USER = System.getProperty("user.name");

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        FireServer.start();
    }

    @AfterAll
    static void stop() {
        FireServer.stop();
    }

    static HttpResponse<String> post(String... kv) throws Exception {
        return FireServer.post(kv);
    }

    static String ok(String... kv) throws Exception {
        HttpResponse<String> r = post(kv);
        // The body is passed as the failure message, so an error answer shows up in the test
        // report.
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static String p(Path path) {
        return path.toAbsolutePath().toString();
    }

    @Test
    void helloStopAndGetEcho() throws Exception {
        assertEquals("success", ok("f", "hello"));
        assertEquals("stopped", ok("f", "stop", "configurationService", LOCAL));
        // A GET to the echo path with a custom header: the answer lists the header as "X-try" and
        // ends with the request path and query.
        HttpResponse<String> get = FireServer.CLIENT.send(
                HttpRequest.newBuilder(URI.create(FireServer.url + "echo?x=1")).header("X-Try", "yes").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, get.statusCode());
        assertTrue(get.body().contains("X-try = [yes]"), get.body());
        assertTrue(get.body().endsWith("/echo?x=1"), get.body());
    }

    @Test
    void listAndOpenFiles() throws Exception {
        Path d = Files.createDirectories(dir.resolve("list"));
        Files.createDirectories(d.resolve("sub"));
        String big = "x".repeat(6000);
        Files.writeString(d.resolve("big.txt"), big);
        // The directory holds big.txt, .hidden and sub, but the listing must have two entries, so
        // the dot-file is left out.
        Files.writeString(d.resolve(".hidden"), "h");

        JsonArray items = JsonParser.parseString(ok("f", "hdfs_listEntries", "userName", USER,
                "configurationService", LOCAL, "path", p(d))).getAsJsonArray();
        Map<String, JsonObject> byName = new HashMap<>();
        for (JsonElement e : items) {
            byName.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
        }
        assertEquals(2, byName.size(), items.toString());
        assertEquals(6000, byName.get("big.txt").get("length").getAsLong());
        assertFalse(byName.get("big.txt").get("isDirectory").getAsBoolean());
        assertEquals(p(d.resolve("big.txt")), byName.get("big.txt").get("path").getAsString());
        assertTrue(byName.get("sub").get("isDirectory").getAsBoolean());
        assertEquals(USER, byName.get("sub").get("owner").getAsString());

        String file = p(d.resolve("big.txt"));
        // Without an action only the first 5 * 1024 = 5120 of the 6000 characters come back;
        // fullContent returns all of them, and encodedContent returns the Base64 of their UTF-8
        // bytes.
        assertEquals(5 * 1024, ok("f", "hdfs_openFile", "configurationService", LOCAL, "path", file).length());
        assertEquals(big, ok("f", "hdfs_openFile", "configurationService", LOCAL, "path", file, "action", "fullContent"));
        assertEquals(Base64.getEncoder().encodeToString(big.getBytes(StandardCharsets.UTF_8)),
                ok("f", "hdfs_openFile", "configurationService", LOCAL, "path", file, "action", "encodedContent"));
    }

    @Test
    void uploadAndWriteFiles() throws Exception {
        Path d = Files.createDirectories(dir.resolve("upload"));
        String target = p(d.resolve("a.txt"));
        // The text contains '+', '=' and '/', so both the URL-encoding of the form and the Base64
        // decoding must preserve them.
        String contents = Base64.getEncoder().encodeToString("a+b=c/d\n".getBytes(StandardCharsets.UTF_8));
        // A successful upload answers with an empty body; a second upload to the same path answers
        // with an error text and status 200.
        assertEquals("", ok("f", "hdfs_uploadFile", "configurationService", LOCAL, "path", target, "contents", contents));
        assertEquals("a+b=c/d\n", Files.readString(d.resolve("a.txt")));
        assertTrue(ok("f", "hdfs_uploadFile", "configurationService", LOCAL, "path", target, "contents", contents)
                .startsWith("error :File already exist"));

        assertEquals("true", ok("f", "hdfs_isFileAvailable", "configurationService", LOCAL, "path", target));
        assertEquals("false", ok("f", "hdfs_isFileAvailable", "configurationService", LOCAL, "path", target + ".no"));

        // The server picks the new file's name and answers with its full path inside hdfsDir.
        String written = ok("f", "hdfs_writeToNewFileInDir", "configurationService", LOCAL, "hdfsDir", p(d),
                "contents", "line 1\nline 2");
        assertTrue(written.startsWith(p(d) + "/"), written);
        assertEquals("line 1\nline 2", Files.readString(Paths.get(written)));

        // multipart/form-data upload: user, settings and target path in headers, the file in the body
        String boundary = "fire-test-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nname,age\nann,31\r\n--" + boundary + "--\r\n";
        // The new subdirectory does not exist yet, so the upload must create the parent directory
        // too.
        String multipartTarget = p(d.resolve("new/m.csv"));
        HttpResponse<String> r = FireServer.CLIENT.send(HttpRequest.newBuilder(URI.create(FireServer.url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("userName", USER).header("configurationService", LOCAL)
                .header("path", URLEncoder.encode(multipartTarget, StandardCharsets.UTF_8))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("File generated successfully", r.body());
        assertEquals("name,age\nann,31", Files.readString(Paths.get(multipartTarget)));
    }

    @Test
    void createRenameAndDelete() throws Exception {
        Path d = Files.createDirectories(dir.resolve("dirs"));
        String created = p(d.resolve("made"));
        assertEquals("Created successfully", ok("f", "hdfs_createDir", "configurationService", LOCAL, "path", created));
        assertTrue(Files.isDirectory(d.resolve("made")));
        // Creating an existing directory still answers 200, with the last path component followed
        // by "already exist".
        assertEquals("made already exist", ok("f", "hdfs_createDir", "configurationService", LOCAL, "path", created));

        // The temporary directory's own group is used, so the ownership change names a group the
        // current user can set.
        String group = Files.readAttributes(d, PosixFileAttributes.class).group().getName();
        assertEquals("Owner change successfully", ok("f", "hdfs_createDirAndSetOwnership", "userName", USER,
                "configurationService", LOCAL, "path", p(d.resolve("owned")), "ownership", USER + ":" + group));
        assertTrue(Files.isDirectory(d.resolve("owned")));

        Files.writeString(d.resolve("one.csv"), "1");
        assertEquals("File Moved Successfully.", ok("f", "hdfs_renameFile", "configurationService", LOCAL,
                "sourcePath", p(d.resolve("one.csv")), "destinationPath", p(d.resolve("uno.csv")), "method", "rename"));
        assertTrue(Files.exists(d.resolve("uno.csv")) && !Files.exists(d.resolve("one.csv")));
        // Renaming a source that no longer exists answers "Error" with status 200.
        assertEquals("Error", ok("f", "hdfs_renameFile", "configurationService", LOCAL,
                "sourcePath", p(d.resolve("one.csv")), "destinationPath", p(d.resolve("x.csv")), "method", "rename"));

        Files.writeString(d.resolve("two.csv"), "2");
        // selectedFilesName is a bracketed, comma-and-space list of names relative to
        // selectedFilesFolder; both files move into made.
        assertEquals("File Moved Successfully.", ok("f", "hdfs_renameMultipleFile", "configurationService", LOCAL,
                "selectedFilesName", "[uno.csv, two.csv]", "selectedFilesFolder", p(d),
                "destinationFolderPath", created, "method", "move"));
        assertTrue(Files.exists(d.resolve("made/uno.csv")) && Files.exists(d.resolve("made/two.csv")));

        // made still contains uno.csv and two.csv, yet the delete removes the whole directory and
        // answers with an empty body.
        assertEquals("", ok("f", "hdfs_deleteFile", "configurationService", LOCAL, "path", created));
        assertFalse(Files.exists(d.resolve("made")));
    }

    @Test
    void changePermissionAndDownload() throws Exception {
        Path f = Files.writeString(Files.createDirectories(dir.resolve("perm")).resolve("fire-dl-test.csv"), "a,b\n1,2\n");
        assertEquals("File permissions changed successfully.", ok("f", "hdfs_changeFilePermission", "userName", USER,
                "configurationService", LOCAL, "sourcePath", p(f), "newPermissions", "rw-r-----"));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));

        assertEquals("a,b\n1,2\n", ok("f", "downloadFile", "configurationService", LOCAL, "path", p(f)));
        // The download must not leave a copy under the same name in java.io.tmpdir.
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "fire-dl-test.csv").exists());
    }

    /** SendRequest, the server's Java client, sends the form and reads the answer as UTF-8, as the server does. */
    @Test
    void sendRequestKeepsNonLatinText() throws Exception {
        // Both the file name and its content are non-Latin, so the path sent and the text returned
        // must survive UTF-8 encoding in both directions.
        Path f = Files.writeString(Files.createDirectories(dir.resolve("send")).resolve("città-名前.txt"), "Zürich 東京",
                StandardCharsets.UTF_8);
        assertEquals("Zürich 東京", new SendRequest(FireServer.url).hdfs_openFile(USER, p(f), new ConfigurationService()));
    }

    /** app_runOnCluster=true: Hadoop FileSystem from the conf dir, run as the posting user (UGI). */
    @Test
    void clusterFileSystemAsUser() throws Exception {
        // The configuration directory points Hadoop at test settings under src/test/resources, and
        // the file system is still the local disk.
        String cluster = "{\"app_runOnCluster\":true,\"hadoop_HADOOP_CONF_DIR\":\""
                + new File("src/test/resources/hadoop-conf").getAbsolutePath() + "\"}";
        Path d = Files.createDirectories(dir.resolve("cluster"));
        String target = p(d.resolve("c.csv"));
        assertEquals("", ok("f", "hdfs_uploadFile", "userName", USER, "configurationService", cluster, "path", target,
                "contents", Base64.getEncoder().encodeToString("x,y\n".getBytes(StandardCharsets.UTF_8))));
        JsonArray items = JsonParser.parseString(ok("f", "hdfs_listEntries", "userName", USER,
                "configurationService", cluster, "path", p(d))).getAsJsonArray();
        assertEquals(1, items.size(), items.toString());
        JsonObject item = items.get(0).getAsJsonObject();
        assertEquals(target, item.get("path").getAsString());
        // A file uploaded through the Hadoop path is listed with rw-r--r-- permissions.
        assertEquals("rw-r--r--", item.get("permission").getAsString());
        assertEquals("x,y\n", ok("f", "hdfs_openFile", "userName", USER, "configurationService", cluster,
                "path", target, "action", "fullContent"));
        assertEquals("File permissions changed successfully.", ok("f", "hdfs_changeFilePermission", "userName", USER,
                "configurationService", cluster, "sourcePath", target, "newPermissions", "rw-------"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(target))));
        assertEquals("x,y\n", ok("f", "downloadFile", "userName", USER, "configurationService", cluster, "path", target));
        assertEquals("", ok("f", "hdfs_deleteFile", "userName", USER, "configurationService", cluster, "path", target));
        assertEquals("false", ok("f", "hdfs_isFileAvailable", "userName", USER, "configurationService", cluster,
                "path", target));
    }

    @Test
    void badRequestsGetAnErrorAnswer() throws Exception {
        // Five malformed requests: an empty path, no path, a missing file, no
        // configurationService, and no "f" at all.
        for (HttpResponse<String> r : new HttpResponse[] {
                post("f", "hdfs_listEntries", "configurationService", LOCAL, "path", ""),
                post("f", "hdfs_openFile", "configurationService", LOCAL),
                post("f", "downloadFile", "configurationService", LOCAL, "path", p(dir.resolve("missing.csv"))),
                post("f", "hdfs_listEntries", "path", p(dir)),
                post("userName", USER)}) {
            // Each one must answer status 500 with a body starting "Error : ".
            assertEquals(500, r.statusCode(), r.body());
            assertTrue(r.body().startsWith("Error : "), r.body());
        }
        // The server still serves requests after those errors.
        assertEquals("success", ok("f", "hello"));
    }
}
