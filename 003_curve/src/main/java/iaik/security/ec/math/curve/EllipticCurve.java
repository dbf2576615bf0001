package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve y^2 + xy = x^3 + ax^2 + b over a binary field. The point arithmetic works in
 * place on its first argument and returns it.
 */
public abstract class EllipticCurve {

  /**
   * The coordinates in which a curve holds its points.
   */
  public enum CoordinateSystem {
    AFFINE, PROJECTIVE, JACOBIAN, LOPEZ_DAHAB
  }

  /**
   * The scalar multiplication methods.
   */
  public enum MultiplierType {
    DEFAULT, WNAF, WINDOW
  }

  final BinaryField field;

  final BinaryFieldElement coefficientA;

  final BinaryFieldElement coefficientB;

  private final BigInteger order;

  private final ECPoint generator;

  private final CoordinateSystem coordinateSystem;

  private MultiplierType multiplierType;

  private PointMultiplier2 multiplier;

  /** The point last given to precompute, the generator until then. */
  private ECPoint precomputedPoint;

  /** The simultaneous multiplier, made when first asked, and the first base it holds. */
  private TwoBasePointMultiplier simultaneousMultiplier;

  private ECPoint simultaneousBase;

  EllipticCurve(BinaryField field, BigInteger a, BigInteger b, BigInteger order,
      CoordinateSystem coordinateSystem, Coordinate generator) {
    this.field = field;
    this.coefficientA = field.newElement(a);
    this.coefficientB = field.newElement(b);
    this.order = order;
    this.coordinateSystem = coordinateSystem;
    // A curve may have no generator. In that case getGenerator returns null.
    this.generator = (generator == null) ? null : new ECPoint(this, generator);
    // multiplyPrecomputedPoint works with the generator until precompute gives another point.
    this.precomputedPoint = this.generator;
  }

  public abstract ECPoint doublePoint(ECPoint p);

  public abstract ECPoint addPoint(ECPoint p, ECPoint q);

  public abstract ECPoint negatePoint(ECPoint p);

  /**
   * Brings the point to the representation with z = 1.
   */
  public abstract ECPoint scalePoint(ECPoint p);

  /**
   * @return a new neutral point.
   */
  public abstract ECPoint getNeutralPoint();

  public ECPoint subtractPoint(ECPoint p, ECPoint q) {
    // q is negated on a clone, because negatePoint works in place. Otherwise the caller's q would
    // become -q.
    return addPoint(p, negatePoint(q.clone()));
  }

  /**
   * Adds a scaled point q.
   */
  public ECPoint mixedAddPoint(ECPoint p, ECPoint q) {
    // General addition is correct whether or not q is scaled.
    return addPoint(p, q);
  }

  public ECPoint mixedSubtractPoint(ECPoint p, ECPoint q) {
    return subtractPoint(p, q);
  }

  /**
   * Adds two scaled points.
   */
  public ECPoint scaledAddPoint(ECPoint p1, ECPoint p2) {
    return addPoint(p1, p2);
  }

  public ECPoint scaledSubtractPoint(ECPoint p1, ECPoint p2) {
    return subtractPoint(p1, p2);
  }

  /**
   * Each point is scaled in place, and the same array is returned.
   */
  public ECPoint[] scalePoints(ECPoint[] points) {
    for (ECPoint point : points) {
      scalePoint(point);
    }
    return points;
  }

  /**
   * @return whether the coordinates are those of a point of this curve.
   */
  public boolean isValidCoordinate(Coordinate coord) {
    // The clone keeps scalePoint from changing the caller's coordinates.
    ECPoint point = new ECPoint(this, coord.clone());
    if (point.isNeutralPoint()) {
      return true;
    }
    Coordinate affine = scalePoint(point).coordinates;
    BinaryFieldElement x = affine.x;
    BinaryFieldElement y = affine.y;
    // y^2 + xy = x^3 + ax^2 + b
    BinaryFieldElement left = y.squareOutOfPlace().add(x.clone().multiply(y));
    BinaryFieldElement right = x.squareOutOfPlace().multiply(x.clone().add(coefficientA))
        .add(coefficientB);
    return left.equals(right);
  }

  public BinaryField getField() {
    return field;
  }

  public BinaryFieldElement getCoefficientA() {
    return coefficientA;
  }

  public BigInteger getOrder() {
    return order;
  }

  /**
   * @return a copy of the base point, or null if the curve has none.
   */
  public ECPoint getGenerator() {
    return (generator == null) ? null : generator.clone();
  }

  /**
   * Only the coordinate system of this curve's points is accepted.
   *
   * @throws IllegalArgumentException for any other system.
   */
  public void setCoordinateSystem(CoordinateSystem system) {
    // The representation is fixed when the curve is built, so this method only checks it.
    if (system != coordinateSystem) {
      throw new IllegalArgumentException("The curve uses " + coordinateSystem + " coordinates");
    }
  }

  public void setMultiplierType(MultiplierType type) {
    // Cached multipliers are dropped, and the next request builds them for the new type.
    // precomputedPoint is kept, and multiplyPrecomputedPoint rebuilds its table on demand.
    multiplierType = type;
    multiplier = null;
    simultaneousMultiplier = null;
    simultaneousBase = null;
  }

  public MultiplierType getMultiplierType() {
    return multiplierType;
  }

  /**
   * @return the multiplier of the current type, made when first asked.
   */
  public PointMultiplier2 getMultiplier() {
    if (multiplier == null) {
      multiplier = createMultiplier(multiplierType);
    }
    return multiplier;
  }

  public PointMultiplier2 createMultiplier(MultiplierType type) {
    return new NafRecoder(this, true);
  }

  public void precompute(ECPoint p) {
    // The point is recorded first, so a multiplier made after a later type change can precompute
    // it again.
    precomputedPoint = p;
    getMultiplier().setBasePoint(p);
  }

  /**
   * @return s times the point last given to precompute, or the generator until then.
   */
  public ECPoint multiplyPrecomputedPoint(BigInteger s) {
    PointMultiplier2 pointMultiplier = getMultiplier();
    // The table is built on first use for the point recorded by precompute, or for the generator.
    if (pointMultiplier.getPrecomputation() == null) {
      pointMultiplier.setBasePoint(precomputedPoint);
    }
    return pointMultiplier.multiply(pointMultiplier.getPrecomputation(), s);
  }

  /**
   * @return i * p + j * q.
   */
  public ECPoint multiplySimultaneously(ECPoint p, BigInteger i, ECPoint q, BigInteger j) {
    return simultaneousMultiplier().multiplyAndAdd(p, i, q, j);
  }

  /**
   * @return s times the precomputed point (see multiplyPrecomputedPoint) + j * q.
   */
  public ECPoint multiplySimultaneouslyWithPrecomputedPoint(BigInteger s, ECPoint q,
      BigInteger j) {
    TwoBasePointMultiplier simultaneous = simultaneousMultiplier();
    // This is a reference comparison, so the first base is reset only when precompute has given a
    // different object.
    if (simultaneousBase != precomputedPoint) {
      simultaneous.setFirstBase(precomputedPoint);
      simultaneousBase = precomputedPoint;
    }
    return simultaneous.multiplyBaseAndAdd(s, q, j);
  }

  /**
   * @return the sum of params[i] * points[i].
   */
  public ECPoint multiplySimultaneously(BigInteger[] params, ECPoint[] points) {
    return simultaneousMultiplier().multiplySum(params, points);
  }

  private TwoBasePointMultiplier simultaneousMultiplier() {
    if (simultaneousMultiplier == null) {
      // The multiplier is made once and kept until setMultiplierType drops it.
      simultaneousMultiplier = CurveAlgorithmProvider.getInstance()
          .getSimultaneousPointMultiplier(this);
    }
    return simultaneousMultiplier;
  }
}
