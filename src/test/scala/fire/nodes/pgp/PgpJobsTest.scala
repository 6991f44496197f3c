/*
 * Builds a gpg keyring and a set of encrypted files once for the whole class, then runs the PGP
 * decrypt node and a sample job against them and checks the decrypted text. start() generates a
 * key and writes the armored private key and its passphrase as files in the secrets folder served
 * by the secrets endpoint. It also encrypts each entry of plain, uploads it under enc/ in a local
 * S3 bucket, and adds an empty enc/ marker object. The tests share that bucket, so each writes to
 * its own target prefix. stop() kills the gpg agents of the test's keyrings and of the node's
 * recent ones, closes both servers and deletes the work folder.
 */
package fire.nodes.pgp

import fire.TestWorkflows
import fire.samplecode.pgp.FlatFileParser
import fire.stubs.StandInSecretsManager
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Path, Paths}
import java.util.{ArrayList => JArrayList}
import scala.collection.JavaConverters._

/**
 * The PGP jobs with gpg (Debian's gnupg): files encrypted here for a key made here, on S3 (S3Proxy), the key and its
 * passphrase in Secrets Manager (the stand-in, reading the secrets folder); and the flat-file sample.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PgpJobsTest {

  /**
   * Keyrings, secrets and plaintext copies all live under this one temp folder, so stop() can
   * remove everything with a single rm -rf.
   */
  private val work = Files.createTempDirectory("pgp-jobs")
  private val keyring = work.resolve("keyring")
  private val secrets = work.resolve("secrets")
  /**
   * The class is PER_CLASS, so this is taken once; stop() uses it, with a one-second margin, to
   * pick only the /tmp/fire keyrings created during this run.
   */
  private val startedAt = System.currentTimeMillis()
  /**
   * Maps a file name to its plaintext; each becomes enc/<name>.gpg. The line counts, 3 for
   * data1.csv and 2 for data2.csv with the header included, are the counts the decrypt tests
   * expect per file.
   */
  private val plain = Map("data1.csv" -> "id,name\n1,ada\n2,grace\n", "data2.csv" -> "id,name\n3,alan\n")
  /**
   * Assigned in start() and null until then; stop() checks for null so it can still run after a
   * start() that failed partway.
   */
  private var s3: LocalS3 = _
  private var secretsManager: StandInSecretsManager = _

  /**
   * Runs a command to completion with stderr merged into stdout, so gpg's messages end up in the
   * assertion text when the exit code is nonzero. All output is read before waitFor, so the child
   * never blocks on a full pipe.
   */
  private def run(command: String*): String = {
    val p = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val out = new String(p.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
    assertEquals(0, p.waitFor(), command.mkString(" ") + ": " + out)
    out
  }

  /**
   * gpg checks the permissions of its home directory, so keyrings are created owner-only
   * (rwx------) from the start.
   */
  private def privateDir(dir: Path): Path =
    Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))

  @BeforeAll
  def start(): Unit = {
    privateDir(keyring)
    val params = work.resolve("key-params")
    // Parameters for unattended key generation: an ed25519 primary key with a cv25519 encryption
    // subkey, a passphrase and no expiry date; %commit makes gpg create the key.
    Files.writeString(params, "Key-Type: eddsa\nKey-Curve: ed25519\nSubkey-Type: ecdh\nSubkey-Curve: cv25519\n" +
      "Name-Real: Fire Test\nName-Email: pgp@example.com\nPassphrase: fire-pgp-pass\nExpire-Date: 0\n%commit\n")
    // Under --batch there is no prompt, and loopback pinentry lets gpg take the passphrase from
    // its input rather than asking for it.
    run("gpg", "--homedir", keyring.toString, "--batch", "--pinentry-mode", "loopback", "--gen-key", params.toString)
    Files.createDirectories(secrets)
    // The armored export is stored as text, and the file name is the secret name the tests pass to
    // the node.
    Files.writeString(secrets.resolve("pgp-private-key-latest"), run("gpg", "--homedir", keyring.toString, "--batch",
      "--pinentry-mode", "loopback", "--passphrase", "fire-pgp-pass", "--armor", "--export-secret-keys", "pgp@example.com"))
    Files.writeString(secrets.resolve("pgp-passphrase-latest"), "fire-pgp-pass")
    // A secret whose value does not match the key, used by the failure test.
    Files.writeString(secrets.resolve("wrong-passphrase"), "not-the-passphrase")
    secretsManager = new StandInSecretsManager(0, secrets)
    // Workflows in this JVM find the secrets server through this property; stop() clears it.
    System.setProperty("fire.secretsmanager.endpoint", secretsManager.endpoint())

    s3 = LocalS3.start()
    s3.client().createBucket("pgp-bucket")
    for ((name, text) <- plain) {
      val file = work.resolve(name)
      Files.writeString(file, text)
      // --trust-model always lets gpg encrypt to the freshly generated key without a trust prompt;
      // the output is written as <name>.gpg beside the plaintext.
      run("gpg", "--homedir", keyring.toString, "--batch", "--trust-model", "always", "-r", "pgp@example.com",
        "-o", file + ".gpg", "-e", file.toString)
      s3.client().putObject("pgp-bucket", "enc/" + name + ".gpg", work.resolve(name + ".gpg").toFile)
    }
    // An empty object named enc/ acts as a folder marker in the listing, so the decrypt node has
    // to cope with it; the sample test removes it for its own run.
    s3.client().putObject("pgp-bucket", "enc/", "")
  }

  @AfterAll
  def stop(): Unit = {
    // gpg starts an agent for each keyring: the test's and the node's (one per file, under /tmp/fire<uuid>)
    val nodeKeyrings = Files.list(Paths.get("/tmp")).iterator().asScala.filter(d => d.getFileName.toString.startsWith("fire")
      && Files.isDirectory(d.resolve(".gnupg")) && Files.getLastModifiedTime(d).toMillis >= startedAt - 1000).map(_.resolve(".gnupg"))
    (Iterator(keyring, work.resolve("sample-keyring")) ++ nodeKeyrings).filter(Files.isDirectory(_))
      .foreach(k => new ProcessBuilder("gpgconf", "--homedir", k.toString, "--kill", "gpg-agent").start().waitFor())
    // Teardown runs in reverse order of setup, after the agents are killed, and the null checks
    // cover a start() that failed before these were assigned.
    System.clearProperty("fire.secretsmanager.endpoint")
    if (secretsManager != null) secretsManager.close()
    if (s3 != null) s3.close()
    run("rm", "-rf", work.toString)
  }

  /**
   * Runs a one-node decrypt workflow and returns its frame; outputs can be supplied so a failing
   * run's posted messages stay readable after the exception.
   */
  private def decrypt(target: String, key: String, passphrase: String, outputs: JArrayList[String] = new JArrayList[String]()) =
    TestWorkflows.run(TestWorkflows.chain(Array("fire.nodes.pgp.NodePGPDecrypt", "sourceLocation=s3://pgp-bucket/enc/",
      "targetLocation=" + target, "secretPrivateKeyName=" + key, "secretPassphraseName=" + passphrase)), outputs)

  @Test
  def decryptsEveryFileIntoTheTarget(): Unit = {
    val df = decrypt("s3a://pgp-bucket/dec", "pgp-private-key-latest", "pgp-passphrase-latest")
    assertEquals(Seq("s3://pgp-bucket/dec/data1.csv,3", "s3://pgp-bucket/dec/data2.csv,2"),
      df.collectAsList().asScala.map(r => r.getString(0) + "," + r.getLong(1)).sorted)
    for ((name, text) <- plain) assertEquals(text, s3.client().getObjectAsString("pgp-bucket", "dec/" + name))
  }

  @Test
  def decryptsIntoTheBucketRoot(): Unit = {
    // With no prefix in the target, the files are written directly at the bucket's root keys.
    val df = decrypt("s3://pgp-bucket", "pgp-private-key-latest", "pgp-passphrase-latest")
    assertEquals(Seq("s3://pgp-bucket/data1.csv,3", "s3://pgp-bucket/data2.csv,2"),
      df.collectAsList().asScala.map(r => r.getString(0) + "," + r.getLong(1)).sorted)
    for ((name, text) <- plain) assertEquals(text, s3.client().getObjectAsString("pgp-bucket", name))
  }

  @Test
  def reportsAWrongPassphraseAndAMissingKey(): Unit = {
    val outputs = new JArrayList[String]()
    // The gpg error has to reach both the thrown exception and a posted output that also contains
    // "failed".
    val wrong = assertThrows(classOf[Exception], () => decrypt("s3://pgp-bucket/never", "pgp-private-key-latest", "wrong-passphrase", outputs))
    assertTrue(wrong.getMessage.contains("gpg: public key decryption failed: Bad passphrase"), wrong.getMessage)
    assertTrue(outputs.asScala.exists(o => o.contains("failed") && o.contains("Bad passphrase")), outputs.toString)

    // A secret that does not exist fails at lookup, and the listing then shows that neither
    // failing run wrote anything under never.
    val missing = assertThrows(classOf[Exception], () => decrypt("s3://pgp-bucket/never", "no-such-key", "pgp-passphrase-latest"))
    assertTrue(missing.getMessage.startsWith("Secrets Manager can't find the specified secret."), missing.getMessage)
    assertEquals(0, s3.client().listObjectsV2("pgp-bucket", "never").getKeyCount)
  }

  @Test
  def sampleDecryptsInItsOwnSparkJob(): Unit = {
    // The sample imports the key into the default keyring ($GNUPGHOME) and reads enc/ as it is, so it runs in its own
    // JVM with its own keyring, on the files alone.
    s3.client().deleteObject("pgp-bucket", "enc/")
    try {
      // The child JVM gets the same --add-opens flags this JVM was started with, so it has the
      // same module access.
      val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
      // TieredStopAtLevel=1 keeps only the quick JIT tier for a short run; the system properties
      // point the sample at the local S3 and secrets endpoints, and its arguments are the source
      // and target folders.
      val command = Seq(Paths.get(System.getProperty("java.home"), "bin", "java").toString) ++ opens ++ Seq(
        "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), "-Dspark.master=local[2]",
        "-Dspark.ui.enabled=false", "-Dfire.s3.endpoint=" + s3.endpoint(), "-Dfire.secretsmanager.endpoint=" +
        secretsManager.endpoint(), "fire.samplecode.pgp.PGPDecryption", "s3://pgp-bucket/enc", "s3://pgp-bucket/sample")
      val pb = new ProcessBuilder(command: _*).redirectErrorStream(true)
      // A private keyring of its own for the sample's import; stop() also kills the agent for this
      // folder.
      pb.environment().put("GNUPGHOME", privateDir(work.resolve("sample-keyring")).toString)
      val p = pb.start()
      val out = new String(p.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
      assertEquals(0, p.waitFor(), out)
      // The sample's truncated show() output must list two decrypted paths, one per file.
      assertTrue(out.contains("|   decrypted_s3_path|\n+--------------------+\n|s3://pgp-bucket/s...|\n|s3://pgp-bucket/s...|\n"), out)
      for ((name, text) <- plain) assertEquals(text, s3.client().getObjectAsString("pgp-bucket", "sample/" + name))
    } finally s3.client().putObject("pgp-bucket", "enc/", "")
  }

  @Test
  def flatFileParserReadsFixedWidthAndDelimitedFiles(): Unit = {
    // Writes the data and a schema (fieldname, datatype, defaultvalue, length) to temp files, runs
    // the parser's main with stdout captured through Console.withOut, and returns the printed
    // table as lines.
    def parse(data: String, schema: String): Seq[String] = {
      val dataFile = Files.writeString(Files.createTempFile(work, "data", ".txt"), data)
      val schemaFile = Files.writeString(Files.createTempFile(work, "schema", ".csv"), "fieldname,datatype,defaultvalue,length\n" + schema)
      val out = new ByteArrayOutputStream()
      Console.withOut(out)(FlatFileParser.main(Array(dataFile.toString, schemaFile.toString)))
      out.toString(StandardCharsets.UTF_8.name).split("\n").toSeq
    }
    // id 3 characters, name 5 (blank: its default), amount 6 (a double)
    assertEquals(Seq("+---+-------+------+", "|id |name   |amount|", "+---+-------+------+", "|1  |Ada    |12.5  |",
      "|2  |unknown|7.25  |", "+---+-------+------+"),
      parse("001Ada  12.500\n002     7.2500\n", "id,int,,3\nname,string,unknown,5\namount,double,0,6\n"))
    // no lengths: comma-separated, the schema's names in order; a missing value without default is the text NULL
    assertEquals(Seq("+---+----+-----+", "|id |name|score|", "+---+----+-----+", "|1  |Ada |NULL |", "|2  |none|7    |",
      "+---+----+-----+"),
      parse("1,Ada,\n2,,7\n", "id,int,,\nname,string,none,\nscore,string,,\n"))
  }
}
