package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * Affine coordinates (x, y); (0, 0) stands for the neutral point, as it is on no curve with b != 0.
 */
public final class BinaryPointCoords extends Coordinate {

  public BinaryPointCoords(BinaryFieldElement x, BinaryFieldElement y) {
    // A null z marks affine coordinates for isScaled and isNeutralPoint.
    super(x, y, null);
  }
}
