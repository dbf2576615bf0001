/*
 * Loads the native library; construction throws RuntimeException unless hasAESInstruction reports
 * true, and toString returns a fixed string.
 */
package iaik.security.provider;

final class NativeAESAddon {

  static {
    System.loadLibrary("aes"+iaik.utils.Util.getJVMDataMode());
  }

  public String toString()
  {
    return "5.2";
  }

  native static boolean hasAESInstruction();

  NativeAESAddon()
  {
    if (!hasAESInstruction()) {
      throw new RuntimeException();
    }
  }
}
