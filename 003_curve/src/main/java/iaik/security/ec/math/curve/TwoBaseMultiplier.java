package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * A point multiplier implementation for two bases on binary curves which uses tau-adic wNAF precomputations.
 * It is used to compute sums of elliptic curve points which are multiplied with scalars by interleaved
 * multiplication, where the first point may be a fixed base point.
 */
final class TwoBaseMultiplier implements TwoBasePointMultiplier {

  /**
   * The curve on which this multiplier is working.
   */
  private final BinaryCurve curve;

  /**
   * The multiplier which creates the precomputations for the first point and for the bases.
   */
  private final TauWnafMultiplier firstMultiplier;

  /**
   * The multiplier which creates the precomputations for the second point.
   */
  private final TauWnafMultiplier secondMultiplier;

  /**
   * A precomputation table for the point of the first base.
   */
  private TauWnafMultiplier.Precomputation firstBase;

  /**
   * A precomputation table for the point of the second base.
   */
  private TauWnafMultiplier.Precomputation secondBase;

  /**
   * Initializes this point multiplier for the specified elliptic curve.
   * If the curve uses the WNAF multiplier type, the curve's own multiplier is reused for the first base.
   *
   * @param curve The elliptic curve over which this multiplier works.
   */
  public TwoBaseMultiplier(BinaryCurve curve) {
    this.curve = curve;
    if (curve.getMultiplierType() == EllipticCurve.MultiplierType.WNAF) {
      // Reusing the curve's own multiplier means setFirstBase also changes the base point held by
      // that shared multiplier.
      this.firstMultiplier = (TauWnafMultiplier) curve.getMultiplier();
    } else {
      this.firstMultiplier = new TauWnafMultiplier(curve, true);
    }
    this.secondMultiplier = new TauWnafMultiplier(curve, false);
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
    // The first point is precomputed by the first multiplier and the second by the second
    // multiplier, so each multiplier's recoding matches the points it built.
    return interleavedMultiply(ka, firstMultiplier.createPrecomputation(a), kb,
        secondMultiplier.createPrecomputation(b));
  }

  @Override
  public ECPoint multiplyBaseAndAdd(BigInteger ka, ECPoint b, BigInteger kb) {
    // firstBase is null until setFirstBase has run.
    return interleavedMultiply(ka, firstBase, kb, secondMultiplier.createPrecomputation(b));
  }

  @Override
  public ECPoint multiplySum(BigInteger[] scalars, ECPoint[] points) {
    // precompute the lookup tables and recodings of all points and scalars
    int highestLength = 0;
    final int size = scalars.length;
    final ECPoint[][] lookupTables = new ECPoint[size][];
    final int[][] wNafForm = new int[size][];
    for (int i = 0; i < size; i++) {
      TauWnafMultiplier.Precomputation pre = secondMultiplier.createPrecomputation(points[i]);
      lookupTables[i] = pre.getPoints();
      wNafForm[i] = pre.recode(scalars[i]);
      highestLength = Math.max(highestLength, wNafForm[i].length);
    }

    // interleaved multiplication with Horner's method
    ECPoint result = curve.getNeutralPoint();
    // With an empty scalar array, highestLength stays 0 and the neutral point is returned.
    for (int i = highestLength - 1; i >= 0; i--) {
      // Squaring the coordinates applies the Frobenius map tau, the tau-adic counterpart of
      // doubling in Horner's method; it comes before the digit additions so that each earlier
      // digit is shifted by one power of tau.
      result = curve.squareThreeCoordinates(result);
      for (int j = 0; j < size; j++) {
        final int k;
        // Shorter recodings are treated as having zero digits above their length, so every scalar
        // is aligned at its least significant digit.
        if (i < wNafForm[j].length && (k = wNafForm[j][i]) != 0) {
          if (k > 0) {
            // A positive odd digit k selects entry (k-1)/2, since the table holds only odd
            // multiples; for example, k = 5 gives index 2.
            result = result.mixedAddPoint(lookupTables[j][(k - 1) >>> 1]);
          } else {
            // A negative digit uses the same entry as its absolute value and subtracts it instead,
            // so the table need not store negations; for example, k = -3 gives index 1.
            result = result.mixedSubtractPoint(lookupTables[j][((-k) - 1) >>> 1]);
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
   * @param ka The first scalar.
   * @param pre A precomputation table for the first elliptic curve point.
   * @param kb The second scalar.
   * @param pre2 A precomputation table for the second elliptic curve point.
   * @return A new elliptic curve point which equals (p*ka + q*kb).
   */
  private ECPoint interleavedMultiply(BigInteger ka, TauWnafMultiplier.Precomputation pre, BigInteger kb,
      TauWnafMultiplier.Precomputation pre2) {
    final ECPoint[] first = pre.getPoints();
    final ECPoint[] second = pre2.getPoints();
    final int[] firstWNaf = pre.recode(ka);
    final int[] secondWNaf = pre2.recode(kb);

    // interleaved multiplication with Horner's method
    final int firstLength = firstWNaf.length;
    final int secondLength = secondWNaf.length;
    final int highestLength = Math.max(firstLength, secondLength);
    ECPoint result = curve.getNeutralPoint();
    // One shared squaring chain serves both scalars, so the cost is set by the longer recoding
    // instead of by the sum of both lengths.
    for (int i = highestLength - 1; i >= 0; i--) {
      result = curve.squareThreeCoordinates(result);

      final int k1;
      if (i < firstLength && (k1 = firstWNaf[i]) != 0) {
        if (k1 > 0) {
          result = result.mixedAddPoint(first[(k1 - 1) >>> 1]);
        } else {
          result = result.mixedSubtractPoint(first[((-k1) - 1) >>> 1]);
        }
      }
      final int k2;
      if (i < secondLength && (k2 = secondWNaf[i]) != 0) {
        if (k2 > 0) {
          result = result.mixedAddPoint(second[(k2 - 1) >>> 1]);
        } else {
          result = result.mixedSubtractPoint(second[((-k2) - 1) >>> 1]);
        }
      }
    }

    return result;
  }

  @Override
  public void setFirstBase(ECPoint basePoint) {
    firstMultiplier.setBasePoint(basePoint);
    // The precomputation is read back after setBasePoint, because it is replaced whenever the base
    // point changes.
    firstBase = (TauWnafMultiplier.Precomputation) firstMultiplier.getPrecomputation();
  }

  @Override
  public ECPoint multiplyBases(BigInteger k1, BigInteger k2) {
    // Both setFirstBase and setSecondBase must have been called first, or a null table reaches
    // interleavedMultiply.
    return interleavedMultiply(k1, firstBase, k2, secondBase);
  }

  @Override
  public void setSecondBase(ECPoint basePoint) {
    // The second base is precomputed with the first multiplier, so both bases share one recoding
    // configuration.
    secondBase = firstMultiplier.createPrecomputation(basePoint);
  }
}
