/*
 * Builds each test curve's parameters from its polynomial, coefficients a and b, cofactor, order n
 * and generator coordinates. They are offered either as a Koblitz curve from the provider or as an
 * affine BinaryCurveBase. reference gives the expected k * P for all tests using nothing but
 * doubling and adding.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryField;

import java.math.BigInteger;

/**
 * The FIPS 186 curves of the tests, and plain double-and-add as the reference multiplication.
 */
final class TestCurves {

  /**
   * K163, K233 and K409 have b = 1 and a of 0 or 1, which BinaryCurveBase requires for the
   * Frobenius map; B163 shares the K163 polynomial but has another b.
   */
  static final TestCurves K163 = new TestCurves(poly(163, 7, 6, 3, 0), 1, "1", 2,
      "04000000000000000000020108A2E0CC0D99F8A5EF",
      "02FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE8", "0289070FB05D38FF58321F2E800536D538CCDAA3D9");

  static final TestCurves B163 = new TestCurves(poly(163, 7, 6, 3, 0), 1,
      "020A601907B8C953CA1481EB10512F78744A3205FD", 2, "040000000000000000000292FE77E70C12A4234C33",
      "03F0EBA16286A2D57EA0991168D4994637E8343E36", "00D51FBC6C71A0094FA2CDD545B11C5C0C797324F1");

  static final TestCurves K233 = new TestCurves(poly(233, 74, 0), 0, "1", 4,
      "8000000000000000000000000000069D5BB915BCD46EFB1AD5F173ABDF",
      "017232BA853A7E731AF129F22FF4149563A419C26BF50A4C9D6EEFAD6126",
      "01DB537DECE819B7F70F555A67C427A8CD9BF18AEB9B56E0C11056FAE6A3");

  static final TestCurves K409 = new TestCurves(poly(409, 87, 0), 0, "1", 4,
      "7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE5F83B2D4EA20400EC4557D5ED3E3E7CA5B4B5C83B8E01E5FCF",
      "0060F05F658F49C1AD3AB1890F7184210EFD0987E307C84C27ACCFB8F9F67CC2C460189EB5AAAA62EE222EB1B35540CFE9023746",
      "01E369050B7C4E42ACBA1DACBF04299C3460782F918EA427E6325165E9EA10E3DA5F6C42E9C55215AA9CA27A5863EC48D8E0286B");

  final BinaryField field;
  final BigInteger a;
  final BigInteger b;
  final BigInteger cofactor;
  final BigInteger n;
  final BigInteger gx;
  final BigInteger gy;

  /**
   * The strings are hexadecimal; a and the cofactor come in as small ints.
   */
  private TestCurves(BigInteger polynomial, int a, String b, int cofactor, String n, String gx,
      String gy) {
    this.field = new BinaryField(polynomial);
    this.a = BigInteger.valueOf(a);
    this.b = new BigInteger(b, 16);
    this.cofactor = BigInteger.valueOf(cofactor);
    this.n = new BigInteger(n, 16);
    this.gx = new BigInteger(gx, 16);
    this.gy = new BigInteger(gy, 16);
  }

  static BigInteger poly(int... exponents) {
    BigInteger p = BigInteger.ZERO;
    for (int e : exponents) {
      p = p.setBit(e);
    }
    return p;
  }

  EllipticCurve koblitz(EllipticCurve.CoordinateSystem system) {
    // Each call makes fresh generator elements from gx and gy.
    return CurveAlgorithmProvider.getInstance().getKoblitzCurve(system, field, a, b, n, cofactor,
        field.newElement(gx), field.newElement(gy));
  }

  BinaryCurveBase affine() {
    return new BinaryCurveBase(field, a, b, n,
        new BinaryPointCoords(field.newElement(gx), field.newElement(gy)));
  }

  /**
   * k * p by double-and-add on the bits of |k|, negated for k < 0.
   */
  static ECPoint reference(ECPoint p, BigInteger k) {
    // Starts from the neutral point and mutates it. For k = 5 (binary 101) it gives G, then 2 G,
    // then 4 G plus G = 5 G. For k = 0 the loop never runs and the neutral point is returned.
    ECPoint result = p.getCurve().getNeutralPoint();
    for (int i = k.abs().bitLength() - 1; i >= 0; i--) {
      result.doublePoint();
      if (k.abs().testBit(i)) {
        result.addPoint(p);
      }
    }
    return k.signum() < 0 ? result.negatePoint() : result;
  }
}
