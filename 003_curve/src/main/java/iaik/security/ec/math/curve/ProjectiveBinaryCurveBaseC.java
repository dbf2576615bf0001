package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;

import java.math.BigInteger;

/**
 * A Koblitz curve with points in Jacobian coordinates (x = X/Z^2, y = Y/Z^3). The coefficient a is 1 for cofactor 2 and 0 for cofactor 4.
 */
class ProjectiveBinaryCurveBaseC extends ProjectiveBinaryCurveBase {

  ProjectiveBinaryCurveBaseC(BinaryField field, BigInteger order, BigInteger b,
      BigInteger cofactor, JacobianPoint g) {
    // Cofactor 2 selects a = 1. Any other cofactor gives a = 0.
    super(field, Constants.BIG_2.equals(cofactor) ? Constants.BIG_1 : Constants.BIG_0, b, order,
        CoordinateSystem.JACOBIAN, g);
  }

  @Override
  ProjectivePointCoords createCoordinates(BinaryFieldElement x, BinaryFieldElement y) {
    // Points stay in Jacobian form and convert through JacobianPoint for each operation.
    return new JacobianPoint(x, y);
  }
}
