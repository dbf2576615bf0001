/*
 * Declares what the Frobenius-based window multipliers need from a binary curve: its field and
 * degree, coefficient a, the values mu and cofactor, the Lucas parameters and a shared
 * scalar-recoding cache. It also declares point steps such as coordinate squaring, scaled addition
 * and batch scaling, plus simultaneous and precomputed multiplication.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * Interface for binary curves
 */
interface BinaryCurve {
  /**
   * Set the elliptic curve's multiplier type
   */
  void setMultiplierType(EllipticCurve.MultiplierType type);

  EllipticCurve.MultiplierType getMultiplierType();

  PointMultiplier2 getMultiplier();

  /**
   * The shown implementations square the coordinates of the given point in place and return that
   * same object.
   */
  ECPoint squareThreeCoordinates(ECPoint a);

  ECPoint squareTwoCoordinates(ECPoint a);

  ECPoint scaledAddPoint(ECPoint p1, ECPoint p2);

  ECPoint scaledSubtractPoint(ECPoint p1, ECPoint p2);

  ECPoint[] scalePoints(ECPoint[] points);

  void setCoordinateSystem(EllipticCurve.CoordinateSystem type);

  BinaryField getField();

  BinaryFieldElement getCoefficientA();

  BigInteger getOrder();

  ECPoint getNeutralPoint();

  boolean isValidCoordinate(Coordinate coord);

  BigInteger getLucasU();

  BigInteger getLucasV();

  int getFieldDegree();

  int getMu();

  int getCofactor();

  ECPoint getGenerator();

  ECPoint multiplyPrecomputedPoint(BigInteger s);

  ECPoint multiplySimultaneously(ECPoint p, BigInteger i, ECPoint q,
      BigInteger j);

  ECPoint multiplySimultaneouslyWithPrecomputedPoint(BigInteger s, ECPoint q,
      BigInteger j);

  ECPoint multiplySimultaneously(BigInteger[] params, ECPoint[] points);

  void precompute(ECPoint p);

  CurveCache getScalarRecoder();

}
