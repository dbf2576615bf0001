package iaik.security.ec.math.curve;

/**
 * A point of an elliptic curve. The arithmetic works in place and returns this point.
 */
public final class ECPoint implements Cloneable {

  /**
   * This field is not final, because addPoint replaces it when this point is neutral.
   */
  Coordinate coordinates;

  private final EllipticCurve curve;

  ECPoint(EllipticCurve curve, Coordinate coordinates) {
    this.curve = curve;
    this.coordinates = coordinates;
  }

  public EllipticCurve getCurve() {
    return curve;
  }

  public ECPoint doublePoint() {
    return curve.doublePoint(this);
  }

  public ECPoint addPoint(ECPoint q) {
    return curve.addPoint(this, q);
  }

  public ECPoint subtractPoint(ECPoint q) {
    return curve.subtractPoint(this, q);
  }

  public ECPoint mixedAddPoint(ECPoint q) {
    return curve.mixedAddPoint(this, q);
  }

  public ECPoint mixedSubtractPoint(ECPoint q) {
    return curve.mixedSubtractPoint(this, q);
  }

  public ECPoint negatePoint() {
    return curve.negatePoint(this);
  }

  public ECPoint scalePoint() {
    return curve.scalePoint(this);
  }

  /**
   * @return whether z is one, so that x and y are the affine coordinates.
   */
  public boolean isScaled() {
    // Affine points, which have no z, always count as scaled.
    return coordinates.z == null || coordinates.z.isOne();
  }

  /**
   * The neutral point has z = 0, or x = y = 0 in affine coordinates.
   */
  public boolean isNeutralPoint() {
    return (coordinates.z == null) ? coordinates.x.isZero() && coordinates.y.isZero()
        : coordinates.z.isZero();
  }

  @Override
  public ECPoint clone() {
    // The coordinates are copied deeply, so the copy and this point never share field elements.
    return new ECPoint(curve, coordinates.clone());
  }

  /**
   * Points are equal when their affine coordinates are.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ECPoint)) {
      return false;
    }
    ECPoint point = (ECPoint) other;
    // The neutral point has Z = 0 and cannot be scaled to affine x and y. It is therefore compared
    // on its own.
    if (isNeutralPoint() || point.isNeutralPoint()) {
      return isNeutralPoint() && point.isNeutralPoint();
    }
    // Scaling works on clones, so equals never changes the representation of either point.
    Coordinate mine = clone().scalePoint().coordinates;
    Coordinate theirs = point.clone().scalePoint().coordinates;
    return mine.x.equals(theirs.x) && mine.y.equals(theirs.y);
  }

  @Override
  public int hashCode() {
    // The hash uses only the affine x, which agrees with equals. The neutral point hashes to 0.
    return isNeutralPoint() ? 0 : clone().scalePoint().coordinates.x.hashCode();
  }

  @Override
  public String toString() {
    if (isNeutralPoint()) {
      return "neutral point";
    }
    Coordinate affine = clone().scalePoint().coordinates;
    return "(" + affine.x + ", " + affine.y + ")";
  }
}
