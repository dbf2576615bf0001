package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The binary field GF(2^m), defined by its reduction polynomial. Elements are polynomials of
 * degree below m, held as little-endian 64-bit words.
 */
public final class BinaryField {

  private final int m;

  /** Number of words of an element. */
  final int n;

  /** Exponents of the reduction polynomial below m. */
  private final int[] terms;

  /** The reduction polynomial, in n + 1 words. */
  private final long[] polynomial;

  private BinaryEquationSolver solver;

  /**
   * Creates the field.
   *
   * @param reductionPolynomial the irreducible polynomial, with bit m set for GF(2^m).
   */
  public BinaryField(final BigInteger reductionPolynomial) {
    // For x^163 + x^7 + x^6 + x^3 + 1 the bit length is 164, so m = 163 and n = 3.
    this.m = reductionPolynomial.bitLength() - 1;
    this.n = (m + 63) >>> 6;
    // One word more than an element: for m = 128, n = 2 and bit 128 lies in word 2.
    this.polynomial = toWords(reductionPolynomial, n + 1);
    this.terms = new int[reductionPolynomial.bitCount() - 1];
    for (int i = 0, k = 0; i < m; i++) {
      if (reductionPolynomial.testBit(i)) {
        terms[k++] = i;
      }
    }
  }

  /**
   * @return the degree m of the field.
   */
  public int getM() {
    return m;
  }

  /**
   * @return the size of the field in bits, m.
   */
  public int getFieldSize() {
    return m;
  }

  /**
   * Creates a field element from the polynomial whose coefficients are the bits of the value.
   *
   * @param value the non-negative integer.
   * @return the element, reduced modulo the reduction polynomial.
   */
  public BinaryFieldElement newElement(final BigInteger value) {
    // Wide enough for the whole value, so bits at or above m are folded in rather than dropped.
    return new BinaryFieldElement(this, reduce(toWords(value, Math.max(n, (value.bitLength() + 63) >>> 6))));
  }

  /**
   * Solves z^2 + z = c.
   *
   * @param c the right-hand side.
   * @return a solution z, or null if there is none (the trace of c is 1).
   */
  public BinaryFieldElement solveQuadraticEquation(final BinaryFieldElement c) {
    if (solver == null) {
      // The table is used only if the loader has one for m and the fast solver accepts it for this
      // polynomial. Otherwise half-traces are computed on each call.
      final AlgorithmLoader loader = new AlgorithmLoader();
      final long[][][] table = loader.getHalfTraceTable(m);
      final BinaryEquationSolver fast = (table == null) ? null
          : loader.getFastBinaryEquationSolver(this, table[0], table[1]);
      solver = (fast != null) ? fast : this::solveByHalfTrace;
    }
    return solver.solveQuadraticEquation(c);
  }

  private BinaryFieldElement solveByHalfTrace(final BinaryFieldElement c) {
    final BinaryFieldElement z = halfTrace(c);
    // H(c)^2 + H(c) = c + Tr(c), so z solves the equation exactly when the trace of c is 0
    return z.squareOutOfPlace().add(z).equals(c) ? z : null;
  }

  /**
   * Computes the half-trace H(c) = sum of c^(4^i), i = 0..(m-1)/2, for odd m.
   */
  BinaryFieldElement halfTrace(final BinaryFieldElement c) {
    final BinaryFieldElement power = c.clone();
    final BinaryFieldElement sum = c.clone();
    // power is squared twice in place, so in round i it holds c^(4^i). For m = 163 the sum has 82
    // terms.
    for (int i = 1; i <= (m - 1) >>> 1; i++) {
      sum.add(power.square().square());
    }
    return sum;
  }

  long[] multiply(final long[] a, final long[] b) {
    final long[] product = new long[2 * n];
    // a shifted left by k bits, k = 0..63; each set bit k of word j adds it at word j
    final long[] shifted = Arrays.copyOf(a, n + 1);
    for (int k = 0; k < 64; k++) {
      for (int j = 0; j < n; j++) {
        if (((b[j] >>> k) & 1) != 0) {
          for (int i = 0; i <= n; i++) {
            product[i + j] ^= shifted[i];
          }
        }
      }
      // High word first, so each word reads its lower neighbour's top bit before that neighbour is
      // shifted.
      for (int i = n; i > 0; i--) {
        shifted[i] = (shifted[i] << 1) | (shifted[i - 1] >>> 63);
      }
      shifted[0] <<= 1;
    }
    return reduce(product);
  }

  long[] square(final long[] a) {
    final long[] result = new long[2 * n];
    for (int i = 0; i < n; i++) {
      result[2 * i] = spread(a[i]);
      result[2 * i + 1] = spread(a[i] >>> 32);
    }
    return reduce(result);
  }

  /**
   * Inverts a non-zero element with the binary extended Euclidean algorithm.
   */
  long[] invert(final long[] a) {
    // Zero would loop forever in divideByX, because its low bit stays 0.
    if (degree(a) < 0) {
      throw new ArithmeticException("zero has no inverse");
    }
    long[] u = Arrays.copyOf(a, n + 1);
    long[] v = polynomial.clone();
    long[] g1 = new long[n + 1];
    long[] g2 = new long[n + 1];
    g1[0] = 1;
    // invariants: a * g1 = u and a * g2 = v modulo the polynomial
    while (!isOne(u) && !isOne(v)) {
      divideByX(u, g1);
      divideByX(v, g2);
      if (degree(u) > degree(v)) {
        xor(u, v);
        xor(g1, g2);
      } else {
        xor(v, u);
        xor(g2, g1);
      }
    }
    return Arrays.copyOf(isOne(u) ? g1 : g2, n);
  }

  /**
   * Divides u by x while it is even, keeping g = u / a by dividing it too, modulo the polynomial.
   */
  private void divideByX(final long[] u, final long[] g) {
    while ((u[0] & 1) == 0) {
      shiftRight(u);
      // The polynomial has constant term 1, so adding it makes g even without changing g modulo
      // the polynomial.
      if ((g[0] & 1) != 0) {
        xor(g, polynomial);
      }
      shiftRight(g);
    }
  }

  /**
   * Reduces a polynomial of any length modulo the reduction polynomial.
   */
  long[] reduce(final long[] c) {
    final int top = m & 63;
    // j moves down only once word j is clear, because the carry into word + 1 can land back in
    // word j.
    for (int j = c.length - 1; j >= n - 1;) {
      long t = c[j];
      if (j == n - 1) {
        t = (top == 0) ? 0 : (t >>> top) << top;
      }
      if (t == 0) {
        j--;
        continue;
      }
      c[j] ^= t;
      // x^(m + s) = sum of x^(e + s) over the terms e of the polynomial
      final int s = 64 * j - m;
      for (final int e : terms) {
        final int p = s + e;
        final int word = p >> 6;
        final int bit = p & 63;
        // For m = 163 and j = 2, s = -35. With e = 0, p = -35 gives word -1, which is skipped, and
        // bit 29, so word 0 gets t >>> 35.
        if (word >= 0) {
          c[word] ^= t << bit;
        }
        if (bit != 0) {
          c[word + 1] ^= t >>> (64 - bit);
        }
      }
    }
    // Works in place when c has n words; a longer c comes back as an n-word copy.
    return (c.length == n) ? c : Arrays.copyOf(c, n);
  }

  static long[] toWords(final BigInteger value, final int length) {
    final long[] words = new long[length];
    for (int i = 0; i < length; i++) {
      words[i] = value.shiftRight(64 * i).longValue();
    }
    return words;
  }

  /**
   * Spreads the low 32 bits of x to the even bit positions, which squares them.
   */
  private static long spread(final long x) {
    long v = x & 0xFFFFFFFFL;
    v = (v | (v << 16)) & 0x0000FFFF0000FFFFL;
    v = (v | (v << 8)) & 0x00FF00FF00FF00FFL;
    v = (v | (v << 4)) & 0x0F0F0F0F0F0F0F0FL;
    v = (v | (v << 2)) & 0x3333333333333333L;
    return (v | (v << 1)) & 0x5555555555555555L;
  }

  private static int degree(final long[] a) {
    for (int i = a.length - 1; i >= 0; i--) {
      if (a[i] != 0) {
        return 64 * i + 63 - Long.numberOfLeadingZeros(a[i]);
      }
    }
    return -1;
  }

  static boolean isOne(final long[] a) {
    return a[0] == 1 && degree(a) == 0;
  }

  static void xor(final long[] a, final long[] b) {
    for (int i = 0; i < a.length; i++) {
      a[i] ^= b[i];
    }
  }

  private static void shiftRight(final long[] a) {
    for (int i = 0; i < a.length - 1; i++) {
      a[i] = (a[i] >>> 1) | (a[i + 1] << 63);
    }
    a[a.length - 1] >>>= 1;
  }
}
