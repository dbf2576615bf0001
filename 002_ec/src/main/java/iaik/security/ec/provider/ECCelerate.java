package iaik.security.ec.provider;

/**
 * Settings of the elliptic curve library.
 */
public final class ECCelerate {

  /**
   * Starts as SPEED. The tests set LIMITED_MEMORY through ECCelerateAddon and expect to read it
   * back here.
   */
  private static OptimizationLevel optimizationLevel = OptimizationLevel.SPEED;

  private ECCelerate() {
  }

  /**
   * Get the optimization level.
   *
   * @return the optimization level.
   */
  public static OptimizationLevel getOptimizationLevel() {
    return optimizationLevel;
  }

  /**
   * Set the optimization level. The multipliers read it once, when their class is loaded, so it
   * must be set before the first curve is used.
   *
   * @param level the new optimization level.
   */
  public static void setOptimizationLevel(final OptimizationLevel level) {
    optimizationLevel = level;
  }
}
