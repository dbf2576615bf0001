package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^571) with the polynomial x^571 + x^10 + x^5 + x^2 + 1.
 */
final class HalfTrace571 {

  /**
   * Computed on first class initialization: 571 half-traces of nine words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(571, 10, 5, 2, 0);

  private HalfTrace571() {
  }
}
