package iaik.security.ec.math.field;

/**
 * Half-trace and trace tables of GF(2^193) with the polynomial x^193 + x^15 + 1.
 */
final class HalfTrace193 {

  /**
   * Computed on first class initialization: 193 half-traces of four words each.
   */
  static final long[][][] TABLE = FastBinaryEquationSolver.createTables(193, 15, 0);

  private HalfTrace193() {
  }
}
