package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Tau-adic arithmetic of a Koblitz curve in Z[tau], tau^2 = mu tau - 2: the partial reduction of
 * scalars modulo (tau^m - 1) / (tau - 1), and their tau-adic expansions.
 */
final class CurveCache {

  private final BinaryCurve curve;

  CurveCache(BinaryCurve curve) {
    this.curve = curve;
  }

  /**
   * @return r0 + r1 tau of small norm with r0 + r1 tau = k modulo delta = d0 + d1 tau, which acts
   *     as k on the points of prime order.
   */
  BigInteger[] reduceScalar(BigInteger k) {
    BigInteger mu = BigInteger.valueOf(curve.getMu());
    BigInteger s0 = curve.getLucasU();
    BigInteger s1 = curve.getLucasV();
    // delta = d0 + d1 tau is built from the Lucas values s0 and s1. Its conjugate d0 + mu d1 - d1
    // tau is s0 + s1 tau.
    BigInteger d0 = s0.add(mu.multiply(s1));
    BigInteger d1 = s1.negate();
    // k / delta = k (s0 + s1 tau) / N(delta). The norm of delta is the prime order n.
    BigInteger[] q = round(k.multiply(s0), k.multiply(s1), curve.getOrder());
    // This is r = k - q delta, expanded with tau^2 = mu tau - 2.
    BigInteger r0 = k.subtract(d0.multiply(q[0])).add(d1.multiply(q[1]).shiftLeft(1));
    BigInteger r1 = d1.multiply(q[0]).add(d0.multiply(q[1])).add(mu.multiply(d1).multiply(q[1]))
        .negate();
    return new BigInteger[] { r0, r1 };
  }

  /**
   * @return the tau-adic digits (0 or 1) of r[0] + r[1] tau, least significant first.
   */
  int[] recodeScalar(BigInteger[] r) {
    return expand(r[0], r[1], false);
  }

  /**
   * @return the tau-adic NAF (digits -1, 0, 1) of r0 + r1 tau, least significant first.
   */
  int[] computeTauNaf(BigInteger r0, BigInteger r1) {
    return expand(r0, r1, true);
  }

  private int[] expand(BigInteger r0, BigInteger r1, boolean naf) {
    int mu = curve.getMu();
    int[] digits = new int[curve.getFieldDegree() + 4];
    int i = 0;
    // A zero input leaves the loop at once and yields an empty digit array.
    while (r0.signum() != 0 || r1.signum() != 0) {
      int digit = 0;
      // When r0 is even, tau divides r0 + r1 tau and the digit is 0. Example for the NAF: r0 = 3,
      // r1 = 0 gives 3 mod 4 = 3, so the digit is -1 and r0 becomes 4.
      if (r0.testBit(0)) {
        // the NAF digit u = 2 - ((r0 - 2 r1) mod 4) leaves the next digit zero
        digit = naf ? 2 - r0.subtract(r1.shiftLeft(1)).mod(Constants.BIG_4).intValue() : 1;
        r0 = r0.subtract(BigInteger.valueOf(digit));
      }
      if (i == digits.length) {
        digits = Arrays.copyOf(digits, 2 * i);
      }
      digits[i++] = digit;
      // (r0 + r1 tau) / tau = (mu r0 / 2 + r1) - (r0 / 2) tau
      BigInteger half = r0.shiftRight(1);
      // This is mu * half, with mu = 1 or -1 as on a Koblitz curve.
      r0 = (mu < 0 ? half.negate() : half).add(r1);
      r1 = half.negate();
    }
    return Arrays.copyOf(digits, i);
  }

  /**
   * @return the representative of i modulo tau^w = u + v tau (modulus = 2^w), i - q tau^w with q
   *     the rounded quotient i / tau^w.
   */
  BigInteger[] computeDigitRepresentative(BigInteger u, BigInteger v, BigInteger modulus,
      BigInteger i) {
    // The result lies in the same residue class as i modulo tau^w, and has a small norm.
    BigInteger mu = BigInteger.valueOf(curve.getMu());
    // i / (u + v tau) = i (u + mu v - v tau) / 2^w
    BigInteger[] q = round(i.multiply(u.add(mu.multiply(v))), i.multiply(v).negate(), modulus);
    // This is i - q (u + v tau), expanded with tau^2 = mu tau - 2 as in reduceScalar.
    BigInteger r0 = i.subtract(q[0].multiply(u)).add(q[1].multiply(v).shiftLeft(1));
    BigInteger r1 = q[0].multiply(v).add(q[1].multiply(u)).add(mu.multiply(q[1]).multiply(v))
        .negate();
    return new BigInteger[] { r0, r1 };
  }

  /**
   * Rounds l0 + l1 tau, l_i = n_i / d with d > 0, to an element of Z[tau] close in norm.
   */
  private BigInteger[] round(BigInteger n0, BigInteger n1, BigInteger d) {
    BigInteger mu = BigInteger.valueOf(curve.getMu());
    // f_i = floor(l_i + 1/2); the errors e_i = l_i - f_i are kept as numerators over d
    BigInteger f0 = floor(n0.shiftLeft(1).add(d), d.shiftLeft(1));
    BigInteger f1 = floor(n1.shiftLeft(1).add(d), d.shiftLeft(1));
    BigInteger e0 = n0.subtract(f0.multiply(d));
    BigInteger e1 = n1.subtract(f1.multiply(d));
    BigInteger e = e0.shiftLeft(1).add(mu.multiply(e1));
    BigInteger e3 = e0.subtract(mu.multiply(e1).multiply(Constants.BIG_3));
    BigInteger e4 = e0.add(mu.multiply(e1).shiftLeft(2));
    BigInteger h0 = Constants.BIG_0;
    BigInteger h1 = Constants.BIG_0;
    // The tests on e, e3 and e4 locate the error (e0, e1) within a region around zero. When the
    // error falls outside it, f0 moves by 1 or -1, or f1 moves by mu or -mu, toward the nearer
    // element.
    if (e.compareTo(d) >= 0) {
      if (e3.compareTo(d.negate()) < 0) {
        h1 = mu;
      } else {
        h0 = Constants.BIG_1;
      }
    } else if (e4.compareTo(d.shiftLeft(1)) >= 0) {
      h1 = mu;
    }
    if (e.compareTo(d.negate()) < 0) {
      if (e3.compareTo(d) >= 0) {
        h1 = mu.negate();
      } else {
        h0 = Constants.BIG_M1;
      }
    } else if (e4.compareTo(d.shiftLeft(1).negate()) < 0) {
      h1 = mu.negate();
    }
    return new BigInteger[] { f0.add(h0), f1.add(h1) };
  }

  /**
   * BigInteger division truncates toward zero. With b > 0, a negative remainder means a was below
   * a multiple of b, so 1 is subtracted. Example: floor(-7, 2) gives -3 with remainder -1, so the
   * result is -4.
   */
  private static BigInteger floor(BigInteger a, BigInteger b) {
    BigInteger[] qr = a.divideAndRemainder(b);
    return qr[1].signum() < 0 ? qr[0].subtract(Constants.BIG_1) : qr[0];
  }
}
