package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * Standard projective coordinates (X, Y, Z) of the affine point (X/Z, Y/Z).
 */
final class ProjectivePoint extends ProjectivePointCoords {

  ProjectivePoint(BinaryFieldElement x, BinaryFieldElement y) {
    super(x, y);
  }

  @Override
  void toLopezDahab() {
    // López-Dahab form is (X, YZ, Z), since YZ/Z^2 = Y/Z.
    y.multiply(z);
  }

  @Override
  void fromLopezDahab() {
    // (X, Y, Z) in López-Dahab form becomes (XZ, Y, Z^2): XZ/Z^2 = X/Z, and Y/Z^2 is kept.
    x.multiply(z);
    z.square();
  }
}
