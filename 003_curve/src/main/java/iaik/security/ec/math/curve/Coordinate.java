package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * The coordinates of a point; z is null in affine coordinates.
 */
public abstract class Coordinate implements Cloneable {

  BinaryFieldElement x;

  BinaryFieldElement y;

  BinaryFieldElement z;

  Coordinate(BinaryFieldElement x, BinaryFieldElement y, BinaryFieldElement z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * @return a copy with copies of x, y and z.
   */
  @Override
  public Coordinate clone() {
    try {
      Coordinate copy = (Coordinate) super.clone();
      // Each element is copied, because the point arithmetic changes elements in place. A shallow
      // copy would let the copy and the original change each other.
      copy.x = x.clone();
      copy.y = y.clone();
      copy.z = (z == null) ? null : z.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      // This cannot happen, as this class implements Cloneable.
      throw new AssertionError(e);
    }
  }
}
