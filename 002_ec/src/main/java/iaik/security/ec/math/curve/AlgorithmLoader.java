/*
 * Builds a curve object over a binary field for the requested coordinate system and picks a
 * two-base point multiplier from a curve's runtime type. getKoblitzCurve wraps the optional base
 * point coordinates in the point class that matches each coordinate system, then passes it with
 * the field and curve parameters to that system's curve constructor.
 * getSimultaneousPointMultiplier needs no state and can be called on any curve, including ones
 * built here.
 */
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

  AlgorithmLoader()
  {
  }


  /**
   * {@inheritDoc CurveAlgorithmProvider}
   */
  @Override
  public EllipticCurve getKoblitzCurve (final EllipticCurve.CoordinateSystem curveType,
                                       final BinaryField baseField, final BigInteger a,
                                       final BigInteger b, final BigInteger order,
                                       final BigInteger cofactor,
                                       final BinaryFieldElement basePointX,
                                       final BinaryFieldElement basePointY)
  {
    // A base point is used only when both coordinates are given; if either is null, the curve is
    // built without one.
    boolean hasBasePoint = basePointX != null && basePointY != null;

    // Stays null when curveType matches no case, so such a type yields a null curve; a null
    // curveType makes the switch throw NullPointerException.
    EllipticCurve result = null;
    switch (curveType) {
      case AFFINE:
        BinaryPointCoords affineBase = hasBasePoint ? new BinaryPointCoords(basePointX, basePointY) : null;
        result = new BinaryCurve2(baseField, a, order, affineBase, null, null);
        break;
      case PROJECTIVE:
        ProjectivePoint projectiveBase = hasBasePoint ? new ProjectivePoint(basePointX, basePointY) : null;
        result = new ProjectiveBinaryCurveB(baseField, order, cofactor, projectiveBase, null, null);
        break;
      case JACOBIAN:
        JacobianPoint jacobianBase = hasBasePoint ? new JacobianPoint(basePointX, basePointY) : null;
        result = new ProjectiveBinaryCurveC(baseField, order, cofactor, jacobianBase, null, null);
        break;
      case LOPEZ_DAHAB:
        // Coefficient a decides the Lopez-Dahab variant: a equal to 1 builds BinaryCurveLD from b,
        // while any other value, such as 0, takes the branch that uses order and cofactor.
        if (a.equals(Constants.BIG_1)) {
          ProjectivePointCoords ldBase = hasBasePoint ? new ProjectivePointCoords(basePointX, basePointY) : null;
          result = new BinaryCurveLD(baseField, b, ldBase, null, null);
        } else {
          LopezDahabPoint ldBase = hasBasePoint ? new LopezDahabPoint(basePointX, basePointY) : null;
          result = new ProjectiveBinaryCurveA(baseField, order, cofactor, ldBase, null, null);
        }
        break;
    }
    return result;
  }


  /**
   * {@inheritDoc CurveAlgorithmProvider}
   */
  @Override
  public TwoBasePointMultiplier getSimultaneousPointMultiplier (final EllipticCurve curve)
  {
    // The order of checks matters: a BinaryCurve gets the dedicated multiplier even if it also
    // implements CurveArithmetic, and the optimized check applies only to other curves.
    if (curve instanceof BinaryCurve) {
      // use the dedicated multiplier for special curves
      return new TwoBaseMultiplier((BinaryCurve) curve);
    } else if ((curve instanceof CurveArithmetic) && ((CurveArithmetic) curve).isOptimized()) {
      // use the optimized multiplier if the curve supports it
      return new JointWnafMultiplier((CurveArithmetic) curve);
    }
    // use a generic simultaneous multiplier implementation
    return new TwoBaseMultiplierGeneric(curve);
  }
}
