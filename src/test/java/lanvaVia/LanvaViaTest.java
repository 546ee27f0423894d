/*
 * Runs the program end to end, one child JVM per call, and checks the files it leaves in a fresh
 * temporary folder. The helpers write and read files as ISO-8859-1 bytes. A field pattern can use
 * "*" for any single encrypted block. The tests cover the version output, key generation and its
 * refusals, and in-place encryption and decryption. These run with generated keys and with no key
 * files present.
 */
package lanvaVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a user does: a child JVM with the temporary folder as its working folder. */
class LanvaViaTest {
  // NAMEM in lower case and RSA_Tel are encrypted, Notiz is not; blank fields and trailing empty columns stay
  private static final String CSV = "ID;namem;Notiz;RSA_Tel;Ort;;\n"
      + "1;René Müller;Straße bleibt;0171 5;;;\n"
      + "2;  ;x;ÄÖÜäöüß;Köln;;\n";

  /**
   * A new folder for each test, so every test starts without key files or CSV files.
   */
  @TempDir
  Path dir;

  private String run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", Paths.get(LanvaVia.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), "lanvaVia.LanvaVia"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    // Reads the merged output to its end before waiting, so a full pipe cannot stall the child.
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    // Any stack trace in the output fails the test and shows the whole output.
    assertFalse(output.contains("Exception"), output);
    return output;
  }

  private void write(String name, String content) throws Exception {
    // One byte per character, so umlauts and ß reach the program as the single bytes it reads.
    Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.ISO_8859_1);
  }

  private static void assertEncrypted(String expected, String actual) {
    // A limit of -1 keeps trailing empty fields, so the column count includes the empty columns at
    // the end of the line.
    String[] fields = expected.split(";", -1);
    String[] got = actual.split(";", -1);
    assertEquals(fields.length, got.length, actual);
    for (int i = 0; i < fields.length; i++) {
      // "*" matches any single RSA block: 128 ciphertext bytes in Base64 are always 172
      // characters.
      if (fields[i].equals("*")) {
        assertEquals(172, got[i].length(), actual);
      } else {
        assertEquals(fields[i], got[i], actual);
      }
    }
  }

  private void assertEncryptedCsv() throws Exception {
    String[] lines = read("a.csv").split("\n", -1);
    // The header gains one extra field as the marker that the file is encrypted.
    assertEquals("ID;namem;Notiz;RSA_Tel;Ort;;;@RSA#", lines[0]);
    // The unencrypted Notiz field has ß rewritten as "@ss#", while the empty Ort stays empty.
    assertEncrypted("1;*;Stra@ss#e bleibt;*;;;", lines[1]);
    // The blank name stays as two spaces, and the non-empty Ort is expected as an encrypted block.
    assertEncrypted("2;  ;x;*;*;;", lines[2]);
    // An empty last element means the file still ends with a newline.
    assertEquals("", lines[3]);
  }

  @Test
  void printsVersion() throws Exception {
    assertEquals("1.1.6 15.11.2024", run("-version").trim());
  }

  @Test
  void genKeyWritesBothKeysAndRefusesWhenEitherIsThere() throws Exception {
    run("-genKey");
    String priv = read("PrivKeyCsv.txt");
    String pub = read("PubKeyCsv.txt");
    assertFalse(priv.isEmpty() || priv.contains("\n") || pub.isEmpty() || pub.contains("\n"));

    // A second run must leave the existing private key file byte for byte the same.
    assertTrue(run("-genKey").contains("kein neuer privater"));
    assertEquals(priv, read("PrivKeyCsv.txt"));

    // a new private key would not fit the old public one
    Files.delete(dir.resolve("PrivKeyCsv.txt"));
    // With only the public key left, no new pair is written, since its private half would not
    // match.
    assertTrue(run("-genKey").contains("kein neues Schl"));
    assertEquals(pub, read("PubKeyCsv.txt"));
    assertFalse(Files.exists(dir.resolve("PrivKeyCsv.txt")));
  }

  @Test
  void encryptsAndDecryptsInPlaceWithGeneratedKeys() throws Exception {
    run("-genKey");
    write("a.csv", CSV);
    write("a_HEADER.csv", CSV);
    write("temp.txt", "a file of the user's");

    // a_HEADER.csv is named on the command line but must come back unchanged.
    assertTrue(run("a.csv", "a_HEADER.csv").contains("wurde verschluesselt"));
    assertEncryptedCsv();
    assertEquals(CSV, read("a_HEADER.csv"));
    assertEquals("a file of the user's", read("temp.txt"));

    String encrypted = read("a.csv");
    // A file whose header already has the marker is refused and left as it was.
    assertTrue(run("a.csv").contains("bereits verschl"));
    assertEquals(encrypted, read("a.csv"));

    assertTrue(run("-d", "a.csv").contains("wurde entschluesselt"));
    // Decryption must restore the original bytes exactly, including the header, the ß and the
    // trailing empty columns.
    assertEquals(CSV, read("a.csv"));
  }

  @Test
  void encryptsWithBuiltInKeyAndRefusesToDecryptWithoutPrivateKey() throws Exception {
    write("a.csv", CSV);
    // With no key files present, the program still encrypts, so the same encrypted layout is
    // expected.
    run("a.csv");
    assertEncryptedCsv();

    String encrypted = read("a.csv");
    // Without a private key file, decryption is refused and the file keeps its encrypted content.
    assertTrue(run("-d", "a.csv").contains("konnte nicht gefunden werden"));
    assertEquals(encrypted, read("a.csv"));
  }
}
