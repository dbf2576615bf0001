/*
 * Supplies the native routines behind NativeCipherBase and chooses one by mode and key length.
 * setKey accepts 16, 24 or 32 key bytes, records the length and packs the bytes little-endian into
 * expandedKey. encryptBlocks and decryptBlocks then pick a native method by mode (1, 2, or any
 * other) and by key length. They pass the key words and, for modes other than 1, the IV-derived
 * roundKeys. The shared library is loaded when the class is initialised, and wipe clears the key
 * words before the superclass clears the IV state.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

final class RawNativeAES
  extends iaik.security.cipher.NativeCipherBase {

  /**
   * Key length in bytes, set by setKey; any value other than 16 or 24 takes the 256 branch.
   */
  private int keySize;

  /**
   * The key bytes packed four per int, little-endian, giving 4, 6 or 8 ints.
   */
  private int[] expandedKey;

  static {

    // The name gets the value of Util.getJVMDataMode appended; a failed load throws
    // UnsatisfiedLinkError when the class is initialised.
    System.loadLibrary("aes" + iaik.utils.Util.getJVMDataMode());
  }

  public RawNativeAES()
  {
    // Name "Rijndael" with a 16-byte block and a 16-byte default key size.
    super("Rijndael", 16, 16);
  }

  protected void finalize()
    throws Throwable
  {
    // Clears the key words here; super.finalize then calls wipe again through dynamic dispatch and
    // clears the IV state.
    wipe();
    super.finalize();
  }

  protected void setKey(int mode, byte[] key)
    throws InvalidKeyException
  {
    int keyLen = key.length;
    // Rejects the key before any field changes, so a bad key leaves the previous key words in
    // place.
    if (keyLen != 16 && keyLen != 24 && keyLen != 32) {
      throw new InvalidKeyException("Invalid key length!");
    }
    this.keySize = keyLen;
    this.expandedKey = new int[keyLen >>> 2];
    // The key array itself is not kept, and init zeroes it after this returns.
    CryptoUtils.squashBytesToIntsLE(key, 0, this.expandedKey, 0, this.expandedKey.length);
  }

  void decryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    // Mode 1 routines take only the key words; no IV state is passed.
    if (this.mode == 1) {
      if (this.keySize == 16) {
        nativelyDecryptECB128(in, inOff, inLen, out, outOff, this.expandedKey);
      } else if (this.keySize == 24) {
        nativelyDecryptECB192(in, inOff, inLen, out, outOff, this.expandedKey);
      } else {
        nativelyDecryptECB256(in, inOff, inLen, out, outOff, this.expandedKey);
      }

    } else if (this.mode == 2) {
      // Mode 2 routines also receive roundKeys, the IV packed by init and restored by reset.
      if (this.keySize == 16) {
        nativelyDecryptCBC128(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else if (this.keySize == 24) {
        nativelyDecryptCBC192(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else {
        nativelyDecryptCBC256(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      }

    } else {
      // Every mode other than 1 and 2 uses one routine for both directions, the same call that
      // encryptBlocks makes.
      if (this.keySize == 16) {
        nativelyEncryptDecryptCTR128(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else if (this.keySize == 24) {
        nativelyEncryptDecryptCTR192(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else {
        nativelyEncryptDecryptCTR256(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      }
    }

  }

  void encryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {

    // Mirrors decryptBlocks, with the encrypting routines for modes 1 and 2.
    if (this.mode == 1) {
      if (this.keySize == 16) {
        nativelyEncryptECB128(in, inOff, inLen, out, outOff, this.expandedKey);
      } else if (this.keySize == 24) {
        nativelyEncryptECB192(in, inOff, inLen, out, outOff, this.expandedKey);
      } else {
        nativelyEncryptECB256(in, inOff, inLen, out, outOff, this.expandedKey);
      }

    } else if (this.mode == 2) {
      if (this.keySize == 16) {
        nativelyEncryptCBC128(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else if (this.keySize == 24) {
        nativelyEncryptCBC192(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else {
        nativelyEncryptCBC256(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      }

    } else {

      if (this.keySize == 16) {
        nativelyEncryptDecryptCTR128(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else if (this.keySize == 24) {
        nativelyEncryptDecryptCTR192(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      } else {
        nativelyEncryptDecryptCTR256(in, inOff, inLen, out, outOff, this.expandedKey,
          this.roundKeys);
      }
    }

  }

  public void wipe()
  {
    iaik.utils.CryptoUtils.zeroBlock(this.expandedKey);
    this.expandedKey = null;

    // The key length is set to 0 before the superclass clears roundKeys, the IV, the counter and
    // the buffer.
    this.keySize = 0;
    super.wipe();
  }

  /**
   * Native routines that take the input and output arrays with their offsets, the byte count
   * inLen, and w, the packed key words.
   */
  private native void nativelyEncryptECB128(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  private native void nativelyEncryptECB192(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  private native void nativelyEncryptECB256(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  private native void nativelyDecryptECB128(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  private native void nativelyDecryptECB192(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  private native void nativelyDecryptECB256(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w);

  /**
   * The CBC-named routines also take roundKeys, the ints packed from the IV.
   */
  private native void nativelyEncryptCBC128(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  private native void nativelyEncryptCBC192(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  private native void nativelyEncryptCBC256(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  private native void nativelyDecryptCBC128(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  private native void nativelyDecryptCBC192(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  private native void nativelyDecryptCBC256(byte[] in, int inOff, int inLen,
                                            byte[] out, int outOff, int[] w,
                                            int[] roundKeys);

  /**
   * The CTR-named routines take the same arguments and serve both encryption and decryption.
   */
  private native void nativelyEncryptDecryptCTR128(byte[] in, int inOff,
                                                   int inLen,
                                                   byte[] out, int outOff,
                                                   int[] w, int[] roundKeys);

  private native void nativelyEncryptDecryptCTR192(byte[] in, int inOff,
                                                   int inLen,
                                                   byte[] out, int outOff,
                                                   int[] w, int[] roundKeys);

  private native void nativelyEncryptDecryptCTR256(byte[] in, int inOff,
                                                   int inLen,
                                                   byte[] out, int outOff,
                                                   int[] w, int[] roundKeys);

}
