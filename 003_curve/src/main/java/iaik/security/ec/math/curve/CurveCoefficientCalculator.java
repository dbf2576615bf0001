package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * Class for calculating additional parameters needed for the calculations with
 * elliptic curves
 * 
 */
final class CurveCoefficientCalculator {

  /**
   * Calculate the LUCAS parameters
   * 
   * @param curve the Curve
   * @return the parameter u and v
   */
  static BigInteger[] computeLucasParameters(BinaryCurve curve) {

    int mu = curve.getMu();
    // The sequence length is m+3-a; a is taken as 0 or 1, as its int value.
    BigInteger[] lucas = lucasSequence(
        curve.getFieldDegree() + 3 - curve.getCoefficientA().toBigInteger()
            .intValue(), mu, false);
    BigInteger[] result = new BigInteger[2];

    for (int i = 0; i < 2; ++i) {
      // For mu=-1 the result is 1+V, and otherwise it is 1-V.
      result[i] = (mu < 0 ? Constants.BIG_1.add(lucas[i]) : Constants.BIG_1
          .subtract(lucas[i]));
      // The shift divides by the cofactor: by 4 when it is 4 and by 2 when it is 2.
      result[i] = result[i].shiftRight(curve.getCofactor() >>> 1);
    }

    result[0] = result[0].negate();
    // The results are swapped, so index 1 becomes u and the negated index 0 becomes v.
    return new BigInteger[] { result[1], result[0] }; // u, v
  }

  /**
   * BigInteger methods for complete calculation of u and v lucas parameters.
   */
  static BigInteger[] lucasSequence(int k, int mu, boolean vSequence) {
    BigInteger u = vSequence ? Constants.BIG_2 : Constants.BIG_0, v = vSequence ? BigInteger
        .valueOf(mu) : Constants.BIG_1;

    // Recurrence: next = mu·v - 2u. With k ≤ 1 the start values are returned unchanged.
    for (int i = 1; i < k; ++i) {
      BigInteger tmp = v;

      if (mu < 0) {
        tmp = tmp.negate();
      }

      tmp = tmp.subtract(u.shiftLeft(1));
      u = v;
      v = tmp;
    }
    return new BigInteger[] { u, v };
  }

}
