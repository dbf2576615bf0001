package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * Computes sums of two or more points multiplied by scalars; the first and the second point may
 * be fixed bases with precomputed tables.
 */
public interface TwoBasePointMultiplier {

  /**
   * @return a * ka + b * kb.
   */
  ECPoint multiplyAndAdd(ECPoint a, BigInteger ka, ECPoint b, BigInteger kb);

  /**
   * @return the first base times ka + b * kb.
   */
  ECPoint multiplyBaseAndAdd(BigInteger ka, ECPoint b, BigInteger kb);

  /**
   * @return the sum of scalars[i] * points[i].
   */
  ECPoint multiplySum(BigInteger[] scalars, ECPoint[] points);

  /**
   * This sets the point that multiplyBaseAndAdd multiplies by ka.
   */
  void setFirstBase(ECPoint basePoint);

  /**
   * @return the first base times k1 + the second base times k2.
   */
  ECPoint multiplyBases(BigInteger k1, BigInteger k2);

  /**
   * This sets the point that multiplyBases multiplies by k2.
   */
  void setSecondBase(ECPoint basePoint);
}
