package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Subclasses supply setKey and the native block routines; this class handles IV setup, CTR padding
 * and input buffering.
 */
abstract class NativeCipherBase
    extends iaik.security.cipher.t
{

  int[] roundKeys;

  private byte[] counter;

  byte[] buffer;

  int buffered = 0;

  NativeCipherBase(String name, int defBlockSize, int keySize)
  {
    super(name, defBlockSize, keySize, true);

    this.k = true;
  }

  /**
   * Modes 1, 2 and 6 are handled here and turn buffering on; any other mode resets d to 0,
   * clears i and returns false.
   */
  boolean a(int mode, int roundCount)
  {
    switch (mode) {
      case 1:
      case 2:
      case 6:
        this.d = mode;
        this.j = false;
        this.i = true;
        return true;
      default:
        this.d = 0;
        this.j = true;
        this.i = false;
        return false;
    }
  }

  boolean a(String paddingScheme)
      throws NoSuchPaddingException
  {
    if (!paddingScheme.equalsIgnoreCase("NoPadding")) {
      // CTR (mode 6) is a stream mode and rejects every padding except NoPadding.
      if (d == 6) {
        throw new NoSuchPaddingException("Mode CTR must be used_ with Padding 'NoPadding'.");
      }
    }
    return true;
  }

  protected abstract void setKey(int mode, byte[] key)
    throws InvalidKeyException;

  /**
   * While buffering, output is reported as 0 until at least 256 bytes are held, because smaller
   * non-final input stays in the buffer.
   */
  int a(int inputLen, int buffered, boolean padded, boolean encrypting)
      throws IllegalBlockSizeException
  {
    if (!this.i) {
      return super.a(inputLen, buffered, padded, encrypting);
    }

    int len = this.buffered + buffered + inputLen;
    if (padded) {
      return len;
    }
    return (len<256) ? 0 : len;
  }

  void a(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Only keys whose encoding format is "RAW" are accepted.
    if (!key.getFormat().equals("RAW")) {
      throw new InvalidKeyException("Key must be RAW!");
    }

    // set the IV if necessary
    if (this.d != 1) {
      // Every mode but ECB needs an IV, block-sized (h bytes); its words seed roundKeys, so 16
      // bytes give 4 ints.
      this.e = a(opmode, param, random, this.h);
      if (this.d == 6) {
        this.counter = new byte[4];
      }
      this.roundKeys = new int[h >>> 2];
      // now intialize the round keys with values from IV
      iaik.utils.CryptoUtils.squashBytesToIntsLE(this.e, 0,
          this.roundKeys, 0, this.roundKeys.length);
    } else {
      this.e = null;
    }

    if (this.i) {
      this.buffer = new byte[256];
    }

    // The encoded key copy is zeroed once setKey has packed it into ints.
    byte[] theKey = key.getEncoded();
    setKey(opmode, theKey);
    iaik.utils.CryptoUtils.zeroBlock(theKey);
  }

  void a()
  {
    // Reloading roundKeys from the IV restarts the chaining or counter state for the next
    // operation.
    if ((this.d != 1) && (this.e != null)) {
      iaik.utils.CryptoUtils.squashBytesToIntsLE(this.e, 0,
          this.roundKeys, 0, this.roundKeys.length);
    }
    if (this.i || (this.buffer != null)) {
      iaik.utils.CryptoUtils.zeroBlock(this.buffer);
      this.buffered = 0;
    }
  }

  abstract void encryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff);

  abstract void decryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff);

  void a(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, false, false);
  }

  void b(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, true, false);
  }

  void c(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, true, true);
  }

  void d(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, false, true);
  }

  /**
   * Non-final input is held while the total stays under 256 bytes; otherwise the held bytes are
   * written first, and new output follows at outOff + flushed.
   */
  private void processBuffered(byte[] in, int inOff, int inLen, byte[] out, int outOff,
                               boolean encrypt, boolean last)
  {
    if (!this.i) {
      // buffering is not used
      processBlocks(in, inOff, inLen, out, outOff, encrypt);
    }
    else if (!last && this.buffered + inLen < 256) {
      // buffer additional data
      System.arraycopy(in, inOff, this.buffer, this.buffered, inLen);
      this.buffered += inLen;
    } else {
      // composite, flush the buffer
      int flushed = this.buffered;
      if (flushed > 0) {
        processBlocks(this.buffer, 0, flushed, out, outOff, encrypt);
        this.buffered = 0;
      }
      processBlocks(in, inOff, inLen, out, outOff + flushed, encrypt);
    }
  }

  private void processBlocks(byte[] input, int inOff, int inLen, byte[] output,
                               int outOff, boolean encrypt)
  {
    if (this.d == 6) {
      byte[] blockIn;
      byte[] blockOut;
      int blockOutOff;
      // necessary in counter mode
      boolean needPadding = (inLen % this.h != 0);
      if (needPadding) {
        blockIn = new byte[((inLen/this.h+1)*this.h)];
        blockOut = new byte[blockIn.length];
        blockOutOff = 0;
        System.arraycopy(input, inOff, blockIn, 0, inLen);
        inOff = 0;
      } else {
        blockIn = input;
        blockOut = output;
        blockOutOff = outOff;
      }

      if (encrypt) {
        encryptBlocks(blockIn, inOff, inLen, blockOut, blockOutOff);
      } else {
        decryptBlocks(blockIn, inOff, inLen, blockOut, blockOutOff);
      }
      if (needPadding) {
        System.arraycopy(blockOut, blockOutOff, output, outOff, inLen);
      }
    } else {
      if (encrypt) {
        encryptBlocks(input, inOff, inLen, output, outOff);
      } else {
        decryptBlocks(input, inOff, inLen, output, outOff);
      }
    }
  }

  // wipe the IV, counter and buffered data
  public void c()
  {
    iaik.utils.CryptoUtils.zeroBlock(this.roundKeys);
    iaik.utils.CryptoUtils.zeroBlock(this.e);
    iaik.utils.CryptoUtils.zeroBlock(this.counter);
    iaik.utils.CryptoUtils.zeroBlock(this.buffer);

    this.roundKeys = null;
    this.counter = null;
    this.e = null;
    this.buffered = 0;
  }

  protected void finalize()
    throws Throwable
  {
    c();
    super.finalize();
  }

}
