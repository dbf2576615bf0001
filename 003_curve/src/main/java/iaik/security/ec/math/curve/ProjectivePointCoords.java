package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * López-Dahab coordinates (X, Y, Z) of the affine point (X/Z, Y/Z^2); t is scratch. Subclasses
 * hold other projective representations and convert to and from this one.
 */
class ProjectivePointCoords extends Coordinate {

  BinaryFieldElement t;

  ProjectivePointCoords(BinaryFieldElement x, BinaryFieldElement y) {
    // Starting with Z = 1 makes (x, y) the affine point in every subclass. The field is taken from
    // x.
    super(x, y, x.getField().newElement(Constants.BIG_1));
  }

  /**
   * Converts these coordinates to López-Dahab coordinates in place.
   */
  void toLopezDahab() {
  }

  /**
   * Converts López-Dahab coordinates in place to the representation of this class.
   */
  void fromLopezDahab() {
  }
}
