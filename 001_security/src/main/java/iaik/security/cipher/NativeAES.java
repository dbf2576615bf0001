package iaik.security.cipher;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The mode name "GCM" in any letter case, or exactly "CCM", gets a new AeadMode installed in
 * field aead before the superclass handles the mode.
 */
public final class NativeAES extends iaik.security.cipher.BlockCipherSpi {

  public NativeAES()
  {
    super(new iaik.security.cipher.RawNativeAES());
  }

  public void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode.toUpperCase(Locale.US).equals("GCM") || mode.equals("CCM")) {
      this.aead = new iaik.security.cipher.AeadMode();
    }
    super.engineSetMode(mode);
  }

}
