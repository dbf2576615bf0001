package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Solves z^2 + z = c with a half-trace table: row i holds H(x^i), and H is linear, so H(c) is the
 * sum of the rows of the bits set in c. The trace table has bit i set when Tr(x^i) = 1.
 */
final class FastBinaryEquationSolver implements BinaryEquationSolver {

  private final BinaryField field;

  private final long[][] table;

  private final long[] traceBits;

  /**
   * @throws IllegalArgumentException if the tables are not those of the field.
   */
  FastBinaryEquationSolver(final BinaryField field, final long[][] table,
                           final long[][] invTable) {
    final int m = field.getM();
    // Only the first row of invTable is read: the trace bits, one per power x^i.
    if (table.length != m || invTable[0].length != field.n) {
      throw new IllegalArgumentException("Tables do not belong to the field");
    }
    // each row z must satisfy z^2 + z = x^i + Tr(x^i)
    for (int i = 0; i < m; i++) {
      final BinaryFieldElement z = new BinaryFieldElement(field, table[i].clone());
      final BinaryFieldElement expected = field.newElement(BigInteger.ONE.shiftLeft(i));
      // Tr(x^i) is 0 or 1, so it only flips the constant bit. Java shifts a long by i mod 64, so i
      // = 70 reads bit 6 of word 1.
      if (((invTable[0][i >>> 6] >>> i) & 1) != 0) {
        expected.value[0] ^= 1;
      }
      if (!z.squareOutOfPlace().add(z).equals(expected)) {
        throw new IllegalArgumentException("Tables do not belong to the field");
      }
    }
    this.field = field;
    this.table = table;
    this.traceBits = invTable[0];
  }

  @Override
  public BinaryFieldElement solveQuadraticEquation(final BinaryFieldElement c) {
    final long[] h = new long[field.n];
    long trace = 0;
    for (int i = 0; i < field.getM(); i++) {
      // Tr is linear, so the XOR of Tr(x^i) over the set bits of c is Tr(c).
      if (((c.value[i >>> 6] >>> i) & 1) != 0) {
        BinaryField.xor(h, table[i]);
        trace ^= (traceBits[i >>> 6] >>> i) & 1;
      }
    }
    return (trace == 0) ? new BinaryFieldElement(field, h) : null;
  }

  /**
   * Computes the half-trace table and the trace table of the field with the given polynomial.
   *
   * @param exponents the exponents of the terms of the reduction polynomial.
   */
  static long[][][] createTables(final int... exponents) {
    BigInteger polynomial = BigInteger.ZERO;
    for (final int e : exponents) {
      polynomial = polynomial.setBit(e);
    }
    final BinaryField field = new BinaryField(polynomial);
    final long[][] rows = new long[field.getM()][];
    final long[] traceBits = new long[field.n];
    for (int i = 0; i < rows.length; i++) {
      final BinaryFieldElement power = field.newElement(BigInteger.ONE.shiftLeft(i));
      final BinaryFieldElement h = field.halfTrace(power);
      // Only out-of-place operations follow on h, so this row stays as computed.
      rows[i] = h.value;
      // H(x^i)^2 + H(x^i) + x^i equals Tr(x^i), which is 0 or 1.
      if (h.squareOutOfPlace().add(h).add(power).isOne()) {
        traceBits[i >>> 6] |= 1L << i;
      }
    }
    // This is the shape the constructor expects: table[0] holds the rows and table[1][0] the trace
    // bits.
    return new long[][][] { rows, { traceBits } };
  }
}
