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
 * CipherSpi over a block engine RawCipher: ECB, CBC and CTR with PKCS5 padding; GCM and CCM run
 * through the mode object in field aead. Only whole blocks reach the engine before doFinal.
 */
class BlockCipherSpi extends CipherSpi {

  // GCM or CCM, null for the engine's own modes
  AeadMode aead;

  private final RawCipher engine;

  private boolean padded = true;

  private boolean encrypting;

  // input not yet given to the engine: a partial block, or the last block of a padded decryption
  private final byte[] buf;

  private int bufLen;

  /**
   * The engine starts in ECB with PKCS5Padding, the JDK's default for a bare "AES".
   */
  BlockCipherSpi(RawCipher engine)
  {
    this.engine = engine;
    // Holds at most one block.
    this.buf = new byte[engine.blockSize];
    // Mode code 1 is ECB.
    engine.setMode(1, 0);
  }

  /**
   * ECB, CBC and CTR are the engine modes 1, 2 and 6; GCM and CCM (when aead is set) use ECB.
   */
  protected void engineSetMode(String mode)
      throws NoSuchAlgorithmException
  {
    String m = mode.toUpperCase(Locale.US);
    // The engine runs plain ECB for GCM and CCM, because AeadMode builds the counter and the MAC
    // itself.
    if (this.aead != null && (m.equals("GCM") || m.equals("CCM"))) {
      this.aead.ccm = m.equals("CCM");
      m = "ECB";
    }
    // Any other name maps to code 0, and the call fails when the engine's setMode returns false.
    int code = m.equals("ECB") ? 1 : m.equals("CBC") ? 2 : m.equals("CTR") ? 6 : 0;
    if (!this.engine.setMode(code, 0)) {
      throw new NoSuchAlgorithmException("Mode " + mode + " not supported");
    }
  }

  // NoPadding or PKCS5Padding, if the engine takes it in its mode
  protected void engineSetPadding(String padding)
      throws NoSuchPaddingException
  {
    boolean pkcs5 = padding.equalsIgnoreCase("PKCS5Padding");
    if (!(pkcs5 || padding.equalsIgnoreCase("NoPadding")) || !this.engine.setPadding(padding)) {
      throw new NoSuchPaddingException("Padding " + padding + " not supported");
    }
    // padded changes only after the engine has accepted the padding.
    this.padded = pkcs5;
  }

  protected int engineGetBlockSize()
  {
    return this.engine.blockSize;
  }

  /**
   * Room for everything held here and in the engine, plus a padding block when encrypting.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    if (this.aead != null) {
      return this.aead.getOutputSize(inputLen);
    }
    try {
      // One extra block covers the PKCS5 padding, which can be a full block.
      return this.engine.getOutputSize(inputLen, this.bufLen, true, this.encrypting)
          + ((this.padded && this.encrypting) ? this.engine.blockSize : 0);
    } catch (IllegalBlockSizeException e) {
      throw new ProviderException(e);
    }
  }

  protected byte[] engineGetIV()
  {
    if (this.aead != null) {
      return this.aead.getIV();
    }
    // A copy is returned, so callers cannot change the engine's IV.
    return (this.engine.iv == null) ? null : this.engine.iv.clone();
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
      // Without parameters, encryption picks a random IV while decryption fails. That failure
      // surfaces as an InvalidKeyException, the only exception this overload declares.
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                            SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // WRAP_MODE counts as encryption. Every other opmode decrypts.
    this.encrypting = (opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE);
    // Drops any partial block left over from before.
    this.bufLen = 0;
    if (this.aead != null) {
      // AeadMode keys the engine itself.
      this.aead.init(this.engine, this.encrypting, key, params, random);
    } else {
      this.engine.init(opmode, key, params, random);
    }
    // drops input the engine still holds from before
    this.engine.reset();
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                            SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec spec = null;
    // The AEAD modes read a GCMParameterSpec. The other modes read an IvParameterSpec.
    Class<? extends AlgorithmParameterSpec> type = (this.aead != null) ? GCMParameterSpec.class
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
    if (this.aead == null) {
      // Falls back to the CipherSpi default, which throws.
      super.engineUpdateAAD(src, offset, len);
    } else {
      this.aead.updateAAD(src, offset, len);
    }
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    // The buffer is sized for the worst case and then trimmed to what was actually written.
    byte[] out = new byte[engineGetOutputSize(inputLen)];
    return Arrays.copyOf(out, engineUpdate(input, inputOffset, inputLen, out, 0));
  }

  /**
   * Whole blocks go to the engine, which may hold them itself; the rest waits in buf.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
                             int outputOffset)
  {
    if (this.aead != null) {
      this.aead.update(input, inputOffset, inputLen);
      // AEAD output comes only from doFinal.
      return 0;
    }
    byte[] data = join(input, inputOffset, inputLen);
    // For example, with 16-byte blocks, 40 bytes leaves 8 bytes held back.
    int keep = data.length % this.engine.blockSize;
    if (keep == 0 && this.padded && !this.encrypting && data.length > 0) {
      // the last block may hold the padding
      keep = this.engine.blockSize;
    }
    // Whole blocks only. For example, a padded decryption of 32 bytes hands 16 to the engine and
    // holds the last 16.
    int n = data.length - keep;
    System.arraycopy(data, n, this.buf, 0, keep);
    this.bufLen = keep;
    try {
      // the engine gives out nothing while it holds under 256 bytes, else all it holds
      int len = this.engine.getOutputSize(n, 0, false, this.encrypting);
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
    if (this.aead != null) {
      return this.aead.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
    byte[] data = join(input, inputOffset, inputLen);
    int blockSize = this.engine.blockSize;
    // join has already taken the held bytes.
    this.bufLen = 0;
    if (this.padded && this.encrypting) {
      // p is always between 1 and blockSize. For example, 5 bytes gets eleven bytes of 0x0b, and
      // 32 bytes gets a whole block of 0x10.
      int p = blockSize - data.length % blockSize;
      data = Arrays.copyOf(data, data.length + p);
      Arrays.fill(data, data.length - p, data.length, (byte) p);
    } else if (this.engine.mode != 6 && data.length % blockSize != 0) {
      this.engine.reset();
      throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
    }
    // at the end the engine gives out all it holds and the data
    byte[] res = new byte[this.engine.getOutputSize(data.length, 0, true, this.encrypting)];
    run(data, data.length, res, 0, true);
    // Returns the engine to its state right after init, with the same key and IV.
    this.engine.reset();

    int len = res.length;
    if (this.padded && !this.encrypting) {
      // An empty result gives p = 0, which is rejected.
      int p = (len > 0) ? res[len - 1] & 0xff : 0;
      boolean bad = p < 1 || p > blockSize;
      // Each of the last p bytes must equal p.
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
    // copyOf zero-extends the array to the full length, and then the input fills the tail.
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
        this.engine.encryptFinal(data, 0, n, output, outputOffset);
      } else {
        this.engine.encrypt(data, 0, n, output, outputOffset);
      }
    } else if (last) {
      this.engine.decryptFinal(data, 0, n, output, outputOffset);
    } else {
      this.engine.decrypt(data, 0, n, output, outputOffset);
    }
  }
}
