package iaik.utils;

/**
 * General helpers.
 */
public final class Util {

  /**
   * The JVM's data model, 64 or 32: sun.arch.data.model, else whether os.arch names a 64-bit
   * architecture.
   */
  public static int getJVMDataMode()
  {
    String model = System.getProperty("sun.arch.data.model", "");
    if (model.equals("32") || model.equals("64")) {
      // The property is trusted only when it is 32 or 64.
      return Integer.parseInt(model);
    }
    // For example, "amd64" and "aarch64" contain 64. Any other name counts as 32.
    return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
  }
}
