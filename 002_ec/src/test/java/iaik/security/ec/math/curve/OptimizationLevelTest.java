package iaik.security.ec.math.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.security.ec.provider.ECCelerate;
import iaik.security.ec.provider.ECCelerateAddon;
import iaik.security.ec.provider.OptimizationLevel;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (surefire does not reuse forks), so the multipliers load after the
 * level is set.
 */
class OptimizationLevelTest {

  @Test
  @SuppressWarnings("deprecation")
  void theLevelSetFirstDecidesTheWindowWidths() {
    // Set through the deprecated addon setter; ECCelerate must report the same level.
    ECCelerateAddon.setOptimizationLevel(OptimizationLevel.LIMITED_MEMORY);
    assertEquals(OptimizationLevel.LIMITED_MEMORY, ECCelerate.getOptimizationLevel());

    // The first curve of this JVM, created only after the level is set.
    EllipticCurve curve = TestCurves.K409.koblitz(EllipticCurve.CoordinateSystem.AFFINE);
    curve.precompute(curve.getGenerator());
    // tau-adic width 3: 2^(3-2) points
    assertEquals(2, curve.getMultiplier().getPrecomputation().getDataSize());
    // The window multiplier needs its own precomputation of the generator.
    curve.setMultiplierType(EllipticCurve.MultiplierType.WINDOW);
    curve.precompute(curve.getGenerator());
    // window width 4: 2^4 points
    assertEquals(16, curve.getMultiplier().getPrecomputation().getDataSize());
  }
}
