package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * The curve y^2 + xy = x^3 + ax^2 + b in affine coordinates. When a is 0 or 1 and b is 1 (a
 * Koblitz curve), the Frobenius map (x, y) -> (x^2, y^2) is an efficient endomorphism.
 */
public class BinaryCurveBase extends CurveArithmetic {

  public BinaryCurveBase(BinaryField field, BigInteger a, BigInteger b, BigInteger order,
      BinaryPointCoords generator) {
    super(field, a, b, order, CoordinateSystem.AFFINE, generator);
  }

  @Override
  public ECPoint getNeutralPoint() {
    BinaryFieldElement zero = field.newElement(Constants.BIG_0);
    // Separate objects for x and y, since both are later changed in place.
    return new ECPoint(this, new BinaryPointCoords(zero, zero.clone()));
  }

  @Override
  public ECPoint doublePoint(ECPoint p) {
    Coordinate c = p.coordinates;
    if (c.x.isZero()) {
      // the neutral point, or a point of order two
      return setNeutral(c, p);
    }
    // lambda = x + y / x, x3 = lambda^2 + lambda + a, y3 = x^2 + (lambda + 1) x3
    BinaryFieldElement lambda = c.x.clone().invert().multiply(c.y).add(c.x);
    // x3 is taken before lambda is changed to lambda + 1 on the next line.
    BinaryFieldElement x3 = lambda.squareOutOfPlace().add(lambda).add(coefficientA);
    // c.x.square() squares x in place, then c.x is replaced by x3, so the old x is not needed
    // again.
    c.y = c.x.square().add(lambda.add(field.newElement(Constants.BIG_1)).multiply(x3));
    c.x = x3;
    return p;
  }

  @Override
  public ECPoint addPoint(ECPoint p, ECPoint q) {
    Coordinate c = p.coordinates;
    Coordinate d = q.coordinates;
    if (q.isNeutralPoint()) {
      return p;
    }
    if (p.isNeutralPoint()) {
      // A copy of q's coordinates, so later in-place changes to p leave q alone.
      p.coordinates = d.clone();
      return p;
    }
    BinaryFieldElement sumX = c.x.clone().add(d.x);
    if (sumX.isZero()) {
      // q = p or q = -p
      return c.y.equals(d.y) ? doublePoint(p) : setNeutral(c, p);
    }
    // lambda = (y1 + y2) / (x1 + x2), x3 = lambda^2 + lambda + x1 + x2 + a,
    // y3 = lambda (x1 + x3) + x3 + y1
    BinaryFieldElement lambda = sumX.clone().invert().multiply(c.y.clone().add(d.y));
    // sumX and y1 were cloned above because x3 still needs sumX and the next line needs y1.
    BinaryFieldElement x3 = lambda.squareOutOfPlace().add(lambda).add(sumX).add(coefficientA);
    // c.x.add(x3) leaves x1 + x3 in c.x, which the next line replaces with x3.
    c.y.add(lambda.multiply(c.x.add(x3))).add(x3);
    c.x = x3;
    return p;
  }

  private static ECPoint setNeutral(Coordinate c, ECPoint p) {
    // An element added to itself is 0 in characteristic 2, so the point becomes (0, 0) in place.
    c.x.add(c.x);
    c.y.add(c.y);
    return p;
  }

  @Override
  public ECPoint negatePoint(ECPoint p) {
    // -(x, y) = (x, x + y)
    p.coordinates.y.add(p.coordinates.x);
    return p;
  }

  @Override
  public ECPoint scalePoint(ECPoint p) {
    // Affine points are already scaled.
    return p;
  }

  @Override
  boolean isOptimized() {
    // Only a in {0, 1} together with b = 1 counts as a Koblitz curve.
    return (coefficientA.isZero() || coefficientA.isOne()) && coefficientB.isOne();
  }

  @Override
  BigInteger getEndomorphismParameters() {
    // mu = 1 for a = 1 and -1 for a = 0.
    int mu = coefficientA.isOne() ? 1 : -1;
    // tau^m = 1 on the points, and tau^m = U_m tau - 2 U_(m-1), so tau = (1 + 2 U_(m-1)) / U_m
    BigInteger[] lucas = CurveCoefficientCalculator.lucasSequence(field.getM(), mu, false);
    // U_m must be invertible modulo the order, or modInverse throws.
    return Constants.BIG_1.add(lucas[0].shiftLeft(1)).multiply(lucas[1].modInverse(getOrder()))
        .mod(getOrder());
  }

  @Override
  ECPoint applyEndomorphism(ECPoint p) {
    // Squaring both affine coordinates in place is the Frobenius map.
    p.coordinates.x.square();
    p.coordinates.y.square();
    return p;
  }

  @Override
  ECPoint scaledDoublePoint(ECPoint p) {
    // In affine coordinates a doubled point is already scaled.
    return doublePoint(p);
  }
}
