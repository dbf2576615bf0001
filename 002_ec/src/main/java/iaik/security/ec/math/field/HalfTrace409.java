package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^409) with the polynomial x^409 + x^87 + 1.
 */
final class HalfTrace409 {

  /**
   * Computed on first class initialization: 409 half-traces of seven words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(409, 87, 0);

  private HalfTrace409() {
  }
}
