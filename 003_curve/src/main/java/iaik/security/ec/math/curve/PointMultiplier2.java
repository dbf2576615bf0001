package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;

/**
 * Multiplies points by scalars, using data precomputed once for each point.
 */
abstract class PointMultiplier2 {

  /**
   * This stays null until setBasePoint is called.
   */
  private PrecomputationData precomputation;

  /**
   * @return scalar times the point the data was precomputed for.
   */
  public abstract ECPoint multiply(PrecomputationData preComputed, BigInteger scalar);

  abstract PrecomputationData precompute(ECPoint point);

  PrecomputationData createPrecomputation(ECPoint point) {
    return precompute(point);
  }

  /**
   * Precomputes the data of the base point, which getPrecomputation then returns.
   */
  public void setBasePoint(ECPoint point) {
    // Any earlier data is replaced, so getPrecomputation always matches the last base point.
    precomputation = createPrecomputation(point);
  }

  public PrecomputationData getPrecomputation() {
    return precomputation;
  }
}
