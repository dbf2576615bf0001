/*
 * Supplies precomputed half-trace tables chosen by binary field degree and builds the fast binary
 * equation solver. Both methods report an unsupported case by returning null, so callers must
 * check for null.
 */
package iaik.security.ec.math.field;

/**
 * This class provides methods for obtaining field algorithm objects.
 */
public final class AlgorithmLoader implements FieldAlgorithmProvider
{

  AlgorithmLoader()
  {
  }

  /**
   * {@inheritDoc FieldAlgorithmProvider}
   */
  @Override
  public long[][][] getHalfTraceTable (final int fieldDegree)
  {
    long[][][] result = null;
    // Only degrees 163, 193, 233, 283, 409 and 571 have tables; any other degree, e.g. 191,
    // returns null.
    switch (fieldDegree) {
      case 163:
        result = HalfTrace163.TABLE;
        break;
      case 193:
        result = HalfTrace193.TABLE;
        break;
      case 233:
        result = HalfTrace233.TABLE;
        break;
      case 283:
        result = HalfTrace283.TABLE;
        break;
      case 409:
        result = HalfTrace409.TABLE;
        break;
      case 571:
        result = HalfTrace571.TABLE;
        break;
    }
    return result;
  }

  /**
   * {@inheritDoc FieldAlgorithmProvider}
   */
  @Override
  public BinaryEquationSolver getFastBinaryEquationSolver (final BinaryField field,
                                                             final long[][] table,
                                                             final long[][] invTable)
  {
    // Any Exception from the solver constructor is caught here, so a failed construction returns
    // null instead of propagating.
    try {
      return new FastBinaryEquationSolver(field, table, invTable);
    } catch (Exception e) {
      // no fast solver available; null is returned
    }
    return null;
  }
}
