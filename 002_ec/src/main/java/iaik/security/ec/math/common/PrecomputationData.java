package iaik.security.ec.math.common;

/**
 * Data that a point multiplier precomputes once for a point and reuses for every scalar.
 */
public interface PrecomputationData {

  /**
   * @return the number of precomputed values.
   */
  int getDataSize();

  /**
   * @return the value the data was computed for.
   */
  Object getOriginalValue();

  /**
   * @return the precomputed values.
   */
  Object getData();
}
