package iaik.security.ec.provider;

/**
 * ECCelerate addon class.
 */
public final class ECCelerateAddon
{

  /**
   * Creates a new instance of this addon.
   */
  ECCelerateAddon ()
  {
  }

  /**
   * Get the version of the addon implementation.
   *
   * @return the version of the addon implementation.
   */
  @Override
  public String toString ()
  {
    // The version string is returned as a fixed literal.
    return "4.03";
  }

  /**
   * Get the optimization level.
   *
   * @return the optimization level.
   * @deprecated Use {@link ECCelerate#getOptimizationLevel} instead.
   */
  @Deprecated
  public static OptimizationLevel getOptimizationLevel()
  {
    // Delegates to ECCelerate, so both accessors read and write the same setting.
    return ECCelerate.getOptimizationLevel();
  }

  /**
   * Set the optimization level.
   *
   * @param optimizationLevel the new optimization level.
   * @deprecated Use {@link ECCelerate#setOptimizationLevel} instead.
   */
  @Deprecated
  public static void setOptimizationLevel (final OptimizationLevel optimizationLevel)
  {
    ECCelerate.setOptimizationLevel(optimizationLevel);
  }

}
