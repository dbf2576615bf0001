package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^163) with the polynomial x^163 + x^7 + x^6 + x^3 + 1.
 */
final class HalfTrace163 {

  /**
   * Computed on first class initialization: 163 half-traces of three words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(163, 7, 6, 3, 0);

  private HalfTrace163() {
  }
}
