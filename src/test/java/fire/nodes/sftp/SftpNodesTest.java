/*
 * Tests NodeSftp and NodeSftpUpload against a real sshd. The @BeforeAll step needs root: it makes
 * a user and its home with fixture files, generates a host key and writes known_hosts under a
 * substitute user.home. It then starts sshd on a free port with its own config, waits for it to
 * answer, and starts LocalS3 with a bucket. The tests share the static port, password, home and S3
 * server. @AfterAll restores user.home, stops sshd, deletes the user and home, and closes S3.
 */
package fire.nodes.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.nodes.pgp.LocalS3;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NodeSftp and NodeSftpUpload against a real SFTP server: Debian's OpenSSH sshd started here on a free port with its
 * own config and host key under target/sftp, serving a user made for the test (its home is a temporary folder, which it
 * can reach wherever the project lies); S3 targets go to S3Proxy. The nodes read the server's host key from the
 * known_hosts of a home folder under target/sftp, named by user.home while the tests run.
 */
class SftpNodesTest {

    private static final String USER = "firesftp";
    /**
     * The password is random on each run and is set on the user with chpasswd.
     */
    private static final String PASSWORD = UUID.randomUUID().toString();
    private static final Path DIR = Path.of("target", "sftp").toAbsolutePath();
    private static Path home;
    /**
     * Home folder whose .ssh/known_hosts trusts the test server; user.home points here while the
     * tests run.
     */
    private static final Path KNOWN_HOME = DIR.resolve("home");
    /**
     * The real user.home, restored once all tests are done.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    private static Process sshd;
    private static int port;
    private static LocalS3 s3;

    @TempDir
    Path tmp;

    /**
     * All output is read before waitFor, so a full pipe cannot block the child. A nonzero exit
     * throws with the command and its output.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + out);
        return out;
    }

    /**
     * chpasswd reads user:password lines from stdin. Closing stdin ends its input so it can exit,
     * and its output becomes the failure message.
     */
    private static void chpasswd(String password) throws Exception {
        Process p = new ProcessBuilder("chpasswd").redirectErrorStream(true).start();
        p.getOutputStream().write((USER + ":" + password + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void startServers() throws Exception {
        // useradd, chown and sshd need root, so tests are skipped rather than failed for other
        // users; a missing sshd, by contrast, fails.
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "the SFTP user is made with useradd, as root");
        assertTrue(Files.isExecutable(Path.of("/usr/sbin/sshd")), "openssh-server is not installed (.ci/run installs it)");
        // Clearing DIR first means ssh-keygen never finds an existing key file to ask about, and
        // no stale pid or log is left.
        run("rm", "-rf", DIR.toString());
        Files.createDirectories(DIR);
        // in holds two CSV files and a text file; empty has only a subfolder, so it holds no
        // files; out receives uploads.
        home = Files.createTempDirectory("sftp-home");
        Files.createDirectories(home.resolve("in"));
        Files.createDirectories(home.resolve("out"));
        Files.createDirectories(home.resolve("empty/sub"));
        Files.writeString(home.resolve("in/a.csv"), "id,name\n1,ada\n");
        Files.writeString(home.resolve("in/b.csv"), "id,name\n2,grace\n3,alan\n");
        Files.writeString(home.resolve("in/skip.txt"), "not a csv\n");
        // id exits nonzero for an unknown user. In that case the user is created without a home
        // folder and with a nologin shell; otherwise the existing user is pointed at the new home.
        if (new ProcessBuilder("id", USER).start().waitFor() != 0)
            run("useradd", "-M", "-d", home.toString(), "-s", "/usr/sbin/nologin", USER);
        else
            run("usermod", "-d", home.toString(), USER);
        chpasswd(PASSWORD);
        // The user must own its home to read in and write out; the upload test checks that owner.
        run("chown", "-R", USER, home.toString());

        // An empty passphrase lets sshd load the host key unattended.
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", DIR.resolve("host_ed25519_key").toString());
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.createDirectories(KNOWN_HOME.resolve(".ssh"));
        // known_hosts writes a non-default port as [host]:port followed by the public key line;
        // the nodes look it up under user.home/.ssh.
        Files.writeString(KNOWN_HOME.resolve(".ssh/known_hosts"),
                "[127.0.0.1]:" + port + " " + Files.readString(DIR.resolve("host_ed25519_key.pub")));
        System.setProperty("user.home", KNOWN_HOME.toString());
        // Admits only the test user, by password only, without PAM, and forces every session into
        // internal-sftp.
        Files.writeString(DIR.resolve("sshd_config"), String.join("\n",
                "Port " + port, "ListenAddress 127.0.0.1", "HostKey " + DIR.resolve("host_ed25519_key"),
                "PidFile " + DIR.resolve("sshd.pid"), "UsePAM no", "PasswordAuthentication yes",
                "KbdInteractiveAuthentication no", "PubkeyAuthentication no", "AuthorizedKeysFile none",
                "PermitRootLogin no", "AllowUsers " + USER, "Subsystem sftp internal-sftp", "ForceCommand internal-sftp", ""));
        // sshd refuses to start without its privilege separation directory /run/sshd.
        Files.createDirectories(Path.of("/run/sshd"));
        // -D keeps sshd in the foreground so this Process is the server itself; -e sends its log
        // to stderr, which goes to sshd.log.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", DIR.resolve("sshd_config").toString())
                .redirectErrorStream(true).redirectOutput(DIR.resolve("sshd.log").toFile()).start();
        // Polls every 100 ms for up to 20 seconds and fails at once if sshd exits.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                assertTrue(sshd.isAlive() && System.currentTimeMillis() < deadline, "sshd did not start, see " + DIR.resolve("sshd.log"));
                Thread.sleep(100);
            }
        }
        s3 = LocalS3.start();
        // Every S3 target in the tests lies in landing-bucket.
        s3.client().createBucket("landing-bucket");
    }

    @AfterAll
    static void stopServers() throws Exception {
        // user.home is restored first, so it is reset even if a later step throws.
        System.setProperty("user.home", USER_HOME);
        if (sshd != null) {
            sshd.destroy();
            sshd.waitFor();
            // The user is deleted only when sshd was started; the exit status is not checked.
            new ProcessBuilder("userdel", USER).start().waitFor();
        }
        if (home != null) run("rm", "-rf", home.toString());
        if (s3 != null) s3.close();
    }

    /**
     * Index 4 holds the password and is overwritten in the wrong-password test; the key sftPort is
     * spelled as the node expects it.
     */
    private String[] sftpNode(String remote, String target) {
        return new String[] {"fire.nodes.sftp.NodeSftp", "sftpHost=127.0.0.1", "sftPort=" + port, "sftpUser=" + USER,
                "password=" + PASSWORD, "sftpRemoteLocation=" + remote, "targetLocation=" + target};
    }

    @Test
    void copiesTheMatchingFilesToS3() throws Exception {
        List<String> outputs = new ArrayList<>();
        // The glob matches a.csv and b.csv but not skip.txt, so exactly two objects appear under
        // sftp/.
        TestWorkflows.run(TestWorkflows.chain(sftpNode(home + "/in/*.csv", "s3a://landing-bucket/sftp/in")), outputs);

        assertEquals("id,name\n1,ada\n", s3.client().getObjectAsString("landing-bucket", "sftp/in/a.csv"));
        assertEquals("id,name\n2,grace\n3,alan\n", s3.client().getObjectAsString("landing-bucket", "sftp/in/b.csv"));
        assertEquals(2, s3.client().listObjectsV2("landing-bucket", "sftp/").getKeyCount());
        // The node reports one Uploaded line per file it copies.
        assertTrue(outputs.stream().anyMatch(o -> o.contains("Uploaded the " + home + "/in/b.csv")), outputs.toString());
    }

    @Test
    void copiesToALocalFolderAndUploadsBackToTheServer() throws Exception {
        Path local = tmp.resolve("copied");
        // A folder path ending in a slash copies every file in it, including the text file.
        TestWorkflows.run(TestWorkflows.chain(sftpNode(home + "/in/", local.toString())), new ArrayList<>());
        try (Stream<Path> files = Files.list(local)) {
            assertEquals(List.of("a.csv", "b.csv", "skip.txt"),
                    files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList()));
        }

        // The three copied files go back up into out, and the server writes them as the logged-in
        // user.
        TestWorkflows.run(TestWorkflows.chain(new String[] {"fire.nodes.sftp.NodeSftpUpload", "sftpHost=127.0.0.1",
                "sftPort=" + port, "sftpUser=" + USER, "password=" + PASSWORD, "sftpTargetLocation=" + home + "/out",
                "inputDataLocation=" + local}), new ArrayList<>());
        assertEquals("id,name\n2,grace\n3,alan\n", Files.readString(home.resolve("out/b.csv")));
        assertEquals(3, home.resolve("out").toFile().list().length);
        assertEquals(USER, Files.getOwner(home.resolve("out/a.csv")).getName());
    }

    @Test
    void reportsAWrongPasswordAnEmptyFolderAndAMissingSource() throws Exception {
        String[] wrong = sftpNode(home + "/in/*.csv", "s3://landing-bucket/never");
        wrong[4] = "password=not-the-password";
        List<String> outputs = new ArrayList<>();
        // The target is never reached, because the login fails first.
        Exception e = assertThrows(Exception.class, () -> TestWorkflows.run(TestWorkflows.chain(wrong), outputs));
        // The error starts with Auth fail, and the node also reports the failure in its outputs.
        assertTrue(e.getMessage().startsWith("Auth fail"), e.getMessage());
        assertTrue(outputs.stream().anyMatch(o -> o.contains("failed") && o.contains("Auth fail")), outputs.toString());

        // empty holds only a subfolder, which counts as having no files.
        e = assertThrows(Exception.class,
                () -> TestWorkflows.run(TestWorkflows.chain(sftpNode(home + "/empty/", tmp.toString())), new ArrayList<>()));
        assertEquals("No files in the location " + home + "/empty/", e.getMessage());

        e = assertThrows(Exception.class, () -> TestWorkflows.run(TestWorkflows.chain(new String[] {
                "fire.nodes.sftp.NodeSftpUpload", "sftpHost=127.0.0.1", "sftPort=" + port, "sftpUser=" + USER,
                "password=" + PASSWORD, "sftpTargetLocation=" + home + "/out", "inputDataLocation=" + tmp.resolve("missing")}),
                new ArrayList<>()));
        assertEquals("Source path does not exist: " + tmp.resolve("missing"), e.getMessage());
    }

    @Test
    void refusesAServerWhoseKeyIsNotKnown() {
        // tmp has no .ssh/known_hosts, so both nodes must reject the server's key. finally
        // restores KNOWN_HOME rather than the real home, because later tests still need it.
        System.setProperty("user.home", tmp.toString());
        try {
            Exception e = assertThrows(Exception.class,
                    () -> TestWorkflows.run(TestWorkflows.chain(sftpNode(home + "/in/", tmp.toString())), new ArrayList<>()));
            assertTrue(e.getMessage().startsWith("UnknownHostKey: [127.0.0.1]:" + port + "."), e.getMessage());
            e = assertThrows(Exception.class, () -> TestWorkflows.run(TestWorkflows.chain(new String[] {
                    "fire.nodes.sftp.NodeSftpUpload", "sftpHost=127.0.0.1", "sftPort=" + port, "sftpUser=" + USER,
                    "password=" + PASSWORD, "sftpTargetLocation=" + home + "/out", "inputDataLocation=" + tmp}),
                    new ArrayList<>()));
            assertTrue(e.getMessage().startsWith("UnknownHostKey: [127.0.0.1]:" + port + "."), e.getMessage());
        } finally {
            System.setProperty("user.home", KNOWN_HOME.toString());
        }
    }
}
