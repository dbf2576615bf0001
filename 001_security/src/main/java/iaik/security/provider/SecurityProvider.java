package iaik.security.provider;

import java.security.Provider;

/**
 * The JCA provider "Security": Cipher.AES (ECB, CBC, CTR, GCM, CCM) on the native library,
 * registered only when the CPU has AES instructions.
 */
public final class SecurityProvider extends Provider {

  public SecurityProvider()
  {
    super("Security", "1.0", "AES on the CPU's AES instructions through a native library");
    try {
      // If this constructor throws, put is skipped and the provider offers no algorithms.
      new NativeAESAddon();
      put("Cipher.AES", "iaik.security.cipher.NativeAES");
    } catch (RuntimeException e) {
      // no AES instructions: the provider stays empty
    }
  }
}
