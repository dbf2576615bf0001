package iaik.utils;

/**
 * Byte and int block helpers for the cipher engines.
 */
public final class CryptoUtils {

  /**
   * Packs intLen ints from in, four bytes each, least significant byte first.
   */
  public static void squashBytesToIntsLE(byte[] in, int inOff, int[] out, int outOff, int intLen)
  {
    for (int n = 0; n < intLen; n++, inOff += 4) {
      // The top byte needs no mask, because shifting it by 24 leaves its sign bits outside the
      // int. For example, bytes 01 02 03 04 give 0x04030201.
      out[outOff + n] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8)
          | ((in[inOff + 2] & 0xff) << 16) | (in[inOff + 3] << 24);
    }
  }

  // fills the block with zeros; null is ignored
  public static void zeroBlock(byte[] block)
  {
    if (block != null) {
      java.util.Arrays.fill(block, (byte) 0);
    }
  }

  // fills the block with zeros; null is ignored
  public static void zeroBlock(int[] block)
  {
    if (block != null) {
      java.util.Arrays.fill(block, 0);
    }
  }
}
