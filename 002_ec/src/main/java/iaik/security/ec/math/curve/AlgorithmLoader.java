package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * This class provides methods for obtaining curve algorithm objects.
 */
public final class AlgorithmLoader implements CurveAlgorithmProvider
{

  /**
   * Package-private, so instances are only created from within this package.
   */
  AlgorithmLoader()
  {
  }


  /**
   * {@inheritDoc CurveAlgorithmProvider}
   */
  @Override
  public KoblitzCurve getKoblitzCurve (final BinaryCurveTypes curveType,
                                       final BinaryField baseField, final BigInteger a,
                                       final BigInteger b, final BigInteger order,
                                       final BigInteger cofactor,
                                       final BinaryFieldElement basePointX,
                                       final BinaryFieldElement basePointY)
  {
    // Both coordinates must be non-null for a base point; if either is null the curve is built
    // without one.
    boolean hasBasePoint = basePointX != null && basePointY != null;

    KoblitzCurve result = null;
    switch (curveType) {
      case AFFINE:
        AffinePoint affineBase = hasBasePoint ? new AffinePoint(basePointX, basePointY) : null;
        result = new AffineKoblitzCurve(baseField, a, b, affineBase, order, cofactor);
        break;
      case PROJECTIVE:
        ProjectivePoint projectiveBase = hasBasePoint ? new ProjectivePoint(basePointX, basePointY) : null;
        result = new ProjectiveKoblitzCurve(baseField, a, b, projectiveBase, order, cofactor);
        break;
      case JACOBIAN:
        JacobianPoint jacobianBase = hasBasePoint ? new JacobianPoint(basePointX, basePointY) : null;
        result = new JacobianKoblitzCurve(baseField, a, b, jacobianBase, order, cofactor);
        break;
      case LOPEZ_DAHAB:
        // When a is 1 the dedicated Lopez-Dahab variant is used, and it takes no a argument; any
        // other a goes to the general Lopez-Dahab curve.
        if (a.equals(Constants.BIG_1)) {
          LopezDahabOnePoint ldBase = hasBasePoint ? new LopezDahabOnePoint(basePointX, basePointY) : null;
          result = new LopezDahabOneKoblitzCurve(baseField, b, ldBase, order, cofactor);
        } else {
          LopezDahabPoint ldBase = hasBasePoint ? new LopezDahabPoint(basePointX, basePointY) : null;
          result = new LopezDahabKoblitzCurve(baseField, a, b, ldBase, order, cofactor);
        }
        break;
    }
    // Null for any curve type not handled by the switch.
    return result;
  }


  /**
   * {@inheritDoc CurveAlgorithmProvider}
   */
  @Override
  public SimultaneousPointMultiplier getSimultaneousPointMultiplier (final EllipticCurve curve)
  {
    // Special curves are checked first, so a curve that is both special and optimized gets the
    // special multiplier; an optimized curve whose isOptimized() is false falls through to the
    // generic multiplier.
    if (curve instanceof SpecialCurve) {
      // use the dedicated multiplier for special curves
      return new SpecialCurveMultiplier((SpecialCurve) curve);
    } else if ((curve instanceof OptimizedCurve) && ((OptimizedCurve) curve).isOptimized()) {
      // use the optimized multiplier if the curve supports it
      return new OptimizedCurveMultiplier((OptimizedCurve) curve);
    }
    // use a generic simultaneous multiplier implementation
    return new GenericPointMultiplier(curve);
  }
}
