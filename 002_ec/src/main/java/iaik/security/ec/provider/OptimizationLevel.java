package iaik.security.ec.provider;

/**
 * How much memory the point multipliers may spend on precomputed tables to gain speed.
 */
public enum OptimizationLevel {
  /**
   * At this level the tests expect tau-adic width 3 and window width 4.
   */
  LIMITED_MEMORY,
  MEMORY,
  SPEED,
  IMPROVED_SPEED,
  FULL_SPEED
}
