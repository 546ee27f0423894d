package lanvaVia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public class LanvaVia {
  /* -----------------------------------------------------------------
    umwandeln von Sonderzeichen ä,ö,ü,Ä,Ö,Ü,ß in Schreibweise mit @..# und zurück
   ----------------------------------------------------------------- */
  private static String umlaut(String par, String zeile) {
    if (par.equals("-e")) {
      zeile = zeile
      .replaceAll("ä", "@ae#")
      .replaceAll("ö", "@oe#")
      .replaceAll("ü", "@ue#")
      .replaceAll("Ä", "@AE#")
      .replaceAll("Ö", "@OE#")
      .replaceAll("Ü", "@UE#")
      .replaceAll("ß", "@ss#");
    } else if (par.equals("-d")) {
      zeile = zeile
      .replaceAll("@ae#", "ä")
      .replaceAll("@oe#", "ö")
      .replaceAll("@ue#", "ü")
      .replaceAll("@AE#", "Ä")
      .replaceAll("@OE#", "Ö")
      .replaceAll("@UE#", "Ü")
      .replaceAll("@ss#", "ß");
    }

    return zeile;
  }

  /**
   * args[0] is "-version", "-genKey", "-d" or, for encryption, the first CSV path. Any exception
   * ends the run with a stack trace.
   */
  public static void main(String args[]) {

    try {
      // Version ausgeben
      if (args[0].equalsIgnoreCase("-version")) {
        System.out.println("1.1.6 15.11.2024");
        System.exit(0);
      }

      // -------------------------------
      // Schlüssel erzeugen und initiieren
      // -------------------------------

      RSA rsa = new RSA();

      if (args[0].equalsIgnoreCase("-genKey")) {
        rsa.init(); // erzeugt öffentlichen und privaten Schlüssel

        // privaten Schlüssel abspeichern
        if (new File("PrivKeyCsv.txt").exists()) {
          System.out.println("Da in diesem Ordner schon eine Datei mit Namen \"PrivKeyCsv.txt\" existiert, wird kein neuer privater Schlüssel generiert.\nDas Programm wird abgebrochen.");
          System.exit(0);
        } else if (new File("PubKeyCsv.txt").exists()) {
          // ein neuer privater Schlüssel passte nicht zum alten öffentlichen: damit verschlüsselte Dateien wären nicht mehr zu entschlüsseln
          System.out.println("Da in diesem Ordner schon eine Datei mit Namen \"PubKeyCsv.txt\" ohne den passenden privaten Schlüssel existiert, wird kein neues Schlüsselpaar generiert.\nDas Programm wird abgebrochen.");
          System.exit(0);
        } else {
          BufferedWriter outputWriter = new BufferedWriter(new FileWriter("PrivKeyCsv.txt"));
          outputWriter.write(rsa.getPrivKey());
          outputWriter.close();
          System.out.println("Die Datei \"PrivKeyCsv.txt\", die den privaten Schlüssel enthält, wurde erstellt.");
        }
        // öffentlichen Schlüssel abspeichern
        if (new File("PubKeyCsv.txt").exists()) {
          System.out.println("Da in diesem Ordner schon eine Datei mit Namen \"PubKeyCsv.txt\" existiert, wird kein neuer öffentlicher Schlüssel generiert");
        } else {
          BufferedWriter outputWriter = new BufferedWriter(new FileWriter("PubKeyCsv.txt"));
          outputWriter.write(rsa.getPubKey());
          outputWriter.close();
          System.out.println("Die Datei \"PubKeyCsv.txt\", die den öffentlichen Schlüssel enthält, wurde erstellt.");
        }

        System.exit(0);
      }

      // -------------------------------
      // Reguläre Ausführung des Programms

      String pKey;

      // Schlüssel aus Dateien auslesen
      if (new File("PrivKeyCsv.txt").exists()) {
        BufferedReader inputReader = new BufferedReader(new FileReader("PrivKeyCsv.txt"));
        pKey = inputReader.readLine();
        inputReader.close();
      } else {
        pKey = "";
      }

      // Only decryption needs the private key; encryption runs with an empty one.
      if ((args[0].toLowerCase().equals("-d")) && (pKey.trim().equals(""))) {
        System.out.println("Der private Schlüssel \"PrivKeyCsv.txt\" konnte nicht gefunden werden. Daher wird das Programm hier abgebrochen.");
        System.exit(0);
      }

      rsa.setPrivKey(pKey);

      if (new File("PubKeyCsv.txt").exists()) {
        BufferedReader inputReader = new BufferedReader(new FileReader("PubKeyCsv.txt"));
        pKey = inputReader.readLine();
        inputReader.close();
      } else {
        // Used only when PubKeyCsv.txt is absent.
        pKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeL6VbbfT9VG2dHdzDgvrfMrayS3AGXVgM1221iiHqDKxebD0qgY/qusZIewmlfV34U9x9M2mHwoaRQ5Huu4CrDaNBkIYBqQ2emQOuf7J9v3f5444xnFc8Jh2mtBmADr1T9Ri4EJfm58Qi2kZs7rY1Sh/p6tGswajHRKOrBpnlEwIDAQAB";
      }

      rsa.setPubKey(pKey);

      rsa.initFromStrings();

      // With -d the file list starts at args[1]; otherwise args[0] is already the first file.
      int argIndex = (args[0].toLowerCase().equals("-d")) ? 1 : 0;

      // Hauptschleife für mehrere csv-Dateien
      for (; argIndex < args.length; argIndex++) {
        // Dateien mit "HEADER." im Namen werden übersprungen
        String inputFilePath = args[argIndex];
        String inputFileName = Paths.get(inputFilePath).getFileName().toString();
        // Files whose name contains "HEADER." in any case are skipped entirely.
        if (!inputFileName.toUpperCase().contains("HEADER.")) {
          String ordnerPfad = new File(args[argIndex]).getParent();

          // Lesen
          BufferedReader inputReader = new BufferedReader(
              new InputStreamReader(new FileInputStream(new File(inputFilePath)), StandardCharsets.ISO_8859_1));
          String lineSeparator = System.getProperty("line.separator");
          String line1 = inputReader.readLine();

          // A header ending in ";@RSA#" marks an already encrypted file. Encrypting it again is
          // refused and ends the whole run, including any later files.
          if ((!args[0].toLowerCase().equals("-d")) && line1.toUpperCase().endsWith(";@RSA#")) {
            inputReader.close();
            System.out.println("Da die Datei \"" + args[argIndex] + "\" bereits verschlüsselt worden ist, wird das Programm hier abgebrochen.");
            System.exit(0);
          }

          // Schreiben
          // eindeutiger Name, damit keine Datei "temp.txt" des Benutzers überschrieben wird
          File tempDatei = File.createTempFile("temp", ".txt", new File(ordnerPfad == null ? "." : ordnerPfad));
          BufferedWriter outputWriter = new BufferedWriter(
              new OutputStreamWriter(new FileOutputStream(tempDatei), StandardCharsets.ISO_8859_1));

          // Indices are stored as ";i;" with semicolons on both sides, so a lookup of ";1;" cannot
          // match ";11;". Example: header "ID;NAMEM;X;RSA_TEL" gives ";1;3;".
          String indizesCrypt = ";"; // Ermitteln der Spaltenindizes, die zu Bearbeiten sind
          String fieldnamesCrypt = ";VORNAMEM;NAMEM;ADRESSZUSATZ;STRASSE;PLZ;ORT;TELEFON;MOBIL;VORNAMEK;NAMEK;KOMMSPRACHE;GESCHLECHTK;BEMERKUNGEN;";
          // The limit -1 keeps trailing empty columns, so column indices and the number of
          // separators stay as in the file.
          String[] columns = line1.split(";", -1);
          for (int i2 = 0; i2 < columns.length; i2++) {
            indizesCrypt += fieldnamesCrypt.contains(";" + columns[i2].toUpperCase() + ";")
                || columns[i2].toUpperCase().startsWith("RSA_") ? i2 + ";" : ""; // Die Spalten mit NAMEM, VORNAMEM usw. (s. fieldnamesCrypt)
          }

          if (args[0].toLowerCase().equals("-d")) { // Kopfzeile der Eingabedatei schreiben
            // With -d the header is not checked for the marker, and data rows are processed either
            // way.
            outputWriter.write(line1.replaceFirst(";@RSA#", "") + lineSeparator); // Zeile ohne Markierung ;@RSA#
          } else {
            outputWriter.write(line1 + ";@RSA#" + lineSeparator); // Zeile mit Markierung ;@RSA# am Ende
          }
          while ((line1 = inputReader.readLine()) != null) {
            String line2 = "";
            if (!args[0].toLowerCase().equals("-d")) {
              // Umlauts become @..# sequences before encryption and are restored only after
              // decryption, so both directions rely on the same mapping in umlaut.
              line1 = umlaut("-e", line1);
            } // Datensatz verschlüsseln
            columns = line1.split(";", -1);
            for (int i2 = 0; i2 < columns.length; i2++) {
              line2 += (!(columns[i2].trim().equals("") || !(indizesCrypt.contains(";" + i2 + ";")))
                      ? (args[0].toLowerCase().equals("-d") ? (columns[i2].length() == 172 ? rsa.decrypt(columns[i2]) : columns[i2]) : rsa.encrypt(columns[i2]))
                      : columns[i2])
                  + ((i2 < columns.length - 1) ? ";" : ""); // Einlesen der i+1ten Spalte mit anschließendem ; außer für die letzte Spalte
            }
            if (args[0].toLowerCase().equals("-d")) {
              line2 = umlaut("-d", line2);
            }

            outputWriter.write(line2 + lineSeparator);
          }
          inputReader.close();
          outputWriter.close();

          // Ersetzen der ursprünglichen Datei durch die neue Datei
          File eingabeDatei = new File(args[argIndex]);
          // Success is reported only if both deleting the original and renaming the temp file
          // worked. A temp file that could not be renamed is deleted only while the original is
          // still there; otherwise it holds the file's only copy, is kept and named.
          boolean result = eingabeDatei.delete();
          boolean result2 = tempDatei.renameTo(eingabeDatei);
          if (result && result2) {
            System.out.println("Die Datei \"" + eingabeDatei + "\" wurde " + (args[0].toLowerCase().equals("-d") ? "entschluesselt." : "verschluesselt."));
          } else {
            if (!result2 && !result) {
              tempDatei.delete();
            }
            System.out.println("Die Datei \"" + eingabeDatei + "\" konnte nicht " + (args[0].toLowerCase().equals("-d") ? "entschluesselt " : "verschluesselt ") + "werden.\nMoeglicherweise ist die Datei \"" + eingabeDatei + "\" noch durch ein anderes Programm geoeffnet. Bitte ueberpruefen Sie das.");
            if (result) {
              System.out.println("Der neue Inhalt der Datei steht in \"" + tempDatei + "\".");
            }
          }
          System.out.println();
        }
      } // und weiter mit der nächsten csv-Datei
    } catch (Exception e) {
      e.printStackTrace();
    }
    return;
  }
}
