package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Raw block engine under the CipherSpi a: it takes whole blocks, except in the final call of a
 * stream mode.
 */
abstract class t {

  // mode: 1 ECB, 2 CBC, 6 CTR, 0 none
  int d;

  // the IV, null in ECB
  byte[] e;

  // block size in bytes
  int h;

  // true when the engine buffers input itself
  boolean i;

  // flags kept for subclasses; the framework reads neither
  boolean j;

  boolean k;

  /**
   * Only the block size is kept; the name, default key size and flag are not used here.
   */
  t(String algorithm, int blockSize, int keySize, boolean flag)
  {
    this.h = blockSize;
  }

  // takes the mode or returns false
  abstract boolean a(int mode, int rounds);

  abstract boolean a(String padding)
      throws NoSuchPaddingException;

  /**
   * Output size for an engine that does not buffer: everything given comes out.
   */
  int a(int inputLen, int buffered, boolean padded, boolean encrypting)
      throws IllegalBlockSizeException
  {
    return inputLen + buffered;
  }

  abstract void a(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  /**
   * The IV from an IvParameterSpec of ivLength bytes, or a random one when encrypting without
   * parameters.
   */
  byte[] a(int opmode, AlgorithmParameterSpec param, SecureRandom random, int ivLength)
      throws InvalidAlgorithmParameterException
  {
    if (param instanceof IvParameterSpec) {
      byte[] iv = ((IvParameterSpec) param).getIV();
      if (iv.length == ivLength) {
        return iv;
      }
    } else if (param == null && (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE)) {
      byte[] iv = new byte[ivLength];
      random.nextBytes(iv);
      return iv;
    }
    throw new InvalidAlgorithmParameterException("IV of " + ivLength + " bytes required");
  }

  // back to the state after init
  abstract void a();

  // decrypt update
  abstract void a(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // encrypt update
  abstract void b(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // encrypt final
  abstract void c(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // decrypt final
  abstract void d(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;
}
