package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * CipherSpi over a block engine t: ECB, CBC and CTR with PKCS5 padding; GCM and CCM run through
 * the mode object in field a. Only whole blocks reach the engine before doFinal.
 */
class a extends CipherSpi {

  // GCM or CCM, null for the engine's own modes
  G a;

  private final t engine;

  private boolean padded = true;

  private boolean encrypting;

  // input not yet given to the engine: a partial block, or the last block of a padded decryption
  private final byte[] buf;

  private int bufLen;

  /**
   * The engine starts in ECB with PKCS5Padding, the JDK's default for a bare "AES".
   */
  a(t engine)
  {
    this.engine = engine;
    this.buf = new byte[engine.h];
    engine.a(1, 0);
  }

  /**
   * ECB, CBC and CTR are the engine modes 1, 2 and 6; GCM and CCM (when a is set) use ECB.
   */
  protected void engineSetMode(String mode)
      throws NoSuchAlgorithmException
  {
    String m = mode.toUpperCase(Locale.US);
    if (this.a != null && (m.equals("GCM") || m.equals("CCM"))) {
      this.a.ccm = m.equals("CCM");
      m = "ECB";
    }
    int code = m.equals("ECB") ? 1 : m.equals("CBC") ? 2 : m.equals("CTR") ? 6 : 0;
    if (!this.engine.a(code, 0)) {
      throw new NoSuchAlgorithmException("Mode " + mode + " not supported");
    }
  }

  // NoPadding or PKCS5Padding, if the engine takes it in its mode
  protected void engineSetPadding(String padding)
      throws NoSuchPaddingException
  {
    boolean pkcs5 = padding.equalsIgnoreCase("PKCS5Padding");
    if (!(pkcs5 || padding.equalsIgnoreCase("NoPadding")) || !this.engine.a(padding)) {
      throw new NoSuchPaddingException("Padding " + padding + " not supported");
    }
    this.padded = pkcs5;
  }

  protected int engineGetBlockSize()
  {
    return this.engine.h;
  }

  /**
   * Room for everything held here and in the engine, plus a padding block when encrypting.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    if (this.a != null) {
      return this.a.getOutputSize(inputLen);
    }
    try {
      return this.engine.a(inputLen, this.bufLen, true, this.encrypting)
          + ((this.padded && this.encrypting) ? this.engine.h : 0);
    } catch (IllegalBlockSizeException e) {
      throw new ProviderException(e);
    }
  }

  protected byte[] engineGetIV()
  {
    if (this.a != null) {
      return this.a.getIV();
    }
    return (this.engine.e == null) ? null : this.engine.e.clone();
  }

  // not provided; getIV gives the IV
  protected AlgorithmParameters engineGetParameters()
  {
    return null;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException
  {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                            SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.encrypting = (opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE);
    this.bufLen = 0;
    if (this.a != null) {
      this.a.init(this.engine, this.encrypting, key, params, random);
    } else {
      this.engine.a(opmode, key, params, random);
    }
    // drops input the engine still holds from before
    this.engine.a();
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                            SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec spec = null;
    Class<? extends AlgorithmParameterSpec> type = (this.a != null) ? GCMParameterSpec.class
        : IvParameterSpec.class;
    if (params != null) {
      try {
        spec = params.getParameterSpec(type);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  protected void engineUpdateAAD(byte[] src, int offset, int len)
  {
    if (this.a == null) {
      super.engineUpdateAAD(src, offset, len);
    } else {
      this.a.updateAAD(src, offset, len);
    }
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    byte[] out = new byte[engineGetOutputSize(inputLen)];
    return Arrays.copyOf(out, engineUpdate(input, inputOffset, inputLen, out, 0));
  }

  /**
   * Whole blocks go to the engine, which may hold them itself; the rest waits in buf.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
                             int outputOffset)
  {
    if (this.a != null) {
      this.a.update(input, inputOffset, inputLen);
      return 0;
    }
    byte[] data = join(input, inputOffset, inputLen);
    int keep = data.length % this.engine.h;
    if (keep == 0 && this.padded && !this.encrypting && data.length > 0) {
      // the last block may hold the padding
      keep = this.engine.h;
    }
    int n = data.length - keep;
    System.arraycopy(data, n, this.buf, 0, keep);
    this.bufLen = keep;
    try {
      // the engine gives out nothing while it holds under 256 bytes, else all it holds
      int len = this.engine.a(n, 0, false, this.encrypting);
      run(data, n, output, outputOffset, false);
      return len;
    } catch (IllegalBlockSizeException e) {
      throw new ProviderException(e);
    }
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] out = new byte[engineGetOutputSize(inputLen)];
    return Arrays.copyOf(out, engineDoFinal(input, inputOffset, inputLen, out, 0));
  }

  /**
   * Pads or unpads (PKCS5) in ECB and CBC, then resets the engine for the same key and IV.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
                              int outputOffset)
      throws IllegalBlockSizeException, BadPaddingException
  {
    if (this.a != null) {
      return this.a.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
    byte[] data = join(input, inputOffset, inputLen);
    int h = this.engine.h;
    this.bufLen = 0;
    if (this.padded && this.encrypting) {
      int p = h - data.length % h;
      data = Arrays.copyOf(data, data.length + p);
      Arrays.fill(data, data.length - p, data.length, (byte) p);
    } else if (this.engine.d != 6 && data.length % h != 0) {
      this.engine.a();
      throw new IllegalBlockSizeException("Input length not a multiple of " + h + " bytes");
    }
    // at the end the engine gives out all it holds and the data
    byte[] res = new byte[this.engine.a(data.length, 0, true, this.encrypting)];
    run(data, data.length, res, 0, true);
    this.engine.a();

    int len = res.length;
    if (this.padded && !this.encrypting) {
      int p = (len > 0) ? res[len - 1] & 0xff : 0;
      boolean bad = p < 1 || p > h;
      for (int n = 1; !bad && n <= p; n++) {
        bad = res[len - n] != p;
      }
      if (bad) {
        throw new BadPaddingException("Bad PKCS5 padding");
      }
      len -= p;
    }
    System.arraycopy(res, 0, output, outputOffset, len);
    return len;
  }

  // the held bytes followed by the new input
  private byte[] join(byte[] input, int inputOffset, int inputLen)
  {
    byte[] data = Arrays.copyOf(this.buf, this.bufLen + inputLen);
    if (inputLen > 0) {
      System.arraycopy(input, inputOffset, data, this.bufLen, inputLen);
    }
    return data;
  }

  // the engine's update or final call in the current direction
  private void run(byte[] data, int n, byte[] output, int outputOffset, boolean last)
      throws IllegalBlockSizeException
  {
    if (this.encrypting) {
      if (last) {
        this.engine.c(data, 0, n, output, outputOffset);
      } else {
        this.engine.b(data, 0, n, output, outputOffset);
      }
    } else if (last) {
      this.engine.d(data, 0, n, output, outputOffset);
    } else {
      this.engine.a(data, 0, n, output, outputOffset);
    }
  }
}
