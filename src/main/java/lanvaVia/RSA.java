/*
 * Holds one RSA key pair as single-line Base64 strings and turns them into key objects used to
 * encrypt and decrypt one text field at a time. The strings come from init() or from the setters,
 * but encrypt() and decrypt() only use the key objects, which exist only after initFromStrings().
 * So the call order is init or setters, then initFromStrings, then encrypt or decrypt.
 */
package lanvaVia;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/* -----------------------------------------------------------------
  RSA mit 1024 Bit: Schlüssel als Base64 in einer Zeile (öffentlich X.509, privat PKCS#8),
  jedes Feld wird ein Block mit PKCS#1-v1.5-Padding, als Base64 172 Zeichen lang
 ----------------------------------------------------------------- */
public class RSA {
  /**
   * Both strings start empty, so initFromStrings() called before init() or a setter has no public
   * key to parse and throws.
   */
  private String privKey = "";
  private String pubKey = "";
  /**
   * Stays null unless a non-blank private key string was parsed, so only an instance given a
   * private key can decrypt.
   */
  private PrivateKey privateKey;
  private PublicKey publicKey;

  // erzeugt öffentlichen und privaten Schlüssel
  public void init() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // With a 1024-bit modulus every ciphertext is 128 bytes, which Base64 writes as 43 groups of
    // 4, the 172 characters the header comment gives.
    generator.initialize(1024);
    KeyPair keyPair = generator.generateKeyPair();
    // Only the encoded strings are stored here; the key objects stay unset until initFromStrings()
    // parses them back.
    privKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    pubKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
  }

  public String getPrivKey() {
    return privKey;
  }

  public String getPubKey() {
    return pubKey;
  }

  public void setPrivKey(String privKey) {
    this.privKey = privKey;
  }

  public void setPubKey(String pubKey) {
    this.pubKey = pubKey;
  }

  // Schlüssel aus den gesetzten Strings; ein leerer privater Schlüssel (nur Verschlüsseln) bleibt ungenutzt
  public void initFromStrings() throws Exception {
    KeyFactory factory = KeyFactory.getInstance("RSA");
    if (privKey != null && !privKey.trim().equals("")) {
      privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privKey.trim())));
    }
    // The public key is always parsed, so a blank or malformed public string throws even when only
    // decrypting.
    publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey.trim())));
  }

  // ISO-8859-1 wie beim Lesen der csv-Datei: jedes gelesene Zeichen ist ein Byte und kommt unverändert zurück
  public String encrypt(String text) throws Exception {
    // PKCS#1 v1.5 padding leaves at most 128 - 11 = 117 bytes of plaintext for a 1024-bit key;
    // longer fields make doFinal throw, and the random padding gives a different ciphertext each
    // call.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.ISO_8859_1)));
  }

  public String decrypt(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    // Decoding with the same single-byte charset restores exactly the bytes that were encrypted.
    return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.ISO_8859_1);
  }
}
