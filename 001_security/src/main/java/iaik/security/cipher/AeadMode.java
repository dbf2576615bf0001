package iaik.security.cipher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * GCM (NIST SP 800-38D) and CCM (SP 800-38C, RFC 3610) over the engine's ECB block encryption.
 * AAD and data are held until doFinal, which gives text followed by the tag.
 */
public final class AeadMode {

  // CCM when set, else GCM; BlockCipherSpi sets it from the mode name
  boolean ccm;

  private RawCipher engine;

  private boolean encrypting;

  // IV (GCM) or nonce (CCM)
  private byte[] iv;

  // tag length in bytes
  private int tagLen;

  // the GCM hash key E(0) as two big-endian longs
  private long h0;

  private long h1;

  private final ByteArrayOutputStream aad = new ByteArrayOutputStream();

  private final ByteArrayOutputStream data = new ByteArrayOutputStream();

  /**
   * Takes IV and tag length from a GCMParameterSpec; encrypting without one, a random 12-byte IV
   * and a 16-byte tag.
   */
  void init(RawCipher engine, boolean encrypting, Key key, AlgorithmParameterSpec param,
            SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (param instanceof GCMParameterSpec) {
      this.iv = ((GCMParameterSpec) param).getIV();
      // GCMParameterSpec gives the tag length in bits, so 128 becomes a 16-byte tag and 32 a
      // 4-byte tag.
      this.tagLen = ((GCMParameterSpec) param).getTLen() / 8;
    } else if (param == null && encrypting) {
      this.iv = new byte[12];
      random.nextBytes(this.iv);
      this.tagLen = 16;
    } else {
      throw new InvalidAlgorithmParameterException("GCMParameterSpec required");
    }
    this.engine = engine;
    this.encrypting = encrypting;
    // The engine is always keyed for encryption, even when decrypting. The counter keystream, the
    // hash key E(0) and the CBC-MAC all use only the forward block function.
    engine.init(Cipher.ENCRYPT_MODE, key, null, random);
    this.aad.reset();
    this.data.reset();
  }

  byte[] getIV()
  {
    return (this.iv == null) ? null : this.iv.clone();
  }

  int getOutputSize(int inputLen)
  {
    int n = this.data.size() + inputLen;
    // When decrypting, the last tagLen bytes of the input are the tag and produce no output. Input
    // shorter than the tag gives 0.
    return this.encrypting ? n + this.tagLen : Math.max(n - this.tagLen, 0);
  }

  void updateAAD(byte[] src, int offset, int len)
  {
    this.aad.write(src, offset, len);
  }

  void update(byte[] input, int inputOffset, int inputLen)
  {
    if (inputLen > 0) {
      this.data.write(input, inputOffset, inputLen);
    }
  }

  /**
   * Counter block 0 masks the tag and blocks from 1 on encrypt the data; a decryption gives
   * nothing unless the tag matches. AAD and data are cleared for the next operation.
   */
  int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws IllegalBlockSizeException, AEADBadTagException
  {
    update(input, inputOffset, inputLen);
    byte[] d = this.data.toByteArray();
    byte[] a = this.aad.toByteArray();
    // Both buffers are cleared before any check can throw, so a failed call leaves no AAD or data
    // behind for the next operation.
    this.data.reset();
    this.aad.reset();
    // n is the length of the text. When decrypting, the input is the text followed by the tag.
    int n = this.encrypting ? d.length : d.length - this.tagLen;
    if (n < 0) {
      throw new AEADBadTagException("Input shorter than the tag");
    }

    byte[] ctr = new byte[16];
    if (this.ccm) {
      // flags q - 1, nonce, counter of q bytes
      ctr[0] = (byte) (14 - this.iv.length);
      System.arraycopy(this.iv, 0, ctr, 1, this.iv.length);
    } else {
      ByteBuffer hb = ByteBuffer.wrap(encrypt(new byte[16]));
      this.h0 = hb.getLong();
      this.h1 = hb.getLong();
      // For a 12-byte IV the first counter block is IV || 0^31 || 1.
      if (this.iv.length == 12) {
        System.arraycopy(this.iv, 0, ctr, 0, 12);
        ctr[15] = 1;
      } else {
        // For any other IV length the first counter block is GHASH of the IV alone, with an AAD
        // length of 0.
        ctr = ghash(new byte[0], this.iv);
      }
    }
    // One block masks the tag, and ceil(n / 16) blocks cover the text. For example, n = 5 needs 2
    // blocks. The counter is the last q bytes for CCM and the last 4 bytes for GCM.
    byte[] s = keystream(ctr, 1 + (n + 15) / 16, this.ccm ? 15 - this.iv.length : 4);
    byte[] res = new byte[n + this.tagLen];
    for (int k = 0; k < n; k++) {
      // s[16 + k] skips counter block 0, which is reserved for the tag.
      res[k] = (byte) (d[k] ^ s[16 + k]);
    }
    // CCM authenticates the plaintext, which is d when encrypting and res when decrypting. GCM
    // hashes the ciphertext, which is res when encrypting and the first n bytes of d when
    // decrypting.
    byte[] tag = this.ccm ? cbcMac(a, this.encrypting ? d : res, n)
        : ghash(a, Arrays.copyOf(this.encrypting ? res : d, n));
    for (int k = 0; k < this.tagLen; k++) {
      res[n + k] = (byte) (tag[k] ^ s[k]);
    }
    // The recomputed tag is compared with the received tail using MessageDigest.isEqual, whose
    // time does not depend on where the bytes differ.
    if (!this.encrypting && !MessageDigest.isEqual(Arrays.copyOfRange(res, n, res.length),
        Arrays.copyOfRange(d, n, d.length))) {
      throw new AEADBadTagException("Tag mismatch");
    }
    int len = this.encrypting ? res.length : n;
    // Nothing reaches output before the tag check passes. When decrypting, only the n text bytes
    // are copied.
    System.arraycopy(res, 0, output, outputOffset, len);
    return len;
  }

  // whole blocks through the engine's ECB encryption
  private byte[] encrypt(byte[] blocks)
      throws IllegalBlockSizeException
  {
    byte[] out = new byte[blocks.length];
    this.engine.encryptFinal(blocks, 0, blocks.length, out, 0);
    return out;
  }

  /**
   * E(ctr), E(ctr + 1), ... for count blocks; the counter is the block's last ctrLen bytes,
   * big-endian, and wraps within them.
   */
  private byte[] keystream(byte[] ctr, int count, int ctrLen)
      throws IllegalBlockSizeException
  {
    byte[] s = new byte[count * 16];
    for (int n = 0; n < count; n++) {
      System.arraycopy(ctr, 0, s, n * 16, 16);
      // The block index n is added to the low byte of the counter, and the carry ripples up
      // through ctrLen bytes. A carry beyond them is dropped, so the counter wraps. For example,
      // ...00 ff plus 1 gives ...01 00.
      for (int k = n * 16 + 15, carry = n; k >= n * 16 + 16 - ctrLen; k--, carry >>>= 8) {
        carry += s[k] & 0xff;
        s[k] = (byte) carry;
      }
    }
    return encrypt(s);
  }

  /**
   * GHASH over a and c, each padded with zeros to whole blocks, then their lengths in bits.
   */
  private byte[] ghash(byte[] a, byte[] c)
  {
    // Each input is rounded up to whole 16-byte blocks. For example, 20 bytes becomes 32.
    int la = (a.length + 15) & ~15;
    int lc = (c.length + 15) & ~15;
    byte[] m = new byte[la + lc + 16];
    System.arraycopy(a, 0, m, 0, a.length);
    System.arraycopy(c, 0, m, la, c.length);
    ByteBuffer mb = ByteBuffer.wrap(m);
    // The final block holds both lengths in bits as 64-bit big-endian values. The 8L keeps the
    // multiplication from overflowing an int.
    mb.putLong(la + lc, a.length * 8L).putLong(la + lc + 8, c.length * 8L);
    long y0 = 0;
    long y1 = 0;
    for (int off = 0; off < m.length; off += 16) {
      y0 ^= mb.getLong(off);
      y1 ^= mb.getLong(off + 8);
      // y = y * H in GF(2^128), bits taken most significant first, R = 0xE1 || 0^120
      long z0 = 0;
      long z1 = 0;
      long v0 = this.h0;
      long v1 = this.h1;
      for (int b = 0; b < 128; b++) {
        // Bit b of y, counted from the most significant bit of y0.
        if ((((b < 64) ? y0 << b : y1 << (b - 64)) & Long.MIN_VALUE) != 0) {
          z0 ^= v0;
          z1 ^= v1;
        }
        long lsb = v1 & 1;
        v1 = (v1 >>> 1) | (v0 << 63);
        // V is shifted right by one bit. If a 1 bit fell off the end, R is XORed into the top
        // byte.
        v0 = (v0 >>> 1) ^ (-lsb & 0xE100000000000000L);
      }
      y0 = z0;
      y1 = z1;
    }
    return ByteBuffer.allocate(16).putLong(y0).putLong(y1).array();
  }

  /**
   * CBC-MAC of B0 (flags, nonce, length n), the AAD after its length and the first n bytes of p,
   * each part padded with zeros to whole blocks.
   */
  private byte[] cbcMac(byte[] a, byte[] p, int n)
      throws IllegalBlockSizeException
  {
    int q = 15 - this.iv.length;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The flags are: 0x40 when AAD is present, (t - 2) / 2 in bits 3 to 5, and q - 1 in the low
    // bits. For example, an 8-byte tag with a 13-byte nonce and AAD gives 0x40 | 0x18 | 0x01 =
    // 0x59.
    b.write(((a.length > 0) ? 0x40 : 0) | ((this.tagLen - 2) / 2) << 3 | (q - 1));
    b.write(this.iv, 0, this.iv.length);
    for (int k = q - 1; k >= 0; k--) {
      // The length n is written big-endian in q bytes.
      b.write((int) ((long) n >>> (8 * k)));
    }
    if (a.length > 0) {
      // 2 length bytes below 0xff00, else 0xff 0xfe and 4 bytes
      int lb = (a.length < 0xff00) ? 2 : 4;
      if (lb == 4) {
        b.write(0xff);
        b.write(0xfe);
      }
      for (int k = lb - 1; k >= 0; k--) {
        // write keeps only the low 8 bits of each shifted value.
        b.write(a.length >>> (8 * k));
      }
      b.write(a, 0, a.length);
      // -size & 15 is the number of zero bytes needed to reach the next multiple of 16. For
      // example, a size of 27 needs 5.
      b.writeBytes(new byte[-b.size() & 15]);
    }
    b.write(p, 0, n);
    b.writeBytes(new byte[-b.size() & 15]);

    byte[] m = b.toByteArray();
    byte[] y = new byte[16];
    for (int off = 0; off < m.length; off += 16) {
      for (int k = 0; k < 16; k++) {
        y[k] ^= m[off + k];
      }
      // This is CBC with a zero IV. The tag is the last encrypted block.
      y = encrypt(y);
    }
    return y;
  }
}
