/*
 * Checks that the provider picks the expected two-base multiplier class for each kind of curve.
 * Every way of computing i P + j Q, through the multiplier and through the curve, must match two
 * reference products added together.
 */
package iaik.security.ec.math.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.security.ec.math.curve.EllipticCurve.CoordinateSystem;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class SimultaneousMultiplierTest {

  /**
   * The pairs mix a large positive scalar with a large negative one, a zero first scalar, and a
   * negative first scalar with a zero second.
   */
  private static final BigInteger[][] SCALAR_PAIRS = {
      { new BigInteger("123456789abcdef0123456789", 16), new BigInteger("-fedcba987654321", 16) },
      { BigInteger.ZERO, BigInteger.valueOf(77) },
      { BigInteger.valueOf(-5), BigInteger.ZERO } };

  /**
   * Checks the six multiplier calls and the curve's three methods against i * P + j * Q computed
   * one product at a time.
   */
  private static void assertAllCalls(EllipticCurve curve, BigInteger n,
      Class<? extends TwoBasePointMultiplier> expectedType) {
    ECPoint g = curve.getGenerator();
    // Q is a fixed multiple of g rather than an independent point.
    ECPoint q = TestCurves.reference(g, new BigInteger("31415926535897932384626433", 16));
    TwoBasePointMultiplier multiplier =
        CurveAlgorithmProvider.getInstance().getSimultaneousPointMultiplier(curve);
    assertEquals(expectedType, multiplier.getClass());
    multiplier.setFirstBase(g);
    multiplier.setSecondBase(q);
    for (BigInteger[] pair : SCALAR_PAIRS) {
      // Each first scalar is also tried plus n; since n G is neutral, the expected point stays the
      // same.
      for (BigInteger i : new BigInteger[] { pair[0], pair[0].add(n) }) {
        BigInteger j = pair[1];
        ECPoint expected = TestCurves.reference(g, i).addPoint(TestCurves.reference(q, j));
        String label = curve.getClass().getSimpleName() + " i=" + i + " j=" + j;
        assertEquals(expected, multiplier.multiplyAndAdd(g, i, q, j), label);
        assertEquals(expected, multiplier.multiplyBaseAndAdd(i, q, j), label);
        assertEquals(expected, multiplier.multiplyBases(i, j), label);
        assertEquals(expected, multiplier.multiplySum(new BigInteger[] { i, j },
            new ECPoint[] { g, q }), label);
        assertEquals(expected, curve.multiplySimultaneously(g, i, q, j), label);
        assertEquals(expected, curve.multiplySimultaneouslyWithPrecomputedPoint(i, q, j), label);
        assertEquals(expected, curve.multiplySimultaneously(new BigInteger[] { i, j },
            new ECPoint[] { g, q }), label);
      }
    }
  }

  @Test
  void koblitzCurvesGetTheTauAdicMultiplier() {
    for (TestCurves params : new TestCurves[] { TestCurves.K163, TestCurves.K233 }) {
      for (CoordinateSystem system : CoordinateSystem.values()) {
        // Every coordinate system of a Koblitz curve from the provider is expected to give
        // TwoBaseMultiplier.
        assertAllCalls(params.koblitz(system), params.n, TwoBaseMultiplier.class);
      }
    }
  }

  @Test
  void affineCurvesWithFrobeniusGetTheJointMultiplier() {
    for (TestCurves params : new TestCurves[] { TestCurves.K163, TestCurves.K233 }) {
      // The same parameters as a plain affine BinaryCurveBase, whose a and b allow the Frobenius
      // map, are expected to give JointWnafMultiplier.
      assertAllCalls(params.affine(), params.n, JointWnafMultiplier.class);
    }
  }

  @Test
  void otherCurvesGetTheGenericMultiplier() {
    // B163's b is not 1, so the Frobenius condition of BinaryCurveBase fails and the generic
    // multiplier is expected.
    assertAllCalls(TestCurves.B163.affine(), TestCurves.B163.n, TwoBaseMultiplierGeneric.class);
  }
}
