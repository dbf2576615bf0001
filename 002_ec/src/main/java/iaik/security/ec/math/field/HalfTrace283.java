package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^283) with the polynomial x^283 + x^12 + x^7 + x^5 + 1.
 */
final class HalfTrace283 {

  /**
   * Computed on first class initialization: 283 half-traces of five words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(283, 12, 7, 5, 0);

  private HalfTrace283() {
  }
}
