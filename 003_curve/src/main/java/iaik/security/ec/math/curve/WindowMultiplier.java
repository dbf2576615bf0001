/*
 * Multiplies a fixed base point by a scalar with a single-table comb over recoded tau-adic digits.
 * setWindowWidth fixes the comb shape from the field size, and precompute builds one table of
 * 2^width points. multiply recodes the scalar through the curve's CurveCache, then makes one pass
 * per comb column. Each pass applies the Frobenius map to the running result and adds at most one
 * table entry.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

final class WindowMultiplier extends PointMultiplier2 {

  private final BinaryCurve curve;

  private final CurveCache scalarRecoder;

  /**
   * Fixed once from the library's optimization level: 4, 5, 9, 10 or 11, and 7 for any other
   * level.
   */
  private static int defaultWindowWidth;

  private int windowWidth, bitLength, digitCount, tableSize;

  // Static initializer block
  static {
    switch (ECCelerate.getOptimizationLevel()) {
    case LIMITED_MEMORY:
      defaultWindowWidth = 4;
      break;
    case MEMORY:
      defaultWindowWidth = 5;
      break;
    case SPEED:
      defaultWindowWidth = 9;
      break;
    case IMPROVED_SPEED:
      defaultWindowWidth = 10;
      break;
    case FULL_SPEED:
      defaultWindowWidth = 11;
      break;
    default:
      defaultWindowWidth = 7;
    }
  }

  public WindowMultiplier(BinaryCurve curve) {
    this.curve = curve;
    this.setWindowWidth(defaultWindowWidth);
    this.scalarRecoder = this.curve.getScalarRecoder();
  }

  public void setWindowWidth(int windowWidth) {
    // Check for unsupported window width
    if (windowWidth >= 32) {
      // 1 << 32 would wrap around in an int, so widths of 32 or more are refused.
      throw new IllegalArgumentException("Invalid value of w!");
    }
    // A different window width is specified
    if (windowWidth != this.windowWidth) {
      // Update bit length
      this.bitLength = this.curve.getField().getFieldSize() + 3;
      if (this.curve.getCoefficientA().isOne()) {
        ++this.bitLength;
      }
      // Set the data we use
      this.windowWidth = windowWidth;
      this.tableSize = 1 << windowWidth;
      // Recomputed only when the width changes; digitCount is bitLength / width rounded up. For
      // example, field size 571 with a = 0 gives bitLength 574, which at width 7 makes 82 columns.
      this.digitCount = (this.bitLength % windowWidth != 0) ? (this.bitLength
          / windowWidth + 1) : (this.bitLength / windowWidth);
    }
  }

  @Override
  public ECPoint multiply(PrecomputationData preComputed, BigInteger scalar) {
    BigInteger[] split = this.scalarRecoder.reduceScalar(scalar);

    int[] adjustedScalar = this.scalarRecoder.recodeScalar(split);

    ECPoint result = this.curve.getNeutralPoint();

    FixedWindowPrecomputationData preComputation = (FixedWindowPrecomputationData) preComputed;

    int spacing = preComputation.spacing;
    int levels = preComputation.levels;

    ECPoint[] pointTable = preComputation.getTable();

    final int upperLimit = adjustedScalar.length;

    // Runs spacing passes, about twice the Frobenius steps SignedWindowMultiplier needs at the
    // same width. Digit spacePosition + level * spacing supplies bit level of the table index,
    // only digits equal to 1 set a bit, and positions past the end count as zero.
    for (int spacePosition = spacing - 1; spacePosition >= 0; --spacePosition) {
      // Every earlier addition moves one Frobenius step further, so an entry added at column c
      // ends up advanced c times.
      result = this.curve.squareThreeCoordinates(result);

      int word = 0;
      for (int level = 0; level < levels; ++level) {
        if (spacePosition + level * spacing < upperLimit) {
          if (adjustedScalar[spacePosition + level * spacing] == 1) {
            word |= 1 << level;
          }
        }
      }

      if (word != 0) {
        result = result.mixedAddPoint(pointTable[word]);
      }
    }
    return result;
  }

  @Override
  PrecomputationData precompute(ECPoint point) {
    return new FixedWindowPrecomputationData(point, this.windowWidth,
        this.tableSize, this.digitCount);
  }

  private static final class FixedWindowPrecomputationData implements
      PrecomputationData {

    private final BinaryCurve curve;

    private final ECPoint[] precomputedTable;

    private final ECPoint basePoint;

    final int spacing, levels;

    public FixedWindowPrecomputationData(ECPoint basePoint, int windowWidth,
        int tableSize, int digitCount) {
      this.basePoint = basePoint;
      this.curve = (BinaryCurve) basePoint.getCurve();
      this.levels = windowWidth;
      this.spacing = digitCount;

      this.precomputedTable = this.buildTable(basePoint, tableSize);
    }

    /**
     * table[k] sums pPowers[b] over the set bits b of k, with pPowers[b] the base point after b *
     * spacing Frobenius steps; for example, at width 3, table[6] = pPowers[1] + pPowers[2].
     */
    private ECPoint[] buildTable(ECPoint p, int dataSize) {
      ECPoint[] table = new ECPoint[dataSize];
      ECPoint[] pPowers = new ECPoint[this.levels];

      ECPoint currentPoint = p;

      // First element
      pPowers[0] = currentPoint.scalePoint().clone();

      for (int i = 1; i < this.levels; ++i) {
        currentPoint = currentPoint.clone();

        // Apply the Frobenius map spacing times
        for (int t = 0; t < this.spacing; ++t) {
          currentPoint = this.curve.squareTwoCoordinates(currentPoint);
        }
        pPowers[i] = currentPoint;
      }

      // Fill up the array of precomputed points
      table[0] = this.curve.getNeutralPoint();
      table[1] = p.clone();

      for (int i = 1; i < this.levels; ++i) {
        int depth = 1 << i;

        // Points to the top of the table
        table[depth] = pPowers[i].clone();

        for (int j = 1; j < depth; ++j) {
          // Combine the lower entries with the i-th power
          table[depth + j] = table[j].clone().mixedAddPoint(pPowers[i]);
        }
      }

      // All points are now prepared for scaling
      return this.curve.scalePoints(table);
    }

    public int getDataSize() {
      return this.precomputedTable.length;
    }

    public ECPoint[] getTable() {
      return this.precomputedTable;
    }

    public ECPoint getBasePoint() {
      return this.basePoint;
    }

    /**
     * The base point and its table are what PrecomputationData exposes as the original value and
     * the data.
     */
    @Override
    public Object getOriginalValue() {
      return this.getBasePoint();
    }

    @Override
    public Object getData() {
      return this.getTable();
    }

  }

}
