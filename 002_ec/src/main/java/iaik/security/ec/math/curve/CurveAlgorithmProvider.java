package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * Provides curves and multipliers; getInstance() is the start of the elliptic curve library.
 */
public interface CurveAlgorithmProvider {

  /**
   * @return the provider.
   */
  static CurveAlgorithmProvider getInstance() {
    // Each call returns a new AlgorithmLoader, and nothing is cached.
    return new AlgorithmLoader();
  }

  /**
   * Creates a Koblitz curve (b = 1, a = 0 or 1) in the given coordinate system; without both base
   * point coordinates it has no generator.
   */
  EllipticCurve getKoblitzCurve(EllipticCurve.CoordinateSystem curveType, BinaryField baseField,
                                BigInteger a, BigInteger b, BigInteger order,
                                BigInteger cofactor, BinaryFieldElement basePointX,
                                BinaryFieldElement basePointY);

  /**
   * @return the simultaneous multiplier that suits the curve.
   */
  TwoBasePointMultiplier getSimultaneousPointMultiplier(EllipticCurve curve);
}
