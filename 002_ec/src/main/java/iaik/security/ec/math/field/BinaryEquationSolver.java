package iaik.security.ec.math.field;

/**
 * Solves the quadratic equation z^2 + z = c in a binary field.
 */
interface BinaryEquationSolver {

  /**
   * @return a solution z, or null if there is none.
   */
  BinaryFieldElement solveQuadraticEquation(BinaryFieldElement c);
}
