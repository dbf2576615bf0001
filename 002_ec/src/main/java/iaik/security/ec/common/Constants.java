/*
 * Holds the small BigInteger constants from -5 to 5, so code can share them instead of creating
 * new ones.
 */
package iaik.security.ec.common;

import java.math.BigInteger;

/**
 * Frequently used BigInteger constants.
 */
public final class Constants {

  public static final BigInteger BIG_0 = BigInteger.ZERO;
  public static final BigInteger BIG_1 = BigInteger.ONE;
  public static final BigInteger BIG_2 = BigInteger.TWO;
  public static final BigInteger BIG_3 = BigInteger.valueOf(3);
  public static final BigInteger BIG_4 = BigInteger.valueOf(4);
  public static final BigInteger BIG_5 = BigInteger.valueOf(5);
  public static final BigInteger BIG_M1 = BigInteger.valueOf(-1);
  public static final BigInteger BIG_M2 = BigInteger.valueOf(-2);
  public static final BigInteger BIG_M3 = BigInteger.valueOf(-3);
  public static final BigInteger BIG_M4 = BigInteger.valueOf(-4);
  public static final BigInteger BIG_M5 = BigInteger.valueOf(-5);

  /**
   * The private constructor keeps the class from being instantiated, so it only holds constants.
   */
  private Constants() {
  }
}
