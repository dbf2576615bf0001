/*
 * Lopez-Dahab binary curve that adds to its base class the data for tau-adic multiplication. The
 * constructor either keeps the Lucas parameters it is given or, if either one is null, derives
 * both from mu, the field degree, coefficient a and the cofactor value. It then builds the
 * scalar-recoding cache that the window multipliers share. createMultiplier sends WNAF to the
 * tau-adic NAF multiplier and, from degree 384 up, every other type to one of the two window
 * multipliers.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;

import java.math.BigInteger;

/**
 * Binary curve based on {@link ProjectiveBinaryCurveBaseA} with support for
 * Frobenius-based multiplication
 */
final class ProjectiveBinaryCurveA extends ProjectiveBinaryCurveBaseA
    implements BinaryCurve {

  // Pre-compute stuff
  private final BigInteger lucasU, lucasV;

  private final CurveCache scalarRecoder;

  ProjectiveBinaryCurveA(BinaryField field, BigInteger order,
      BigInteger cofactor, LopezDahabPoint generatorCoordinates,
      BigInteger lucasU, BigInteger lucasV) {
    super(field, order, Constants.BIG_1, cofactor, generatorCoordinates);

    if (lucasU == null || lucasV == null) {
      // computeLucasParameters reads the field and coefficient a set up by the base class, through
      // getMu, getFieldDegree, getCoefficientA and getCofactor.
      BigInteger[] uv = CurveCoefficientCalculator.computeLucasParameters(this);
      this.lucasU = uv[0];
      this.lucasV = uv[1];
    } else {
      this.lucasU = lucasU;
      this.lucasV = lucasV;
    }

    // Built last, once both Lucas fields hold their final values.
    this.scalarRecoder = new CurveCache(this);
  }

  @Override
  public PointMultiplier2 createMultiplier(EllipticCurve.MultiplierType type) {
    // A null type is handled like WNAF and gives the tau-adic NAF multiplier.
    if (type == EllipticCurve.MultiplierType.WNAF || type == null) {
      return new TauWnafMultiplier(this, true);
    } else {
      // Example: degree 283 with WINDOW goes to the base class. Degree 409 with WINDOW gives a
      // WindowMultiplier, and degree 409 with any other non-WNAF type gives a
      // SignedWindowMultiplier.
      if (this.getFieldDegree() < 384) {
        return super.createMultiplier(type);
      } else {
        switch (type) {
        case WINDOW:
          return new WindowMultiplier(this);
        default:
          return new SignedWindowMultiplier(this);
        }
      }
    }
  }

  @Override
  public void setCoordinateSystem(EllipticCurve.CoordinateSystem type) {
    super.setCoordinateSystem(type);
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
  public void setMultiplierType(EllipticCurve.MultiplierType type) {
    super.setMultiplierType(type);
  }

  @Override
  public ECPoint squareThreeCoordinates(ECPoint p) {
    // Frobenius map on all three coordinates
    LopezDahabPoint coord = (LopezDahabPoint) p.coordinates;
    coord.x = coord.x.square();
    coord.y = coord.y.square();
    coord.z = coord.z.square();

    return p;
  }

  @Override
  public ECPoint squareTwoCoordinates(ECPoint p) {
    // Frobenius map on x and y only
    LopezDahabPoint coord = (LopezDahabPoint) p.coordinates;
    // z is left unchanged, so this agrees with squareThreeCoordinates only when z equals its own
    // square, as z = 1 does.
    coord.x = coord.x.square();
    coord.y = coord.y.square();

    return p;
  }

  @Override
  public boolean isValidCoordinate(Coordinate coord) {
    return super.isValidCoordinate(coord);
  }

  @Override
  public int getCofactor() {
    // Depends only on coefficient a, not on the cofactor passed to the constructor: a zero a gives
    // 4 and any other a gives 2.
    return this.coefficientA.isZero() ? 4 : 2;
  }

  @Override
  public ECPoint getGenerator() {
    return super.getGenerator();
  }

  @Override
  public int getFieldDegree() {
    return this.field.getM();
  }

  @Override
  public int getMu() {
    // computeLucasParameters uses the sign of mu to choose between adding and subtracting the
    // Lucas terms.
    return this.coefficientA.isZero() ? -1 : 1;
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
