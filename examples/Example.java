/*
 * Encrypts and decrypts one short text with AES in CBC and GCM modes under a single random 128-bit
 * key, then builds the K-163 Koblitz curve over its binary field and prints two point
 * multiplications and a root of a field quadratic. The provider is added first because both Cipher
 * lookups ask for it by name.
 */
import iaik.security.ec.math.curve.CurveAlgorithmProvider;
import iaik.security.ec.math.curve.ECPoint;
import iaik.security.ec.math.curve.EllipticCurve;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.provider.SecurityProvider;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each start of the library once: AES through the provider, and K-163 with its field.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Security.addProvider(new SecurityProvider());
    byte[] keyBytes = new byte[16];
    new SecureRandom().nextBytes(keyBytes);
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    byte[] text = "Attack at dawn".getBytes("UTF-8");

    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", "Security");
    cbc.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cbc.doFinal(text);
    // The IV argument is read before init runs, so decryption reuses the random IV chosen at
    // encryption; without it the text would not decrypt correctly.
    cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cbc.getIV()));
    // The 14-byte text is padded up to one 16-byte AES block, so the printed length is 16.
    System.out.println("AES/CBC: " + encrypted.length + " bytes, back: "
        + new String(cbc.doFinal(encrypted), "UTF-8"));

    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", "Security");
    gcm.init(Cipher.ENCRYPT_MODE, key);
    gcm.updateAAD("header".getBytes("UTF-8"));
    // GCM adds no padding but appends the authentication tag, so the 14-byte text gives 30 bytes
    // with a 16-byte tag.
    encrypted = gcm.doFinal(text);
    gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, gcm.getIV()));
    // The same associated data must be fed again before doFinal, or the tag check fails.
    gcm.updateAAD("header".getBytes("UTF-8"));
    System.out.println("AES/GCM: " + encrypted.length + " bytes, back: "
        + new String(gcm.doFinal(encrypted), "UTF-8"));

    // K-163: x^163 + x^7 + x^6 + x^3 + 1, a = 1, b = 1, cofactor 2
    BinaryField field = new BinaryField(BigInteger.ONE.shiftLeft(163).setBit(7).setBit(6)
        .setBit(3).setBit(0));
    EllipticCurve curve = CurveAlgorithmProvider.getInstance().getKoblitzCurve(
        EllipticCurve.CoordinateSystem.LOPEZ_DAHAB, field, BigInteger.ONE, BigInteger.ONE,
        new BigInteger("04000000000000000000020108A2E0CC0D99F8A5EF", 16), BigInteger.TWO,
        field.newElement(new BigInteger("02FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE8", 16)),
        field.newElement(new BigInteger("0289070FB05D38FF58321F2E800536D538CCDAA3D9", 16)));
    BigInteger k = new BigInteger("123456789");
    System.out.println("k*G = " + curve.multiplyPrecomputedPoint(k));
    // Q is 2G, so the next line should print the same point as 13G.
    ECPoint q = curve.getGenerator().doublePoint();
    System.out.println("3*G + 5*Q, Q = 2G: "
        + curve.multiplySimultaneously(curve.getGenerator(), BigInteger.valueOf(3), q,
            BigInteger.valueOf(5)));

    BinaryFieldElement c = field.newElement(new BigInteger("1234567890abcdee", 16));
    // In characteristic 2, if z solves z^2 + z = c, then z + 1 is the other root.
    BinaryFieldElement z = field.solveQuadraticEquation(c);
    System.out.println("z^2 + z = " + c + ": z = " + z);
  }
}
