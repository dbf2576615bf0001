package iaik.security.cipher;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Mode names containing "GCM" in any letter case, or exactly "CCM", get a new G installed in field
 * a before the superclass handles the mode.
 */
public final class NativeAES extends iaik.security.cipher.a {

  public NativeAES()
  {
    super(new iaik.security.cipher.RawNativeAES());
  }

  public void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode.toUpperCase(Locale.US).equals("GCM") || mode.equals("CCM")) {
      this.a = new iaik.security.cipher.G();
    }
    super.engineSetMode(mode);
  }

}
