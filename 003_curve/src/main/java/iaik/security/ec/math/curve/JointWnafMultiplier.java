package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * Implements simultaneous multiplication of two scalars on two points using WNAF. Each
 * scalar is decomposed into two smaller scalars, whose WNAF expansions are processed
 * together in a single loop of point doublings.
 */
final class JointWnafMultiplier implements TwoBasePointMultiplier {

	private static int defaultWidth;
	private static int defaultJointWidth;

	static {
		switch( ECCelerate.getOptimizationLevel() ) {
		case LIMITED_MEMORY:
			defaultWidth = 3;
			defaultJointWidth = 2; break;

		case MEMORY:
			defaultWidth = 4;
			defaultJointWidth = 3; break;

		case SPEED:
			defaultWidth = 11;
			defaultJointWidth = 5; break;

		case IMPROVED_SPEED:
			defaultWidth = 12;
			defaultJointWidth = 5; break;

		case FULL_SPEED:
			defaultWidth = 13;
			defaultJointWidth = 6; break;

		default:
			defaultWidth = 11;
			defaultJointWidth = 4;
		}
	}

	/** The CurveArithmetic to perform the basic group operations. */
	private final CurveArithmetic curve;

	/**
	 * Helper class to perform scalar splitting needed for 'efficiently computable'
	 * endomorphisms. The ScalarSplitter is used to split the input scalar integers
	 * into two smaller scalars for simultaneous multiplication.
	 */
	private final ScalarDecomposer scalarSplitter;

	private final int widthForBase;
	private final int widthForOther;

	private WnafTable basePrecomputation;
	private WnafTable otherPrecomputation;

	private TwoBaseMultiplierGeneric simultaneousMultiplier;

	public JointWnafMultiplier( final CurveArithmetic curve,
		final int widthBase, final int widthOther)
	{
		this.curve = curve;
		this.scalarSplitter = new ScalarDecomposer(curve.getOrder(), curve.getEndomorphismParameters());
		this.widthForBase = widthBase;
		this.widthForOther = widthOther;
	} // JointWnafMultiplier

	public JointWnafMultiplier( final CurveArithmetic curve ) {
		this( curve, defaultWidth, defaultJointWidth );
	} // JointWnafMultiplier

	@Override
	public ECPoint multiplyAndAdd( final ECPoint baseP, final BigInteger baseS,
		final ECPoint otherP, final BigInteger otherS )
	{
		final WnafTable baseWnafTable = createTable( baseP, this.widthForBase );
		final WnafTable otherWnafTable = createTable( otherP, this.widthForOther );
		return multiplyJoint( baseS, baseWnafTable, otherS, otherWnafTable );
	} // multiplyAndAdd

	@Override
	public ECPoint multiplyBaseAndAdd( final BigInteger baseS,
		final ECPoint otherP, final BigInteger otherS )
	{
		final WnafTable otherWnafTable = createTable( otherP, this.widthForOther );
		// basePrecomputation must have been set by setFirstBase beforehand, or a null table is
		// dereferenced.
		return multiplyJoint( baseS, this.basePrecomputation, otherS, otherWnafTable );
	} // multiplyBaseAndAdd

	@Override
	public ECPoint multiplyBases( final BigInteger baseS, final BigInteger otherS ) {
		// Both setFirstBase and setSecondBase must have been called before this method.
		return multiplyJoint( baseS, this.basePrecomputation, otherS,
			this.otherPrecomputation );
	} // multiplyBases

	@Override
	public ECPoint multiplySum( final BigInteger[] scalar, final ECPoint[] points) {
		// The simultaneous multiplier is created lazily, on the first call only.
		if ( this.simultaneousMultiplier == null ) {
			this.simultaneousMultiplier = new TwoBaseMultiplierGeneric( this.curve);
		}
		return this.simultaneousMultiplier.multiplySum( scalar, points );
	} // multiplySum

	private ECPoint multiplyJoint(
		final BigInteger k, final WnafTable table1,
		final BigInteger l, final WnafTable table2)
	{
		final ECPoint[][] p0 = table1.getPoints();
		final ECPoint[][] p1 = table2.getPoints();

		// Each scalar is split into two shorter halves for the endomorphism. The half-length
		// expansions roughly halve the number of doublings.
		final BigInteger[] splitK = this.scalarSplitter.decompose(k);
		final BigInteger[] splitL = this.scalarSplitter.decompose(l);
		// The WNAF is computed on the absolute value; negating the digits afterwards restores the
		// sign of the half scalar.
		final int[] wnafK0 = NafRecoder.computeWnaf(splitK[0].abs(), table1.width);
		final int[] wnafK1 = NafRecoder.computeWnaf(splitK[1].abs(), table1.width);
		final int[] wnafL0 = NafRecoder.computeWnaf(splitL[0].abs(), table2.width);
		final int[] wnafL1 = NafRecoder.computeWnaf(splitL[1].abs(), table2.width);

		final int kBound = wnafK0.length;
		final int kBound2 = wnafK1.length;
		final int lBound = wnafL0.length;
		final int lBound2 = wnafL1.length;

		if ( splitK[0].signum() < 0 ) {
			for (int i=0; i < kBound; ++i) wnafK0[i] = -wnafK0[i];
		}
		if ( splitL[0].signum() < 0 ) {
			for (int i=0; i < lBound; ++i) wnafL0[i] = -wnafL0[i];
		}
		if ( splitK[1].signum() < 0 ) {
			for (int i=0; i < kBound2; ++i) wnafK1[i] = -wnafK1[i];
		}
		if ( splitL[1].signum() < 0 ) {
			for (int i=0; i < lBound2; ++i) wnafL1[i] = -wnafL1[i];
		}

		// The expansions may differ in length, so each digit is read only while i is below that
		// expansion's own length.
		final int maxLen = Math.max(Math.max(kBound, kBound2), Math.max(lBound, lBound2));

		ECPoint r = this.curve.getNeutralPoint();		

		for (int i = maxLen - 1; i >= 0; --i) {
			r = r.doublePoint();

			int ki0, ki1, li0, li1;
			if (i < kBound && 0 != (ki0 = wnafK0[i])) {
				// Table row 0 holds the point's odd multiples and row 1 those of its endomorphic
				// image, matching the first and second half scalar.
				r = ( ki0 > 0 ) ? r.mixedAddPoint( p0[ 0 ][ (ki0 - 1) >>> 1 ] )
					: r.mixedSubtractPoint( p0[ 0 ][ (-ki0 - 1) >>> 1 ] );
			}
			if (i < kBound2 && 0 != (ki1 = wnafK1[i])) {
				r = ( ki1 > 0 ) ? r.mixedAddPoint( p0[ 1 ][ (ki1 - 1) >>> 1 ] )
					: r.mixedSubtractPoint( p0[ 1 ][ (-ki1 - 1) >>> 1 ] );
			}
			if (i < lBound && 0 != (li0 = wnafL0[i])) {
				r = ( li0 > 0 ) ? r.mixedAddPoint( p1[ 0 ][ (li0 - 1) >>> 1 ] )
					: r.mixedSubtractPoint( p1[ 0 ][ (-li0 - 1) >>> 1 ] );
			}
			if (i < lBound2 && 0 != (li1 = wnafL1[i])) {
				r = ( li1 > 0 ) ? r.mixedAddPoint( p1[ 1 ][ (li1 - 1) >>> 1 ] )
					: r.mixedSubtractPoint( p1[ 1 ][ (-li1 - 1) >>> 1 ] );
			}
		}

		return r;
	} // multiplyJoint

	public void setFirstBase( final ECPoint P ) {
		this.basePrecomputation = createTable( P, this.widthForBase );
	} // setFirstBase

	public void setSecondBase( final ECPoint Q ) {
		this.otherPrecomputation = createTable( Q, this.widthForOther );
	} // setSecondBase

	private WnafTable createTable( final ECPoint P, final int width ) {
		return new WnafTable( this.curve, P, width);
	} // createTable



	private static final class WnafTable implements PrecomputationData {
		final ECPoint[][] points;
		private final int size;
		final int width;

		/**
		 * Initializes this table for fast point multiplication. The odd multiples
		 * P, 3P, ..., (2^{w-1}-1)P of the point and of its endomorphic image are pre
		 * computed and stored in this WNAF-Table.
		 * 
		 * @param curve  The {@code CurveArithmetic} over which the Curve equation is
		 * 				defined.
		 * @param point The {@code ECPoint} for which the points shall be pre computed.
		 * @param width The window size for the Wnaf table.
		 */
		WnafTable(final CurveArithmetic curve, final ECPoint point, final int width)
		{
			this.width = width;
			// size = 2^(w-1) stores the odd multiples up to (2^w - 1)P, twice what a width-w WNAF
			// digit needs. For w = 4: 8 points, P..15P.
			this.size = 1 << (this.width - 1);

			// compute the odd multiples of the point and of its endomorphic image,
			// then scale all of them in one batch
			ECPoint[] p0 = buildOddPoints( curve, point, this.size );
			ECPoint endPoint = curve.applyEndomorphism(point.clone());
			ECPoint[] p1 = buildOddPoints(curve, endPoint, this.size);

			ECPoint[] all = new ECPoint[ this.size << 1 ];
			System.arraycopy( p0, 0, all, 0, this.size );
			System.arraycopy( p1, 0, all, this.size, this.size );

			// Both rows are normalized in a single batch, since one combined scaling is cheaper
			// than two.
			final ECPoint[] all_scaled = curve.scalePoints( all );
			System.arraycopy( all_scaled, 0, p0, 0, this.size );
			System.arraycopy( all_scaled, this.size, p1, 0, this.size );
			this.points = new ECPoint[][] { p0, p1 };
		} // WnafTable


		/**
		 * Pre computes the odd multiples of the given point.
		 * 
		 * @param curve	The {@code CurveArithmetic} used over which the
		 * 				Curve equation is defined
		 * @param P	The {@code ECPoint} for which the pre computed points
		 * 			shall be determined.
		 * @param size	The number of pre computed points.
		 * @return	An {@code ECPoint[]} of length 'size' holding the points
		 * 			P, 3*P, ..., (2*size-1)*P
		 */
		private static ECPoint[] buildOddPoints( final CurveArithmetic curve,
			ECPoint P, final int size)
		{
			final ECPoint[] pre_comp = new ECPoint[size];
			pre_comp[0] = P.clone();
			ECPoint D;
			int i;
			// For an unscaled P the loop starts at index 1. For a scaled P, the scaled doubling
			// and one mixed addition produce 3P first.
			if ( ! P.isScaled() ) {
				D = P.clone().doublePoint();
				i = 1;
			} else {
				D = curve.scaledDoublePoint( P.clone() );
				pre_comp[ 1 ] = D.clone().mixedAddPoint( P );
				i = 2;
			}
			for ( ; i < size; i++ ) {
				// Each step adds 2P: entry i = (2i+1)P.
				pre_comp[ i ] = pre_comp[ i - 1 ].clone().addPoint( D );
			}
			return pre_comp;
		} // buildOddPoints

		public ECPoint[][] getPoints() {
			return this.points;
		}

		public ECPoint getBasePoint() {
			return this.points[0][0];
		}

		@Override
		public int getDataSize() {
			return this.size;
		}

		@Override
		public Object getOriginalValue() {
			return getBasePoint();
		}

		@Override
		public Object getData() {
			return getPoints();
		}
	} // class WnafTable

}
