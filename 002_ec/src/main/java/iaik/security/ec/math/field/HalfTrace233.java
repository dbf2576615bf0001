package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^233) with the polynomial x^233 + x^74 + 1.
 */
final class HalfTrace233 {

  /**
   * Computed on first class initialization: 233 half-traces of four words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(233, 74, 0);

  private HalfTrace233() {
  }
}
