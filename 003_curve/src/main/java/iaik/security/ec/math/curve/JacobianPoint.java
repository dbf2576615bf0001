package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * Jacobian coordinates (X, Y, Z) of the affine point (X/Z^2, Y/Z^3).
 */
final class JacobianPoint extends ProjectivePointCoords {

  JacobianPoint(BinaryFieldElement x, BinaryFieldElement y) {
    super(x, y);
  }

  @Override
  void toLopezDahab() {
    // López-Dahab form is (X, YZ, Z^2): X/Z^2 stays x, and YZ/Z^4 = Y/Z^3 is y.
    y.multiply(z);
    z.square();
  }

  @Override
  void fromLopezDahab() {
    // (X, Y, Z) in López-Dahab form becomes (XZ, YZ, Z): XZ/Z^2 = X/Z and YZ/Z^3 = Y/Z^2.
    x.multiply(z);
    y.multiply(z);
  }
}
