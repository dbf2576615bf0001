package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;

import java.math.BigInteger;

/**
 * BinaryCurve implementation for curves having points in projective coordinates.
 */
final class BinaryCurveLD extends ProjectiveBinaryCurveBase implements BinaryCurve {

  /** The first Lucas parameter of this curve. */
  private final BigInteger lucasU;

  /** The second Lucas parameter of this curve. */
  private final BigInteger lucasV;

  private final CurveCache scalarRecoder;

  BinaryCurveLD(BinaryField field, BigInteger b, ProjectivePointCoords g, BigInteger lucasU,
      BigInteger lucasV) {
    super(field, Constants.BIG_1, b, g);

    // If either Lucas parameter is missing, both are computed from the curve after the super
    // constructor has run.
    if (lucasU == null || lucasV == null) {
      BigInteger[] params = CurveCoefficientCalculator.computeLucasParameters(this);
      lucasU = params[0];
      lucasV = params[1];
    }
    this.lucasU = lucasU;
    this.lucasV = lucasV;

    scalarRecoder = new CurveCache(this);
  }

  @Override
  public PointMultiplier2 getMultiplier() {
    return super.getMultiplier();
  }

  @Override
  public EllipticCurve.MultiplierType getMultiplierType() {
    return super.getMultiplierType();
  }

  @Override
  public PointMultiplier2 createMultiplier(EllipticCurve.MultiplierType type) {
    // Null or WNAF gives the tau-adic wNAF multiplier; smaller fields delegate other types to the
    // superclass.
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
  public void setCoordinateSystem(EllipticCurve.CoordinateSystem system) {
    super.setCoordinateSystem(system);
  }

  @Override
  public void setMultiplierType(EllipticCurve.MultiplierType type) {
    super.setMultiplierType(type);
  }

  @Override
  public ECPoint squareThreeCoordinates(ECPoint point) {
    final ProjectivePointCoords coords = (ProjectivePointCoords) point.coordinates;
    coords.y = coords.y.square();
    // Squaring x, y and z applies the Frobenius map tau to the projective point in place, and the
    // argument is returned.
    coords.z = coords.z.square();
    // t keeps the old x, unsquared, because x is replaced with a new squared object just below;
    // the order of these two lines matters.
    coords.t = coords.x;

    coords.x = coords.x.squareOutOfPlace();
    return point;
  }

  @Override
  public ECPoint squareTwoCoordinates(ECPoint point) {
    final ProjectivePointCoords coords = (ProjectivePointCoords) point.coordinates;
    // Only x and y are squared, and z and t are left untouched; this is the Frobenius map only when
    // z is one, as it is for scaled points.
    coords.y = coords.y.square();
    coords.x = coords.x.square();
    return point;
  }

  @Override
  public boolean isValidCoordinate(Coordinate coords) {
    return super.isValidCoordinate(coords);
  }

  @Override
  public int getCofactor() {
    return 2;
  }

  @Override
  public ECPoint getGenerator() {
    return super.getGenerator();
  }

  @Override
  public int getFieldDegree() {
    return this.field.getM();
  }

  /**
   * Returns the mu parameter of the elliptic curve, which is always 1 for this curve.
   *
   * @return The mu value 1.
   */
  @Override
  public int getMu() {
    // mu is fixed at 1 here, matching the cofactor of 2 returned above.
    return 1;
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
