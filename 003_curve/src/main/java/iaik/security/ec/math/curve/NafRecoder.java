package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The generic width-w NAF multiplier: doublings and additions of the odd multiples P, 3P, ...,
 * (2^(w-1) - 1)P.
 */
final class NafRecoder extends PointMultiplier2 {

  private final EllipticCurve curve;

  private final int width;

  /**
   * @param forBase whether the multiplier serves a fixed base, for which the wider width pays.
   */
  NafRecoder(EllipticCurve curve, boolean forBase) {
    this.curve = curve;
    // Width 5 gives a table of 8 odd multiples, and width 4 a table of 4.
    this.width = forBase ? 5 : 4;
  }

  int getWidth() {
    return width;
  }

  GenericTableEntry getBaseEntry() {
    return (GenericTableEntry) getPrecomputation();
  }

  GenericTableEntry createEntry(ECPoint point) {
    // There are 2^(w-2) odd multiples. For w = 5 they are P, 3P, ..., 15P.
    ECPoint[] points = new ECPoint[1 << (width - 2)];
    points[0] = point.clone();
    // Each entry is the previous one plus 2P.
    ECPoint twice = point.clone().doublePoint();
    for (int i = 1; i < points.length; i++) {
      points[i] = points[i - 1].clone().addPoint(twice);
    }
    // The points are scaled so that mixedAddPoint and mixedSubtractPoint may treat them as having
    // Z = 1.
    return new GenericTableEntry(curve.scalePoints(points), width);
  }

  @Override
  PrecomputationData precompute(ECPoint point) {
    return createEntry(point);
  }

  @Override
  public ECPoint multiply(PrecomputationData preComputed, BigInteger scalar) {
    GenericTableEntry entry = (GenericTableEntry) preComputed;
    ECPoint[] points = entry.getPoints();
    int[] digits = recode(scalar, entry.getWidth());
    ECPoint result = curve.getNeutralPoint();
    for (int i = digits.length - 1; i >= 0; i--) {
      // Doubling comes before the addition, as digits are read from the most significant one down.
      // A zero scalar leaves the neutral point.
      result = curve.doublePoint(result);
      int digit = digits[i];
      if (digit > 0) {
        // An odd digit d maps to index (d - 1) / 2. Example: digit 7 uses points[3] = 7P.
        result = curve.mixedAddPoint(result, points[(digit - 1) >>> 1]);
      } else if (digit < 0) {
        result = curve.mixedSubtractPoint(result, points[(-digit - 1) >>> 1]);
      }
    }
    return result;
  }

  /**
   * Computes the width-w NAF of the scalar: signed odd digits below 2^(w-1) in absolute value,
   * least significant first, with the sign of the scalar.
   */
  static int[] recode(BigInteger scalar, int width) {
    // A negative digit can carry one position past the top bit, hence bitLength + 1 slots.
    int[] digits = new int[scalar.bitLength() + 1];
    BigInteger k = scalar.abs();
    int sign = scalar.signum();
    int i = 0;
    while (k.signum() > 0) {
      if (k.testBit(0)) {
        // The low w bits of k give the digit. Example: w = 5 and k = 27 gives 27, which is at
        // least 16, so the digit is -5. Then k + 5 = 32, and the next four digits are zero.
        int digit = k.intValue() & ((1 << width) - 1);
        if (digit >= 1 << (width - 1)) {
          digit -= 1 << width;
        }
        // The digits are worked out on |k|, and the sign of the scalar is applied to each one.
        digits[i] = sign * digit;
        k = k.subtract(BigInteger.valueOf(digit));
      }
      k = k.shiftRight(1);
      i++;
    }
    return Arrays.copyOf(digits, i);
  }

  static int[] computeWnaf(BigInteger scalar, int width) {
    return recode(scalar, width);
  }

  /**
   * The odd multiples of a point, scaled.
   */
  static final class GenericTableEntry implements PrecomputationData {

    private final ECPoint[] points;

    private final int width;

    GenericTableEntry(ECPoint[] points, int width) {
      this.points = points;
      this.width = width;
    }

    ECPoint[] getPoints() {
      return points;
    }

    int getWidth() {
      return width;
    }

    @Override
    public int getDataSize() {
      return points.length;
    }

    @Override
    public Object getOriginalValue() {
      return points[0];
    }

    @Override
    public Object getData() {
      return points;
    }
  }
}
