package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryField;

import java.math.BigInteger;

/**
 * A curve that may have an efficiently computable endomorphism, which JointWnafMultiplier uses
 * to split the scalars.
 */
abstract class CurveArithmetic extends EllipticCurve {

  /**
   * The a, b, order and generator pass unchanged to EllipticCurve.
   */
  CurveArithmetic(BinaryField field, BigInteger a, BigInteger b, BigInteger order,
      CoordinateSystem coordinateSystem, Coordinate generator) {
    super(field, a, b, order, coordinateSystem, generator);
  }

  /**
   * @return whether the curve has the endomorphism.
   */
  abstract boolean isOptimized();

  /**
   * @return the eigenvalue lambda of the endomorphism: it maps each point P of the group of
   *     prime order to lambda * P.
   */
  abstract BigInteger getEndomorphismParameters();

  /**
   * For points of prime order, the returned point equals lambda * p, with lambda from
   * getEndomorphismParameters.
   */
  abstract ECPoint applyEndomorphism(ECPoint p);

  /**
   * Doubles a scaled point.
   */
  abstract ECPoint scaledDoublePoint(ECPoint p);
}
