/*
 * Holds the n reduced words of an element and hands the arithmetic to its BinaryField. add changes
 * the words in place, while multiply, square and invert swap in the new array that the field
 * returns. Each of them returns this, so calls chain.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An element of a binary field. The arithmetic works in place and returns this element.
 */
public final class BinaryFieldElement implements Cloneable {

  private final BinaryField field;

  /**
   * Little-endian words of length n; add indexes the other element's words by this length.
   */
  long[] value;

  BinaryFieldElement(final BinaryField field, final long[] value) {
    this.field = field;
    this.value = value;
  }

  public BinaryField getField() {
    return field;
  }

  public BinaryFieldElement add(final BinaryFieldElement other) {
    BinaryField.xor(value, other.value);
    return this;
  }

  public BinaryFieldElement multiply(final BinaryFieldElement other) {
    value = field.multiply(value, other.value);
    return this;
  }

  public BinaryFieldElement square() {
    value = field.square(value);
    return this;
  }

  /**
   * Leaves this element unchanged, so a caller can form z^2 + z while still holding z.
   */
  public BinaryFieldElement squareOutOfPlace() {
    return new BinaryFieldElement(field, field.square(value));
  }

  public BinaryFieldElement invert() {
    value = field.invert(value);
    return this;
  }

  public boolean isZero() {
    for (final long word : value) {
      if (word != 0) {
        return false;
      }
    }
    return true;
  }

  public boolean isOne() {
    return BinaryField.isOne(value);
  }

  /**
   * Works down from the top word, reading each as unsigned, so a set bit 63 never turns the value
   * negative.
   */
  public BigInteger toBigInteger() {
    BigInteger result = BigInteger.ZERO;
    for (int i = value.length - 1; i >= 0; i--) {
      result = result.shiftLeft(64).or(new BigInteger(Long.toUnsignedString(value[i])));
    }
    return result;
  }

  @Override
  public BinaryFieldElement clone() {
    return new BinaryFieldElement(field, value.clone());
  }

  @Override
  public boolean equals(final Object other) {
    // Only the degree is compared, not the polynomial, so elements of two fields of equal degree
    // are equal when their words match.
    return other instanceof BinaryFieldElement
        && ((BinaryFieldElement) other).field.getM() == field.getM()
        && Arrays.equals(((BinaryFieldElement) other).value, value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public String toString() {
    return toBigInteger().toString(16);
  }
}
