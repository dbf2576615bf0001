package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * López-Dahab coordinates (X, Y, Z) of the affine point (X/Z, Y/Z^2).
 */
final class LopezDahabPoint extends ProjectivePointCoords {

  LopezDahabPoint(BinaryFieldElement x, BinaryFieldElement y) {
    // The inherited identity conversions apply, since these points are López-Dahab already.
    super(x, y);
  }
}
