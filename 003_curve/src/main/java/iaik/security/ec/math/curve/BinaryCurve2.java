package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;

import java.math.BigInteger;

/**
 * BinaryCurve implementation for curves having points in affine coordinates.
 */
final class BinaryCurve2 extends BinaryCurveBase implements BinaryCurve {

  /**
   * The first Lucas parameter of this curve.
   */
  private final BigInteger lucasU;

  /**
   * The second Lucas parameter of this curve.
   */
  private final BigInteger lucasV;

  private final CurveCache scalarRecoder;

  /**
   * Creates the curve with the given parameters. If one of the two Lucas parameters is <code>null</code>,
   * both are computed from this curve.
   *
   * @param field The binary field over which the curve is defined.
   * @param a The coefficient a of the elliptic curve equation.
   * @param order The order of the elliptic curve group.
   * @param g A generator of the elliptic curve group.
   * @param lucasU The first Lucas parameter or <code>null</code>.
   * @param lucasV The second Lucas parameter or <code>null</code>.
   */
  BinaryCurve2(BinaryField field, BigInteger a, BigInteger order, BinaryPointCoords g,
      BigInteger lucasU, BigInteger lucasV) {
    super(field, a, Constants.BIG_1, order, g);

    // If either Lucas parameter is missing, both are recomputed, so a single value passed alone is
    // ignored.
    if (lucasU == null || lucasV == null) {
      BigInteger[] params = CurveCoefficientCalculator.computeLucasParameters(this);
      lucasU = params[0];
      lucasV = params[1];
    }
    this.lucasU = lucasU;
    this.lucasV = lucasV;

    // The cache is built last, after the Lucas parameters have been set.
    this.scalarRecoder = new CurveCache(this);
  }

  @Override
  public PointMultiplier2 createMultiplier(EllipticCurve.MultiplierType type) {
    // A null type selects the tau-adic wNAF multiplier; below a field degree of 384 any other type
    // is left to the base class.
    if (type == null || type == EllipticCurve.MultiplierType.WNAF) {
      return new TauWnafMultiplier(this, true);
    } else if (getFieldDegree() < 384) {
      return super.createMultiplier(type);
    }
    switch (type) {
      case WINDOW:
        return new WindowMultiplier(this);
      default:
        return new SignedWindowMultiplier(this);
    }
  }

  @Override
  public EllipticCurve.MultiplierType getMultiplierType() {
    return super.getMultiplierType();
  }

  @Override
  public PointMultiplier2 getMultiplier() {
    return super.getMultiplier();
  }

  @Override
  public void setCoordinateSystem(EllipticCurve.CoordinateSystem system) {
    super.setCoordinateSystem(system);
  }

  @Override
  public void setMultiplierType(EllipticCurve.MultiplierType type) {
    super.setMultiplierType(type);
  }

  @Override
  public ECPoint squareThreeCoordinates(ECPoint point) {
    // the neutral point is returned unchanged
    if (point.isNeutralPoint()) {
      return point;
    }

    // This squares x and y in place, which applies the Frobenius map tau to the affine point; the
    // argument itself is changed and returned.
    final BinaryPointCoords coords = (BinaryPointCoords) point.coordinates;
    coords.x = coords.x.square();
    coords.y = coords.y.square();
    return point;
  }

  @Override
  public ECPoint squareTwoCoordinates(ECPoint point) {
    // In affine coordinates there is no z, so squaring two coordinates is the same operation as
    // squaring three.
    return squareThreeCoordinates(point);
  }

  @Override
  public boolean isValidCoordinate(Coordinate coords) {
    return super.isValidCoordinate(coords);
  }

  @Override
  public int getCofactor() {
    // The cofactor is 4 when the coefficient a is zero and 2 otherwise, matching the mu values of
    // -1 and 1.
    return (coefficientA.isZero()) ? 4 : 2;
  }

  @Override
  public ECPoint getGenerator() {
    return super.getGenerator();
  }

  @Override
  public int getFieldDegree() {
    return field.getM();
  }

  /**
   * Returns the mu parameter of the elliptic curve, which is either -1 or 1.
   *
   * @return -1 if the curve coefficient is zero, 1 otherwise.
   */
  @Override
  public int getMu() {
    return (coefficientA.isZero()) ? -1 : 1;
  }

  @Override
  public BigInteger getLucasU() {
    return lucasU;
  }

  @Override
  public BigInteger getLucasV() {
    return lucasV;
  }

  @Override
  public CurveCache getScalarRecoder() {
    return scalarRecoder;
  }
}
