/*
 * Checks the AES ciphers of SecurityProvider: output must match SunJCE byte for byte in ECB, CBC,
 * CTR and GCM, CCM must reproduce published vectors, and bad keys, parameters, modes, lengths,
 * padding and tags must raise the matching exceptions. All random inputs and keys come from RND,
 * which is seeded with 1, so they are drawn in a fixed sequence. A Cipher is reused after doFinal
 * or init throughout, which checks that state resets.
 */
package iaik.security.cipher;

import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.security.provider.SecurityProvider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class NativeAESTest {

  static final Provider P = new SecurityProvider();

  /**
   * The fixed seed makes every data, key and IV reproducible; KEY is drawn from it first, when the
   * class loads.
   */
  static final Random RND = new Random(1);

  static final SecretKeySpec KEY = new SecretKeySpec(bytes(16), "AES");

  static byte[] bytes(int n)
  {
    byte[] b = new byte[n];
    RND.nextBytes(b);
    return b;
  }

  // updates of 1, 15, 17, 255 and 300 bytes in turn, then doFinal with the rest
  static byte[] split(Cipher c, byte[] in) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] sizes = {1, 15, 17, 255, 300};
    int off = 0;
    // With the strict less-than, doFinal always gets at least one byte when in is not empty; for
    // 1001 bytes, updates of 1, 15, 17, 255, 300, 1, 15, 17 and 255 end at offset 876, and doFinal
    // takes the last 125.
    for (int k = 0; off + sizes[k % 5] < in.length; off += sizes[k++ % 5]) {
      out.writeBytes(c.update(in, off, sizes[k % 5]));
    }
    out.writeBytes(c.doFinal(in, off, in.length - off));
    return out.toByteArray();
  }

  @Test
  void cbcThroughProvider() throws Exception
  {
    // Registering the provider globally lets getInstance find it by the name "Security" instead of
    // by object.
    Security.addProvider(new SecurityProvider());
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", "Security");
    c.init(ENCRYPT_MODE, KEY);
    byte[] ct = c.doFinal("hello".getBytes());
    // Encryption without parameters let the cipher pick the IV, so decryption must get it back
    // through getIV.
    c.init(DECRYPT_MODE, KEY, new IvParameterSpec(c.getIV()));
    assertEquals("hello", new String(c.doFinal(ct)));
  }

  @Test
  void gcmThroughProvider() throws Exception
  {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding", P);
    c.init(ENCRYPT_MODE, KEY);
    c.updateAAD("header".getBytes());
    byte[] ct = c.doFinal("hello".getBytes());
    // Five text bytes plus the 16-byte tag that GCM uses when init gets no GCMParameterSpec.
    assertEquals(5 + 16, ct.length);
    c.init(DECRYPT_MODE, KEY, new GCMParameterSpec(128, c.getIV()));
    c.updateAAD("header".getBytes());
    assertEquals("hello", new String(c.doFinal(ct)));
  }

  // same bytes as SunJCE for every key size, in one call or split; decryption, used again
  @ParameterizedTest
  @ValueSource(strings = {"ECB/PKCS5Padding", "ECB/NoPadding", "CBC/PKCS5Padding", "CBC/NoPadding",
      "CTR/NoPadding"})
  void sameAsSunJCE(String mode) throws Exception
  {
    // NoPadding in ECB and CBC needs whole blocks, so 1008 is 63 blocks; 1001 ends in a 9-byte
    // partial block, which tests padding and CTR's short last block.
    byte[] data = bytes(mode.matches("(ECB|CBC)/NoPadding") ? 1008 : 1001);
    IvParameterSpec iv = mode.startsWith("ECB") ? null : new IvParameterSpec(bytes(16));
    for (int keyLen : new int[] {16, 24, 32}) {
      SecretKeySpec key = new SecretKeySpec(bytes(keyLen), "AES");
      Cipher jdk = Cipher.getInstance("AES/" + mode, "SunJCE");
      jdk.init(ENCRYPT_MODE, key, iv);
      byte[] expected = jdk.doFinal(data);
      Cipher c = Cipher.getInstance("AES/" + mode, P);
      c.init(ENCRYPT_MODE, key, iv);
      assertArrayEquals(expected, c.doFinal(data));
      // Passes only if the earlier doFinal reset the cipher to the same key and IV.
      assertArrayEquals(expected, split(c, data));
      c.init(DECRYPT_MODE, key, iv);
      assertArrayEquals(data, split(c, expected));
      assertArrayEquals(data, c.doFinal(expected));
    }
  }

  // 128-bit key with a 12-byte IV, 256-bit key with a 16-byte IV (hashed to the counter)
  @Test
  void gcmSameAsSunJCE() throws Exception
  {
    for (int keyLen : new int[] {16, 32}) {
      for (int aadLen : new int[] {0, 20}) {
        for (int len : new int[] {0, 5, 100}) {
          SecretKeySpec key = new SecretKeySpec(bytes(keyLen), "AES");
          // A 12-byte IV becomes the counter directly; a 16-byte IV is first hashed with GHASH.
          GCMParameterSpec spec = new GCMParameterSpec(128, bytes(keyLen == 16 ? 12 : 16));
          byte[] aad = bytes(aadLen);
          byte[] data = bytes(len);
          Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
          jdk.init(ENCRYPT_MODE, key, spec);
          jdk.updateAAD(aad);
          byte[] expected = jdk.doFinal(data);
          Cipher c = Cipher.getInstance("AES/GCM/NoPadding", P);
          c.init(ENCRYPT_MODE, key, spec);
          c.updateAAD(aad);
          assertArrayEquals(expected, c.doFinal(data));
          c.init(DECRYPT_MODE, key, spec);
          c.updateAAD(aad);
          assertArrayEquals(data, c.doFinal(expected));
        }
      }
    }
  }

  // RFC 3610 packet vector 1 (13-byte nonce, 8-byte tag); SP 800-38C example 1 (7-byte nonce,
  // 4-byte tag)
  @ParameterizedTest
  @ValueSource(strings = {
      "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF 00000003020100A0A1A2A3A4A5 64 0001020304050607"
          + " 08090A0B0C0D0E0F101112131415161718191A1B1C1D1E"
          + " 588C979A61C663D2F066D0C2C0F989806D5F6B61DAC38417E8D12CFDF926E0",
      "404142434445464748494A4B4C4D4E4F 10111213141516 32 0001020304050607 20212223"
          + " 7162015B4DAC255D"})
  void ccmPublishedVectors(String vector) throws Exception
  {
    // The fields are key, nonce, tag length in bits, AAD, plaintext, and ciphertext followed by
    // the tag.
    String[] v = vector.split(" ");
    HexFormat hex = HexFormat.of();
    SecretKeySpec key = new SecretKeySpec(hex.parseHex(v[0]), "AES");
    GCMParameterSpec spec = new GCMParameterSpec(Integer.parseInt(v[2]), hex.parseHex(v[1]));
    Cipher c = Cipher.getInstance("AES/CCM/NoPadding", P);
    c.init(ENCRYPT_MODE, key, spec);
    c.updateAAD(hex.parseHex(v[3]));
    assertArrayEquals(hex.parseHex(v[5]), c.doFinal(hex.parseHex(v[4])));
    c.init(DECRYPT_MODE, key, spec);
    c.updateAAD(hex.parseHex(v[3]));
    assertArrayEquals(hex.parseHex(v[4]), c.doFinal(hex.parseHex(v[5])));
  }

  // a changed tag or ciphertext byte fails the tag check
  @ParameterizedTest
  @ValueSource(strings = {"GCM", "CCM"})
  void wrongTag(String mode) throws Exception
  {
    Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding", P);
    GCMParameterSpec spec = new GCMParameterSpec(128, bytes(12));
    c.init(ENCRYPT_MODE, KEY, spec);
    // 40 bytes encrypt to 56: the text and a 16-byte tag.
    byte[] ct = c.doFinal(bytes(40));
    c.init(DECRYPT_MODE, KEY, spec);
    // Index 0 is a ciphertext byte, and the last index is a tag byte; each flip is undone before
    // the next, so every case changes exactly one bit.
    for (int k : new int[] {0, ct.length - 1}) {
      ct[k] ^= 1;
      // The failed doFinal must also leave the cipher ready for the next attempt on the same init.
      assertThrows(AEADBadTagException.class, () -> c.doFinal(ct));
      ct[k] ^= 1;
    }
  }

  @Test
  void errors() throws Exception
  {
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
    // The format is not RAW, so the key bytes are refused even though they are 16 bytes long.
    SecretKey notRaw = new SecretKey() {
      public String getAlgorithm() { return "AES"; }
      public String getFormat() { return "PKCS#8"; }
      public byte[] getEncoded() { return new byte[16]; }
    };
    assertThrows(InvalidKeyException.class, () -> cbc.init(ENCRYPT_MODE, notRaw));
    // 20 bytes is not one of the AES key lengths 16, 24 or 32.
    assertThrows(InvalidKeyException.class,
        () -> cbc.init(ENCRYPT_MODE, new SecretKeySpec(new byte[20], "AES")));
    // CBC can pick a random IV only when encrypting; decryption without an IV has nothing to use.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> cbc.init(DECRYPT_MODE, KEY, (AlgorithmParameterSpec) null));
    // The CTR engine refuses PKCS5Padding, so getInstance fails on the padding.
    assertThrows(NoSuchPaddingException.class,
        () -> Cipher.getInstance("AES/CTR/PKCS5Padding", P));
    // OFB maps to mode code 0, which setMode rejects.
    assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/OFB/NoPadding", P));

    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", P);
    ecb.init(ENCRYPT_MODE, KEY);
    // NoPadding ECB needs a multiple of 16 bytes, and 17 is one byte over.
    assertThrows(IllegalBlockSizeException.class, () -> ecb.doFinal(new byte[17]));
    // a block that decrypts to a last byte of 0
    byte[] badPad = ecb.doFinal(new byte[16]);
    Cipher ecbPad = Cipher.getInstance("AES/ECB/PKCS5Padding", P);
    ecbPad.init(DECRYPT_MODE, KEY);
    // A last byte of 0 is outside the PKCS5 range of 1 to 16, so unpadding fails.
    assertThrows(BadPaddingException.class, () -> ecbPad.doFinal(badPad));
  }
}
