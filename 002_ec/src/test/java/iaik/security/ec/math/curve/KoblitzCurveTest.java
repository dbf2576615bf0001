/*
 * Checks multiplication on Koblitz curves from TestCurves.koblitz against double-and-add reference
 * results, over every coordinate system and several multiplier types. It also tests the tau-adic
 * multiplier directly, the Frobenius map, basic point arithmetic and how curves are built. Every
 * multiplication runs over the scalars from scalars, so zero, signs and values at or past n are
 * covered.
 */
package iaik.security.ec.math.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.ec.math.curve.EllipticCurve.CoordinateSystem;
import iaik.security.ec.math.curve.EllipticCurve.MultiplierType;

import java.math.BigInteger;
import java.util.Random;

import org.junit.jupiter.api.Test;

class KoblitzCurveTest {

  /**
   * Seeding with the bit length of n keeps the scalars fixed per curve. The set holds 0, 1, 2, two
   * random values below n, n - 1, n (which must give the neutral point), n + 10 (which must match
   * 10 G) and a negative value.
   */
  private static BigInteger[] scalars(BigInteger n) {
    Random random = new Random(n.bitLength());
    return new BigInteger[] { BigInteger.ZERO, BigInteger.ONE, BigInteger.TWO,
        new BigInteger(n.bitLength() - 1, random), new BigInteger(n.bitLength(), random).mod(n),
        n.subtract(BigInteger.ONE), n, n.add(BigInteger.TEN), BigInteger.valueOf(-12345) };
  }

  private static void assertMultiplies(TestCurves params, EllipticCurve curve) {
    ECPoint g = params.affine().getGenerator();
    // The k = n and k = n + 10 cases rely on n G being neutral, which is confirmed first.
    assertTrue(TestCurves.reference(g, params.n).isNeutralPoint());
    for (BigInteger k : scalars(params.n)) {
      assertEquals(TestCurves.reference(g, k), curve.multiplyPrecomputedPoint(k),
          curve.getClass().getSimpleName() + " " + curve.getMultiplierType() + " k=" + k);
    }
  }

  @Test
  void everyCoordinateSystemAndMultiplierTypeGivesKTimesG() {
    for (TestCurves params : new TestCurves[] { TestCurves.K163, TestCurves.K233 }) {
      for (CoordinateSystem system : CoordinateSystem.values()) {
        // null is passed too, so a curve given setMultiplierType(null) must still multiply
        // correctly.
        for (MultiplierType type : new MultiplierType[] { null, MultiplierType.WNAF,
            MultiplierType.WINDOW, MultiplierType.DEFAULT }) {
          EllipticCurve curve = params.koblitz(system);
          curve.setMultiplierType(type);
          assertMultiplies(params, curve);
        }
      }
    }
  }

  @Test
  void windowMultipliersOnLargeFields() {
    for (MultiplierType type : new MultiplierType[] { MultiplierType.WINDOW,
        MultiplierType.DEFAULT }) {
      EllipticCurve curve = TestCurves.K409.koblitz(CoordinateSystem.LOPEZ_DAHAB);
      curve.setMultiplierType(type);
      // The multiplier must be a WindowMultiplier exactly when WINDOW was chosen, so DEFAULT on
      // this curve yields another class.
      assertTrue(curve.getMultiplier() instanceof WindowMultiplier
          == (type == MultiplierType.WINDOW));
      assertMultiplies(TestCurves.K409, curve);
    }
  }

  @Test
  void tauAdicWidthsWithFixedAndComputedTables() {
    for (TestCurves params : new TestCurves[] { TestCurves.K163, TestCurves.K233 }) {
      BinaryCurve curve = (BinaryCurve) params.koblitz(CoordinateSystem.AFFINE);
      ECPoint g = curve.getGenerator();
      for (int width = 3; width <= 9; width++) {
        // A new multiplier is built for each width from 3 to 9, and every scalar is checked
        // against a fresh precomputation of g at that width.
        TauWnafMultiplier multiplier = new TauWnafMultiplier(curve, width);
        for (BigInteger k : scalars(params.n)) {
          assertEquals(TestCurves.reference(g, k), multiplier.multiply(multiplier.precompute(g), k),
              "w=" + width);
        }
      }
    }
  }

  @Test
  void squaringTwoCoordinatesOfAScaledPointIsTheFrobeniusMap() {
    for (CoordinateSystem system : CoordinateSystem.values()) {
      BinaryCurve curve = (BinaryCurve) TestCurves.K163.koblitz(system);
      // g is scaled, and the squared clone is scaled again, so the two are compared through their
      // scaled x and y. Squaring a clone keeps g intact for the expected squares.
      ECPoint g = curve.getGenerator().clone().scalePoint();
      Coordinate tau = curve.squareTwoCoordinates(g.clone()).scalePoint().coordinates;
      assertEquals(g.coordinates.x.squareOutOfPlace(), tau.x, system.toString());
      assertEquals(g.coordinates.y.squareOutOfPlace(), tau.y, system.toString());
    }
  }

  @Test
  void precomputedPointAndPointArithmetic() {
    EllipticCurve curve = TestCurves.K233.koblitz(CoordinateSystem.JACOBIAN);
    ECPoint g = curve.getGenerator();
    ECPoint p = g.clone().doublePoint().addPoint(g);
    assertEquals(TestCurves.reference(g, BigInteger.valueOf(3)), p);
    assertTrue(curve.isValidCoordinate(p.coordinates));
    // p is 3 G, so subtracting g and then mixed-subtracting a scaled copy of g must leave g.
    assertEquals(g, p.clone().subtractPoint(g).mixedSubtractPoint(g.clone().scalePoint()));
    assertTrue(p.clone().addPoint(p.clone().negatePoint()).isNeutralPoint());
    curve.precompute(p);
    // After precompute(p), multiplying by 7 must give 7 * 3 G = 21 G.
    assertEquals(TestCurves.reference(g, BigInteger.valueOf(21)),
        curve.multiplyPrecomputedPoint(BigInteger.valueOf(7)));

    // Adding z to y changes p in place, and the curve is expected to reject the result.
    p.coordinates.y.add(p.coordinates.z);
    assertFalse(curve.isValidCoordinate(p.coordinates));
  }

  @Test
  void curveWithoutBasePointHasNoGenerator() {
    TestCurves k = TestCurves.K163;
    // gy is passed as null, so the curve has no generator yet still reports n as its order.
    EllipticCurve curve = CurveAlgorithmProvider.getInstance().getKoblitzCurve(
        CoordinateSystem.PROJECTIVE, k.field, k.a, k.b, k.n, k.cofactor, k.field.newElement(k.gx),
        null);
    assertNull(curve.getGenerator());
    assertEquals(k.n, curve.getOrder());
  }

  @Test
  void lopezDahabCurveComputesItsOrderAndKeepsItsCoordinateSystem() {
    EllipticCurve curve = TestCurves.K163.koblitz(CoordinateSystem.LOPEZ_DAHAB);
    assertEquals(TestCurves.K163.n, curve.getOrder());
    // Setting the system the curve already has is accepted, while switching to AFFINE must throw.
    curve.setCoordinateSystem(CoordinateSystem.LOPEZ_DAHAB);
    assertThrows(IllegalArgumentException.class,
        () -> curve.setCoordinateSystem(CoordinateSystem.AFFINE));
  }
}
