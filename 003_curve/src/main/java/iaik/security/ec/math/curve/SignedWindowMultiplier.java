/*
 * Multiplies a fixed base point by a scalar with a comb over recoded tau-adic digits, using two
 * tables to halve the number of Frobenius steps. setWindowWidth fixes the comb shape from the
 * field size, and precompute builds a WindowPrecomputationData for a point. multiply then recodes
 * the scalar through the curve's shared CurveCache and walks the comb columns. The data passed to
 * multiply must come from this class's own precompute, because multiply casts it to that private
 * type.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * Fixed-base window method with two precomputed tables
 */
final class SignedWindowMultiplier extends PointMultiplier2 {

  private final BinaryCurve curve;

  private final CurveCache scalarRecoder;

  /**
   * Set once per class from the library's optimization level: 4, 5, 9, 10 or 11 bits, and 7 for
   * any other level; each extra bit doubles both tables.
   */
  private static int defaultWindowWidth;

  private int windowWidth, bitLength, digitCount, halfDigitCount, tableSize;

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

  public SignedWindowMultiplier(BinaryCurve curve) {
    this.curve = curve;
    this.setWindowWidth(defaultWindowWidth);
    this.scalarRecoder = this.curve.getScalarRecoder();
  }

  public void setWindowWidth(int windowWidth) {
    // Check for unsupported window width
    if (windowWidth >= 32) {
      // Widths of 32 or more are rejected because 1 << windowWidth would wrap in an int.
      throw new IllegalArgumentException("Invalid value of w!");
    }

    // A different window width is specified
    if (windowWidth != this.windowWidth) {
      // Update bit length depending on the coefficient
      this.bitLength = this.curve.getField().getFieldSize() + 3;
      // Reached only when the width changes; the fields start at 0, so the constructor's first
      // call always gets here. A coefficient a equal to one adds one bit to bitLength.
      if (this.curve.getCoefficientA().isOne()) {
        ++this.bitLength;
      }
      // Set the data we use
      this.windowWidth = windowWidth;
      this.tableSize = 1 << windowWidth;
      // digitCount is bitLength / width rounded up, and halfDigitCount is digitCount / 2 rounded
      // up. For example, field size 409 with a = 1 gives bitLength 413, and width 7 then gives 59
      // and 30.
      this.digitCount = (this.bitLength % windowWidth != 0) ? (this.bitLength
          / windowWidth + 1) : (this.bitLength / windowWidth);
      this.halfDigitCount = (this.digitCount & 1) != 0 ? (this.digitCount >>> 1)
          + 1 : this.digitCount >>> 1;
    }
  }

  public ECPoint multiply(PrecomputationData preComputed, BigInteger scalar) {
    ECPoint result = this.curve.getNeutralPoint();

    WindowPrecomputationData preComputation = (WindowPrecomputationData) preComputed;

    int spacing = preComputation.spacing;
    int levels = preComputation.levels;
    int doublings = preComputation.doublings;

    ECPoint[][] preComputedPoints = preComputation.getTable();
    ECPoint[] pointTable = preComputedPoints[0];
    ECPoint[] pointTableSqrt = preComputedPoints[1];

    BigInteger[] split = this.scalarRecoder.reduceScalar(scalar);
    int[] adjustedScalar = this.scalarRecoder.recodeScalar(split);

    final int upperLimit = adjustedScalar.length;

    // The comb has levels rows of spacing digits, with digit i in row i / spacing and column i %
    // spacing. Each pass applies the Frobenius map to result, then takes column spacePosition from
    // the first table and column spacePosition + doublings from the second, so only doublings
    // passes are needed.
    for (int spacePosition = doublings - 1; spacePosition >= 0; --spacePosition) {
      result = this.curve.squareThreeCoordinates(result);

      int word1 = 0, word2 = 0;

      for (int level = 0; level < levels; ++level) {
        // Positions at or beyond the recoded length count as zero, and only digits equal to 1 set
        // a bit of the table index.
        if (spacePosition + level * spacing < upperLimit) {
          if (adjustedScalar[spacePosition + level * spacing] == 1) {
            word1 |= 1 << level;
          }
        }
        // With an odd digit count, the top pass would pair with column spacing, which lies outside
        // a row. For example, spacing 59 gives doublings 30, and at spacePosition 29 that column
        // is 59, so it is skipped.
        if (spacePosition + doublings != spacing) {
          if (spacePosition + doublings + level * spacing < upperLimit) {
            if (adjustedScalar[spacePosition + doublings + level * spacing] == 1) {
              word2 |= 1 << level;
            }
          }
        }
      }

      if (word1 != 0) {
        result = result.mixedAddPoint(pointTable[word1]);
      }
      if (word2 != 0) {
        result = result.mixedAddPoint(pointTableSqrt[word2]);
      }
    }
    return result;
  }

  WindowPrecomputationData createPrecomputationData(ECPoint point) {
    return new WindowPrecomputationData(point, this.windowWidth,
        this.tableSize, this.digitCount, this.halfDigitCount);
  }

  @Override
  PrecomputationData precompute(ECPoint point) {
    return this.createPrecomputationData(point);
  }

  private static final class WindowPrecomputationData implements
      PrecomputationData {

    private final BinaryCurve curve;

    private final ECPoint basePoint;

    private final int dataSize;

    final int doublings, spacing, levels;

    private final ECPoint[][] precomputedTable;

    public WindowPrecomputationData(ECPoint point, int windowWidth,
        int dataSize, int digitCount, int halfDigitCount) {

      this.basePoint = point;
      this.curve = (BinaryCurve) point.getCurve();
      this.dataSize = dataSize;
      this.levels = windowWidth;

      this.spacing = digitCount;
      this.doublings = halfDigitCount;

      this.precomputedTable = this.buildTable(point);
    }

    /**
     * Entry k of the first table sums pPowers[b] over the set bits b of k, where pPowers[b] is the
     * base point after b * spacing squareTwoCoordinates steps; for example, table[5] = table[1] +
     * pPowers[2].
     */
    private ECPoint[][] buildTable(ECPoint p) {
      ECPoint[] table = new ECPoint[this.dataSize];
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
      table = this.curve.scalePoints(table);

      // Each second-table entry is already advanced by doublings Frobenius steps. If it is added
      // at pass s, the later passes advance it s more steps, so it lands on column s + doublings.
      ECPoint[] pTwoPowers = new ECPoint[this.dataSize];

      // The first element is the neutral point
      pTwoPowers[0] = this.curve.getNeutralPoint();

      // Second table: apply the Frobenius map doublings times to each point
      for (int i = 1; i < this.dataSize; ++i) {
        ECPoint pi = table[i].clone();
        for (int t = 0; t < this.doublings; ++t) {
          pi = this.curve.squareTwoCoordinates(pi);
        }
        pTwoPowers[i] = pi;
      }

      return new ECPoint[][] { table, pTwoPowers };
    }

    public int getDataSize() {
      return this.dataSize;
    }

    public ECPoint[][] getTable() {
      return this.precomputedTable;
    }

    public ECPoint getBasePoint() {
      return this.basePoint;
    }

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
