package iaik.security.ec.math.field;

/**
 * Provides the algorithm objects of the binary fields.
 */
interface FieldAlgorithmProvider {

  /**
   * @param fieldDegree the degree m of the field.
   * @return the half-trace table and the trace table of the standard polynomial of that degree,
   *     or null if there are none.
   */
  long[][][] getHalfTraceTable(int fieldDegree);

  /**
   * @return a solver of z^2 + z = c on the given tables, or null if they do not fit the field.
   */
  BinaryEquationSolver getFastBinaryEquationSolver(BinaryField field, long[][] table,
                                                   long[][] invTable);
}
