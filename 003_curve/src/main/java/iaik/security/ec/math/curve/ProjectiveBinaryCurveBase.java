package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * The curve y^2 + xy = x^3 + ax^2 + b with points in projective coordinates. Points are added
 * and doubled in López-Dahab coordinates, without an inversion; other representations convert to
 * them and back. Z = 0 is the neutral point, Z = 1 a scaled point.
 */
class ProjectiveBinaryCurveBase extends EllipticCurve {

  /**
   * Creates the Koblitz curve of the given a (0 or 1) and b = 1 in López-Dahab coordinates; its
   * order is computed.
   */
  ProjectiveBinaryCurveBase(BinaryField field, BigInteger a, BigInteger b,
      ProjectivePointCoords g) {
    this(field, a, b, koblitzOrder(field.getM(), a), CoordinateSystem.LOPEZ_DAHAB, g);
  }

  ProjectiveBinaryCurveBase(BinaryField field, BigInteger a, BigInteger b, BigInteger order,
      CoordinateSystem coordinateSystem, ProjectivePointCoords g) {
    super(field, a, b, order, coordinateSystem, g);
  }

  /**
   * The order of the prime subgroup, n = (2^m + 1 - V_m) / h, with the cofactor h = 2 for a = 1
   * and 4 for a = 0.
   */
  private static BigInteger koblitzOrder(int m, BigInteger a) {
    // mu is -1 for a = 0 and 1 for a = 1.
    int mu = a.signum() == 0 ? -1 : 1;
    BigInteger v = CurveCoefficientCalculator.lucasSequence(m, mu, true)[1];
    // Shifting right by 2 divides by the cofactor 4 when a = 0. Shifting by 1 divides by 2 when a
    // = 1.
    return Constants.BIG_1.shiftLeft(m).add(Constants.BIG_1).subtract(v)
        .shiftRight(mu < 0 ? 2 : 1);
  }

  /**
   * @return new coordinates of this curve's representation for the affine point (x, y).
   */
  ProjectivePointCoords createCoordinates(BinaryFieldElement x, BinaryFieldElement y) {
    return new ProjectivePointCoords(x, y);
  }

  @Override
  public ECPoint getNeutralPoint() {
    ProjectivePointCoords c = createCoordinates(field.newElement(Constants.BIG_1),
        field.newElement(Constants.BIG_0));
    // The constructor sets Z = 1, and this line overwrites it with 0, the mark of the neutral
    // point.
    c.z = field.newElement(Constants.BIG_0);
    return new ECPoint(this, c);
  }

  @Override
  public ECPoint doublePoint(ECPoint p) {
    ProjectivePointCoords c = (ProjectivePointCoords) p.coordinates;
    // Only the conversions differ between representations. Doubling itself is always done in
    // López-Dahab form.
    c.toLopezDahab();
    doubleLopezDahab(c);
    c.fromLopezDahab();
    return p;
  }

  /**
   * Z3 = X^2 Z^2, X3 = X^4 + b Z^4, Y3 = b Z^4 Z3 + X3 (a Z3 + Y^2 + b Z^4).
   */
  private void doubleLopezDahab(ProjectivePointCoords c) {
    BinaryFieldElement x2 = c.x.square();
    // square and multiply change c.x and c.z in place. After these lines, x2 is c.x (X^2) and z3
    // is c.z (X^2 Z^2).
    BinaryFieldElement bz4 = c.z.square().squareOutOfPlace().multiply(coefficientB);
    BinaryFieldElement z3 = c.z.multiply(x2);
    // x2.square() also changes c.x, so x3 and c.x are the same element.
    BinaryFieldElement x3 = x2.square().add(bz4);
    c.y = bz4.clone().multiply(z3)
        .add(z3.clone().multiply(coefficientA).add(c.y.square()).add(bz4).multiply(x3));
    c.x = x3;
  }

  @Override
  public ECPoint addPoint(ECPoint p, ECPoint q) {
    // q is cloned, so p's arithmetic never changes q. When p is neutral, p takes this copy.
    ProjectivePointCoords d = (ProjectivePointCoords) q.coordinates.clone();
    ProjectivePointCoords c = (ProjectivePointCoords) p.coordinates;
    if (d.z.isZero()) {
      return p;
    }
    if (c.z.isZero()) {
      p.coordinates = d;
      return p;
    }
    c.toLopezDahab();
    d.toLopezDahab();
    // Working out of place keeps Z1 for the later product E = Z1 Z2.
    BinaryFieldElement z1s = c.z.squareOutOfPlace();
    BinaryFieldElement a0 = d.y.clone().multiply(z1s);
    BinaryFieldElement b0 = d.x.clone().multiply(c.z);
    // C = Y2 Z1^2 + Y1 Z2^2, D = X2 Z1 + X1 Z2
    BinaryFieldElement cc = c.y.clone().multiply(d.z.squareOutOfPlace()).add(a0);
    BinaryFieldElement dd = c.x.clone().multiply(d.z).add(b0);
    // D = 0 means equal x. If also C = 0, then P = Q and the point is doubled. Otherwise P = -Q
    // and the sum is neutral.
    if (dd.isZero()) {
      if (cc.isZero()) {
        doubleLopezDahab(c);
      } else {
        c.z = field.newElement(Constants.BIG_0);
      }
      c.fromLopezDahab();
      return p;
    }
    // E = Z1 Z2, F = D E, Z3 = F^2, G = D^2 (F + a E^2), H = C F, X3 = C^2 + H + G,
    // Y3 = H (D^2 B0 E + X3) + Z3 (D^2 A0 + X3)
    BinaryFieldElement e = c.z.clone().multiply(d.z);
    BinaryFieldElement f = dd.clone().multiply(e);
    BinaryFieldElement d2 = dd.square();
    BinaryFieldElement g = e.squareOutOfPlace().multiply(coefficientA).add(f).multiply(d2);
    BinaryFieldElement h = cc.clone().multiply(f);
    BinaryFieldElement x3 = cc.square().add(h).add(g);
    BinaryFieldElement z3 = f.square();
    // h, b0 and a0 are changed in place here, after their last other use.
    c.y = h.multiply(b0.multiply(e).multiply(d2).add(x3))
        .add(a0.multiply(d2).add(x3).multiply(z3));
    c.x = x3;
    c.z = z3;
    c.fromLopezDahab();
    return p;
  }

  @Override
  public ECPoint negatePoint(ECPoint p) {
    ProjectivePointCoords c = (ProjectivePointCoords) p.coordinates;
    // -(x, y) = (x, x + y), so Y becomes Y + X Z
    c.toLopezDahab();
    c.y.add(c.x.clone().multiply(c.z));
    c.fromLopezDahab();
    return p;
  }

  @Override
  public ECPoint scalePoint(ECPoint p) {
    ProjectivePointCoords c = (ProjectivePointCoords) p.coordinates;
    // The neutral point and scaled points come back unchanged, so zero is never inverted.
    if (c.z.isZero() || c.z.isOne()) {
      return p;
    }
    // scaled points are (x, y, 1) in every representation
    c.toLopezDahab();
    // One inversion gives both x = X/Z and y = Y/Z^2.
    BinaryFieldElement inverse = c.z.invert();
    c.x.multiply(inverse);
    c.y.multiply(inverse.square());
    c.z = field.newElement(Constants.BIG_1);
    return p;
  }
}
