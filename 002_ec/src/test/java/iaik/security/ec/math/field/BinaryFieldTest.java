/*
 * Checks solving z^2 + z = c through the table path for six standard polynomials. It also checks
 * the half-trace fallback, used when no table exists or the table belongs to another polynomial,
 * and inversion including the zero case. Every tested degree is odd, which the half-trace
 * computation needs.
 */
package iaik.security.ec.math.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BinaryFieldTest {

  private static BigInteger poly(int... exponents) {
    BigInteger p = BigInteger.ZERO;
    for (int e : exponents) {
      p = p.setBit(e);
    }
    return p;
  }

  /**
   * For odd m, Tr(1) = 1, so exactly one of c and c + 1 has trace 0 and a solution.
   */
  private static void assertSolves(BinaryField field) {
    Random random = new Random(field.getM());
    BinaryFieldElement one = field.newElement(BigInteger.ONE);
    for (int i = 0; i < 20; i++) {
      // Seeding with m makes the 20 values of c the same on every run.
      BinaryFieldElement c = field.newElement(new BigInteger(field.getM(), random));
      BinaryFieldElement z = field.solveQuadraticEquation(c);
      BinaryFieldElement other = field.solveQuadraticEquation(c.clone().add(one));
      assertTrue(z == null ^ other == null, "m=" + field.getM());
      // When c has no solution, c + 1 is the solvable one, so c is moved to c + 1 before the
      // check.
      if (z == null) {
        z = other;
        c.add(one);
      }
      assertEquals(c, z.squareOutOfPlace().add(z), "m=" + field.getM());
    }
  }

  @Test
  void solvesWithTheTableOfEachStandardPolynomial() {
    BigInteger[] polynomials = { poly(163, 7, 6, 3, 0), poly(193, 15, 0), poly(233, 74, 0),
        poly(283, 12, 7, 5, 0), poly(409, 87, 0), poly(571, 10, 5, 2, 0) };
    for (BigInteger polynomial : polynomials) {
      BinaryField field = new BinaryField(polynomial);
      long[][][] table = new AlgorithmLoader().getHalfTraceTable(field.getM());
      // The table fetched by degree must pass the solver's row check for this field, or null would
      // come back.
      assertNotNull(new AlgorithmLoader().getFastBinaryEquationSolver(field, table[0], table[1]));
      assertSolves(field);
    }
  }

  @Test
  void solvesWithoutATable() {
    assertNull(new AlgorithmLoader().getHalfTraceTable(127));
    // With no table for degree 127, solveQuadraticEquation falls back to the half-trace method.
    assertSolves(new BinaryField(poly(127, 1, 0)));
  }

  @Test
  void refusesTheTableOfAnotherPolynomialAndFallsBack() {
    BinaryField field = new BinaryField(poly(233, 159, 0));
    // The table built for x^233 + x^74 + 1 fails the row check for this polynomial. Because
    // solveQuadraticEquation looks tables up by degree alone, the field must then fall back to the
    // half-trace method.
    assertNull(new AlgorithmLoader().getFastBinaryEquationSolver(field, HalfTrace233.TABLE[0],
        HalfTrace233.TABLE[1]));
    assertSolves(field);
  }

  @Test
  void inversionAndZero() {
    BinaryField field = new BinaryField(poly(163, 7, 6, 3, 0));
    BinaryFieldElement c = field.newElement(new BigInteger("02FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE8", 16));
    // invert works on a clone, so c is still there to multiply back.
    assertTrue(c.clone().invert().multiply(c).isOne());
    assertThrows(ArithmeticException.class, () -> field.newElement(BigInteger.ZERO).invert());
  }
}
