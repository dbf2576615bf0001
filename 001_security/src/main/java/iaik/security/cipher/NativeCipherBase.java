/*
 * Buffers block cipher data and passes it to a subclass's native routines for modes 1, 2 and 6.
 * init reads the mode that setMode stored to decide whether an IV is created and the 256-byte
 * buffer allocated, and it packs the IV into roundKeys, which reset reloads. encrypt and decrypt
 * hold input in buffer until 256 bytes would be reached, and the final calls flush it. Every path
 * runs through processBuffered and processBlocks into encryptBlocks or decryptBlocks. wipe zeroes
 * the IV-derived state and the held data, and finalize calls it.
 */
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

abstract class NativeCipherBase
    extends iaik.security.cipher.RawCipher
{

  /**
   * Little-endian ints packed from the IV, one per four IV bytes, handed to the native mode
   * routines; reset reloads them from iv.
   */
  int[] roundKeys;

  private byte[] counter;

  /**
   * Holds input not yet processed; init allocates it with 256 bytes when buffering is on.
   */
  byte[] buffer;

  /**
   * Number of valid bytes at the front of buffer.
   */
  int buffered = 0;

  NativeCipherBase(String name, int defBlockSize, int keySize)
  {
    super(name, defBlockSize, keySize, true);

    // Sets the inherited nativeEngine flag for this engine.
    this.nativeEngine = true;
  }

  /**
   * Modes 1, 2 and 6 are handled here and turn buffering on; any other mode resets mode to 0,
   * clears buffering and returns false.
   */
  boolean setMode(int mode, int roundCount)
  {
    switch (mode) {
      case 1:
      case 2:
      case 6:
        this.mode = mode;
        this.modeRefused = false;
        this.buffering = true;
        return true;
      default:
        this.mode = 0;
        this.modeRefused = true;
        this.buffering = false;
        return false;
    }
  }

  boolean setPadding(String paddingScheme)
      throws NoSuchPaddingException
  {
    if (!paddingScheme.equalsIgnoreCase("NoPadding")) {
      if (mode == 6) {
        throw new NoSuchPaddingException("Mode CTR must be used_ with Padding 'NoPadding'.");
      }
    }
    return true;
  }

  protected abstract void setKey(int mode, byte[] key)
    throws InvalidKeyException;

  int getOutputSize(int inputLen, int buffered, boolean padded, boolean encrypting)
      throws IllegalBlockSizeException
  {
    if (!this.buffering) {
      return super.getOutputSize(inputLen, buffered, padded, encrypting);
    }

    // Adds this object's own held bytes, the caller-supplied count and the new input. With 100
    // held and 50 new unpadded bytes, 150 is under 256, so the result is 0 because processBuffered
    // would only buffer them; at 256 or more the whole length is reported.
    int len = this.buffered + buffered + inputLen;
    if (padded) {
      return len;
    }
    return (len<256) ? 0 : len;
  }

  void init(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Only RAW-encoded keys are accepted, since setKey receives the bytes from getEncoded
    // directly.
    if (!key.getFormat().equals("RAW")) {
      throw new InvalidKeyException("Key must be RAW!");
    }

    // set the IV if necessary
    if (this.mode != 1) {
      // Every mode but ECB needs an IV, block-sized (blockSize bytes); its words seed roundKeys, so 16
      // bytes give 4 ints.
      this.iv = createIV(opmode, param, random, this.blockSize);
      if (this.mode == 6) {
        this.counter = new byte[4];
      }
      // Allocated fresh on each init, which restores it after wipe has set it to null.
      this.roundKeys = new int[blockSize >>> 2];
      // now intialize the round keys with values from IV
      iaik.utils.CryptoUtils.squashBytesToIntsLE(this.iv, 0,
          this.roundKeys, 0, this.roundKeys.length);
    } else {
      // Mode 1 has no IV; a null iv also makes reset skip reloading roundKeys.
      this.iv = null;
    }

    if (this.buffering) {
      // A fresh 256-byte buffer; 256 is the threshold at which processBuffered stops holding data
      // and processes it.
      this.buffer = new byte[256];
    }

    byte[] theKey = key.getEncoded();
    setKey(opmode, theKey);
    // The encoded key bytes are zeroed once setKey has packed them.
    iaik.utils.CryptoUtils.zeroBlock(theKey);
  }

  void reset()
  {
    // Restores the IV state in roundKeys so the next operation starts again from the IV.
    if ((this.mode != 1) && (this.iv != null)) {
      iaik.utils.CryptoUtils.squashBytesToIntsLE(this.iv, 0,
          this.roundKeys, 0, this.roundKeys.length);
    }
    // Drops held input so it is not processed together with the next operation.
    if (this.buffering || (this.buffer != null)) {
      iaik.utils.CryptoUtils.zeroBlock(this.buffer);
      this.buffered = 0;
    }
  }

  abstract void encryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff);

  abstract void decryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff);

  /**
   * Non-final calls may only buffer the input and write nothing to out.
   */
  void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, false, false);
  }

  void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, true, false);
  }

  /**
   * Final calls flush the buffer and then process the new input, whatever its size.
   */
  void encryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, true, true);
  }

  void decryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
      throws IllegalBlockSizeException
  {
    processBuffered(in, inOff, inLen, out, outOff, false, true);
  }

  private void processBuffered(byte[] in, int inOff, int inLen, byte[] out, int outOff,
                               boolean encrypt, boolean last)
  {
    if (!this.buffering) {
      // buffering is not used
      processBlocks(in, inOff, inLen, out, outOff, encrypt);
    }
    else if (!last && this.buffered + inLen < 256) {
      // buffer additional data
      System.arraycopy(in, inOff, this.buffer, this.buffered, inLen);
      // With 100 bytes held and 50 new ones on a non-final call, 150 is under 256, so the bytes
      // are appended and nothing is written.
      this.buffered += inLen;
    } else {
      // composite, flush the buffer
      int flushed = this.buffered;
      // Held bytes are written first at outOff and the new input follows at outOff + flushed. With
      // 200 held and 100 new, 200 bytes are written and then 100 bytes from outOff + 200, so out
      // must have room for both.
      if (flushed > 0) {
        processBlocks(this.buffer, 0, flushed, out, outOff, encrypt);
        // Cleared before the new input is processed so the held bytes are not used twice.
        this.buffered = 0;
      }
      processBlocks(in, inOff, inLen, out, outOff + flushed, encrypt);
    }
  }

  private void processBlocks(byte[] input, int inOff, int inLen, byte[] output,
                               int outOff, boolean encrypt)
  {
    if (this.mode == 6) {
      byte[] blockIn;
      byte[] blockOut;
      int blockOutOff;
      // necessary in counter mode
      boolean needPadding = (inLen % this.blockSize != 0);
      // An input length that is not a whole number of blocks is copied into temporary arrays
      // rounded up to the next block. For example, 20 bytes with 16-byte blocks gives 32, and the
      // extra 12 bytes stay zero.
      if (needPadding) {
        blockIn = new byte[((inLen/this.blockSize+1)*this.blockSize)];
        blockOut = new byte[blockIn.length];
        blockOutOff = 0;
        System.arraycopy(input, inOff, blockIn, 0, inLen);
        // The copy starts at index 0 of blockIn, so the offset passed on must be 0 as well.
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
        // Only the first inLen result bytes are copied back, so the extra bytes of the temporary
        // block never reach output.
        System.arraycopy(blockOut, blockOutOff, output, outOff, inLen);
      }
    } else {
      // Modes other than 6 pass the caller's arrays straight through.
      if (encrypt) {
        encryptBlocks(input, inOff, inLen, output, outOff);
      } else {
        decryptBlocks(input, inOff, inLen, output, outOff);
      }
    }
  }

  // wipe the IV, counter and buffered data
  public void wipe()
  {
    // Contents are zeroed before the references are dropped. buffer is zeroed but kept; init
    // allocates new roundKeys and, when buffering, a new buffer.
    iaik.utils.CryptoUtils.zeroBlock(this.roundKeys);
    iaik.utils.CryptoUtils.zeroBlock(this.iv);
    iaik.utils.CryptoUtils.zeroBlock(this.counter);
    iaik.utils.CryptoUtils.zeroBlock(this.buffer);

    this.roundKeys = null;
    this.counter = null;
    this.iv = null;
    this.buffered = 0;
  }

  protected void finalize()
    throws Throwable
  {
    // Zeroes the IV-derived state and held data when the object is collected.
    wipe();
    super.finalize();
  }

}
