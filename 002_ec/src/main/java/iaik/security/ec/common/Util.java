package iaik.security.ec.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Helper methods for the elliptic curve arithmetic.
 */
public final class Util {

  private Util() {
  }

  /**
   * Computes the square root of the given non-negative integer.
   *
   * @param value the integer.
   * @return its square root, with enough digits to round it to an integer.
   */
  public static BigDecimal sqrt(BigInteger value) {
    // The precision is the decimal digit count of value plus 2, and the root has about half as
    // many digits. For example, 1000000 gives a precision of 9 for a root of 1000. A negative
    // value makes BigDecimal.sqrt throw.
    return new BigDecimal(value).sqrt(new MathContext(value.toString().length() + 2));
  }
}
