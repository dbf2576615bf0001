package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * A point multiplier implementation for two bases which uses wNAF representations of scalars.
 * It is used to compute sums of elliptic curve points which are multiplied with scalars by interleaved
 * multiplication, where the first point may be a fixed base point.
 */
final class TwoBaseMultiplierGeneric implements TwoBasePointMultiplier {

  /**
   * The elliptic curve on which this multiplier works.
   */
  private final EllipticCurve curve;

  /**
   * The recoder which creates the table entries for the bases.
   */
  private final NafRecoder firstRecoder;

  /**
   * The recoder which creates the table entries for other points.
   */
  private final NafRecoder secondRecoder;

  private NafRecoder.GenericTableEntry firstBase;

  private NafRecoder.GenericTableEntry secondBase;

  /**
   * Initializes this point multiplier for the specified elliptic curve.
   * If the curve uses the WNAF multiplier type, the curve's own multiplier is reused for the bases.
   *
   * @param curve The elliptic curve over which this multiplier works.
   */
  public TwoBaseMultiplierGeneric(EllipticCurve curve) {
    this.curve = curve;
    if (curve.getMultiplierType() == EllipticCurve.MultiplierType.WNAF) {
      // The shared curve multiplier becomes the first recoder, so setting the first base also
      // changes that multiplier's base point.
      this.firstRecoder = (NafRecoder) curve.getMultiplier();
    } else {
      this.firstRecoder = new NafRecoder(curve, true);
    }
    this.secondRecoder = new NafRecoder(curve, false);
  }

  /**
   * Multiplies the two given elliptic curve points with the two given scalars and returns a single new point
   * that is the sum of the products of each point and its corresponding scalar.
   *
   * @param a The first elliptic curve point.
   * @param ka The first scalar.
   * @param b The second elliptic curve point.
   * @param kb The second scalar.
   *
   * @return A new elliptic curve point which equals (a*ka + b*kb).
   */
  @Override
  public ECPoint multiplyAndAdd(ECPoint a, BigInteger ka, ECPoint b, BigInteger kb) {
    // Both points use the second recoder, so setting the base points never affects this call.
    return interleavedMultiply(ka, secondRecoder.createEntry(a), kb, secondRecoder.createEntry(b));
  }

  @Override
  public ECPoint multiplyBaseAndAdd(BigInteger ka, ECPoint b, BigInteger kb) {
    return interleavedMultiply(ka, firstBase, kb, secondRecoder.createEntry(b));
  }

  @Override
  public ECPoint multiplyBases(BigInteger k1, BigInteger k2) {
    // Both bases must be set first; until then firstBase and secondBase are null.
    return interleavedMultiply(k1, firstBase, k2, secondBase);
  }

  @Override
  public ECPoint multiplySum(BigInteger[] scalars, ECPoint[] points) {
    // precompute the lookup tables and recodings of all points and scalars
    int highestLength = 0;
    final int size = scalars.length;
    final ECPoint[][] lookupTables = new ECPoint[size][];
    final int[][] wNafForm = new int[size][];
    final int width = secondRecoder.getWidth();
    for (int i = 0; i < size; i++) {
      NafRecoder.GenericTableEntry p0 = secondRecoder.createEntry(points[i]);
      lookupTables[i] = p0.getPoints();
      // The scalar is recoded with the second recoder's width, which matches the tables built by
      // createEntry on the same recoder.
      wNafForm[i] = NafRecoder.recode(scalars[i], width);
      highestLength = Math.max(highestLength, wNafForm[i].length);
    }

    // interleaved multiplication with Horner's method
    ECPoint result = curve.getNeutralPoint();
    for (int i = highestLength - 1; i >= 0; i--) {
      // Doubling comes before the additions at each digit position, which is the Horner step of
      // the interleaved left-to-right method.
      result = curve.doublePoint(result);
      for (int j = 0; j < size; j++) {
        final int k;
        if (i < wNafForm[j].length && (k = wNafForm[j][i]) != 0) {
          if (k > 0) {
            // Table entries hold the odd multiples 1P, 3P, 5P and so on; digit k maps to index
            // (k-1)/2, for example k = 7 gives index 3.
            result = curve.mixedAddPoint(result, lookupTables[j][(k - 1) >>> 1]);
          } else {
            result = curve.mixedSubtractPoint(result, lookupTables[j][((-k) - 1) >>> 1]);
          }
        }
      }
    }

    return result;
  }

  /**
   * Multiplies the two given elliptic curve points with the two given scalars and returns a single new point
   * that is the sum of the products of each point and its corresponding scalar.
   *
   * @param a The first scalar.
   * @param p The table entry of the first elliptic curve point.
   * @param b The second scalar.
   * @param q The table entry of the second elliptic curve point.
   * @return A new elliptic curve point which equals (p*a + q*b).
   */
  private ECPoint interleavedMultiply(BigInteger a, NafRecoder.GenericTableEntry p, BigInteger b,
      NafRecoder.GenericTableEntry q) {
    final ECPoint[] first = p.getPoints();
    final ECPoint[] second = q.getPoints();
    // Each scalar is recoded with the width of its own entry, because a base entry and a fresh
    // entry can differ in width.
    final int[] firstWNaf = NafRecoder.recode(a, p.getWidth());
    final int[] secondWNaf = NafRecoder.recode(b, q.getWidth());

    // interleaved multiplication with Horner's method
    ECPoint result = curve.getNeutralPoint();
    final int firstLength = firstWNaf.length;
    final int secondLength = secondWNaf.length;
    final int highestLength = Math.max(firstLength, secondLength);
    for (int i = highestLength - 1; i >= 0; i--) {
      result = curve.doublePoint(result);

      final int k1;
      if (i < firstLength && (k1 = firstWNaf[i]) != 0) {
        if (k1 > 0) {
          result = curve.mixedAddPoint(result, first[(k1 - 1) >>> 1]);
        } else {
          result = curve.mixedSubtractPoint(result, first[((-k1) - 1) >>> 1]);
        }
      }
      final int k2;
      if (i < secondLength && (k2 = secondWNaf[i]) != 0) {
        if (k2 > 0) {
          result = curve.mixedAddPoint(result, second[(k2 - 1) >>> 1]);
        } else {
          result = curve.mixedSubtractPoint(result, second[((-k2) - 1) >>> 1]);
        }
      }
    }

    return result;
  }

  @Override
  public void setFirstBase(ECPoint basePoint) {
    firstRecoder.setBasePoint(basePoint);
    firstBase = firstRecoder.getBaseEntry();
  }

  @Override
  public void setSecondBase(ECPoint basePoint) {
    // The second base entry comes from the first recoder, so it uses the same width as the first
    // base.
    secondBase = firstRecoder.createEntry(basePoint);
  }
}
