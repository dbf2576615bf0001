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
 * Raw block engine under BlockCipherSpi: it takes whole blocks, except in the final call of a
 * stream mode.
 */
abstract class RawCipher {

  // mode: 1 ECB, 2 CBC, 6 CTR, 0 none
  int mode;

  // the IV, null in ECB
  byte[] iv;

  // block size in bytes
  int blockSize;

  // true when the engine buffers input itself
  boolean buffering;

  // flags kept for subclasses; the framework reads neither
  // set when the last mode was refused
  boolean modeRefused;

  // set by the native engines
  boolean nativeEngine;

  /**
   * Only the block size is kept; the name, default key size and flag are not used here.
   */
  RawCipher(String algorithm, int blockSize, int keySize, boolean flag)
  {
    // Only blockSize is stored.
    this.blockSize = blockSize;
  }

  // takes the mode or returns false
  abstract boolean setMode(int mode, int rounds);

  abstract boolean setPadding(String padding)
      throws NoSuchPaddingException;

  /**
   * Output size for an engine that does not buffer: everything given comes out.
   */
  int getOutputSize(int inputLen, int buffered, boolean padded, boolean encrypting)
      throws IllegalBlockSizeException
  {
    // buffered counts the bytes held in BlockCipherSpi. Engines that buffer input themselves
    // override this method.
    return inputLen + buffered;
  }

  abstract void init(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  /**
   * The IV from an IvParameterSpec of ivLength bytes, or a random one when encrypting without
   * parameters.
   */
  byte[] createIV(int opmode, AlgorithmParameterSpec param, SecureRandom random, int ivLength)
      throws InvalidAlgorithmParameterException
  {
    if (param instanceof IvParameterSpec) {
      byte[] iv = ((IvParameterSpec) param).getIV();
      // An IV of the wrong length falls through to the exception.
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
  abstract void reset();

  // decrypt update
  abstract void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // encrypt update
  abstract void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // encrypt final
  abstract void encryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;

  // decrypt final
  abstract void decryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException;
}
