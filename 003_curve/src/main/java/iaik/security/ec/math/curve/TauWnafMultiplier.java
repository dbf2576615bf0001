package iaik.security.ec.math.curve;

import static iaik.security.ec.common.Constants.BIG_0;
import static iaik.security.ec.common.Constants.BIG_1;
import static iaik.security.ec.common.Constants.BIG_2;
import static iaik.security.ec.common.Constants.BIG_3;
import static iaik.security.ec.common.Constants.BIG_4;
import static iaik.security.ec.common.Constants.BIG_5;
import static iaik.security.ec.common.Constants.BIG_M1;
import static iaik.security.ec.common.Constants.BIG_M2;
import static iaik.security.ec.common.Constants.BIG_M3;
import static iaik.security.ec.common.Constants.BIG_M4;
import static iaik.security.ec.common.Constants.BIG_M5;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * Multiplier specialized for Koblitz curves over binary fields, using the width-w 𝝉NAF method.
 * The 𝝉NAF recoding replaces the point doublings of the usual window methods with
 * applications of the Frobenius endomorphism 𝝉.
 */
final class TauWnafMultiplier extends PointMultiplier2
{
	private static int defaultWidth;
	private static int defaultWidthAlt;


	static {
		switch ( ECCelerate.getOptimizationLevel() ) {
		case LIMITED_MEMORY:
			defaultWidth = 3;
			defaultWidthAlt = 3; break;

		case MEMORY:
			defaultWidth = 3;
			defaultWidthAlt = 4; break;

		case SPEED:
			defaultWidth = 5;
			defaultWidthAlt = 8; break;

		case IMPROVED_SPEED:
			defaultWidth = 5;
			defaultWidthAlt = 9; break;

		case FULL_SPEED:
			defaultWidth = 6;
			defaultWidthAlt = 11; break;

		default:
			defaultWidth = 4;
			defaultWidthAlt = 7; break;
		}
	}


	// fixed values of the reduction constant for widths 3 to 6 if the curve's mu is positive
	private static final int[] positiveReductionConstants = new int[]{ 6, 6, 6, 38 };
	// fixed values of the reduction constant for widths 3 to 6 if the curve's mu is not positive
	private static final int[] negativeReductionConstants = new int[]{ 2, 10, 26, 26 };

	int windowWidth;
	private int quarterSize;
	private int windowRange;
	BigInteger tauModulus;
	BigInteger modMask;
	private int halfRange;

	private final BinaryCurve curve;
	private BigInteger[][] coefficientTable;
	private BigInteger reductionConstant;
	private final int lengthBound;
	private final boolean aIsZero;

	/**
	 * Fixed digit representatives (pairs of the coefficients of 1 and 𝝉) for the window
	 * widths 3 to 6, indexed by the odd digit value.
	 * 
	 * aZeroTable defines the values used, if 'a' of the curve equation is zero.
	 * The values are subtracted from (or added to) the scalar during the 𝝉NAF recoding.
	 */
	private static final BigInteger[][][] aZeroTable = new BigInteger[][][] {
		null,
		null,
		null,
		{
			null, { BIG_1, BIG_0 }, null, { BIG_1, BIG_1 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_M3, BIG_M1 },
			null, { BIG_M1, BIG_M1 }, null, { BIG_1, BIG_M1 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_M3, BIG_M1 }, null, { BIG_M1, BIG_M1 },
			null, { BIG_1, BIG_M1 }, null, { BIG_M3, BIG_M2 }, null, { BIG_M1, BIG_M2 },
			null, { BIG_1, BIG_M2 }, null, { BIG_1, BIG_3 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_3, BIG_0 }, null, { BIG_5, BIG_0 },
			null, { BIG_M5, BIG_M2 }, null, { BIG_M3, BIG_M2 }, null, { BIG_M1, BIG_M2 },
			null, { BIG_1, BIG_M2 }, null, { BIG_1, BIG_3 }, null, { BIG_3, BIG_3 },
			null, { BIG_5, BIG_3 }, null, { BIG_M3, BIG_M4 }, null, { BIG_M3, BIG_1 },
			null, { BIG_M1, BIG_1 }, null, { BIG_1, BIG_1 }, null, { BIG_3, BIG_1 },
			null, { BIG_5, BIG_1 }
		}
	};


	/**
	 * Fixed digit representatives (pairs of the coefficients of 1 and 𝝉) for the window
	 * widths 3 to 6, indexed by the odd digit value.
	 * 
	 * aOneTable defines the values used, if 'a' is not zero.
	 */
	private static final BigInteger[][][] aOneTable = new BigInteger[][][] {
		null,
		null,
		null,
		{
			null, { BIG_1, BIG_0 }, null, { BIG_1, BIG_M1 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_M3, BIG_1 }, null, { BIG_M1, BIG_1 },
			null, { BIG_1, BIG_1 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_M3, BIG_1 }, null, { BIG_M1, BIG_1 },
			null, { BIG_1, BIG_1 }, null, { BIG_M3, BIG_2 }, null, { BIG_M1, BIG_2 },
			null, { BIG_1, BIG_2 }, null, { BIG_1, BIG_M3 }
		},
		{
			null, { BIG_1, BIG_0 }, null, { BIG_3, BIG_0 }, null, { BIG_5, BIG_0 },
			null, { BIG_M5, BIG_2 }, null, { BIG_M3, BIG_2 }, null, { BIG_M1, BIG_2 },
			null, { BIG_1, BIG_2 }, null, { BIG_1, BIG_M3 }, null, { BIG_3, BIG_M3 },
			null, { BIG_5, BIG_M3 }, null, { BIG_M3, BIG_4 }, null, { BIG_M3, BIG_M1 },
			null, { BIG_M1, BIG_M1 }, null, { BIG_1, BIG_M1 }, null, { BIG_3, BIG_M1 },
			null, { BIG_5, BIG_M1 }
		}
	};

	public TauWnafMultiplier( final BinaryCurve curve, final boolean widerWindow ) {
		// The alternate, larger width is chosen when a wider window is requested.
		this( curve, widerWindow ? defaultWidthAlt : defaultWidth );
	} // TauWnafMultiplier


	/**
	 * Creates a new {@code TauWnafMultiplier}.
	 * 
	 * @param curve	The curve, this {@code TauWnafMultiplier} is used to multiply on.
	 * Only Koblitz curves on binary fields can be used as {@code curve}.
	 * @param windowWidth	The initial width of the window, that will be used
	 * during the scalar multiplication.
	 */
	public TauWnafMultiplier( final BinaryCurve curve, final int windowWidth ) {
		this.curve = curve;
		// Only 0 and 1 are expected for a; the value also enters lengthBound directly.
		final int a_value = this.curve.getCoefficientA().toBigInteger().intValue();
		this.aIsZero = ( a_value == 0 );
		this.lengthBound = this.curve.getFieldDegree() + a_value + 3;
		this.setWidth( windowWidth );
	} // TauWnafMultiplier


	@Override
	public ECPoint multiply( final PrecomputationData preComputed,
		final BigInteger multiplicator )
	{
		final Precomputation preComp = (Precomputation)preComputed;
		final int[] tauNaf = preComp.recode( multiplicator );

		ECPoint result = this.curve.getNeutralPoint();
		final ECPoint[] points = preComp.getPoints();
		int i = tauNaf.length - 1;

		while (i >= 0) {
			// squareThreeCoordinates applies the Frobenius map 𝝉 and plays the part of the
			// doubling in a binary expansion. Digits are consumed from the most significant end.
			result = this.curve.squareThreeCoordinates( result );
			final int digit = tauNaf[ i ];
			if ( digit != 0 ) {
				// Odd digit d selects points[(d-1)/2]: 1→0, 3→1, 5→2. The negative digit -d uses
				// the same entry through subtraction, so the table holds only the positive odd
				// representatives.
				result = ( digit > 0 ) ? result.mixedAddPoint( points[ (digit - 1) >>> 1 ])
					: result.mixedSubtractPoint( points[ (-digit - 1) >>> 1 ] );
			}
			i--;
		}

		return result;
	} // multiply

	@Override
	Precomputation createPrecomputation( final ECPoint point ) {
		return new Precomputation( point, this.curve, this.aIsZero,
			this.windowWidth, this.quarterSize, this.windowRange, this.tauModulus,
			this.modMask, this.halfRange, this.coefficientTable, this.reductionConstant,
			this.lengthBound
		);
	} // createPrecomputation

	public void setWidth(final int windowWidth) {
		// Widths 3 to 15 are accepted. Widths up to 6 use fixed tables and addition chains; larger
		// widths compute both at runtime.
		if ( windowWidth < 3 ) throw new IllegalArgumentException( "w is too small!" );
		if ( windowWidth > 15 ) throw new IllegalArgumentException( "w is too large!" );

		// An unchanged width keeps the derived fields as they are. A repeated call therefore costs
		// nothing.
		if ( windowWidth == this.windowWidth ) return;

		this.windowWidth = windowWidth;
		this.windowRange = 1 << windowWidth;
		this.tauModulus = BigInteger.valueOf( windowRange );
		this.modMask = tauModulus.subtract( BIG_1 );
		this.halfRange = 1 << (windowWidth - 1);
		// quarterSize = 2^(w-2) is the number of precomputed points, one per positive odd digit
		// below 2^(w-1). For w = 5: 8 points.
		this.quarterSize = 1 << (windowWidth - 2);

		// selectTable reads this.windowWidth, so it must run after the assignment above. For w > 6
		// the table is null and is filled later by buildGeneralPoints.
		this.coefficientTable = this.selectTable( windowWidth );
		// computeReductionConstant uses tauModulus and modMask, so it must run after they are set.
		this.reductionConstant = this.computeReductionConstant( windowWidth );
	} // setWidth


	/**
	 * Calculates the constant used to reduce an element of Z[𝝉] modulo 𝝉^w during
	 * the recoding, for the given window size.
	 * For window sizes up to 6 fixed values are used; otherwise the value is derived
	 * from the values of {@link CurveCoefficientCalculator#lucasSequence} and reduced
	 * modulo 2^w.
	 * 
	 * @param windowWidth	The width of the NAF-window, that will be used during
	 * the scalar multiplication
	 * 
	 * @return	The constant for the given window size.
	 */
	private BigInteger computeReductionConstant( final int windowWidth ) {
		// Index windowWidth - 3 maps widths 3..6 onto the four fixed constants.
		if ( windowWidth <= 6 ) {
			final int constant = this.curve.getMu() > 0 ? positiveReductionConstants[ windowWidth - 3 ]
				: negativeReductionConstants[ windowWidth - 3 ]
			;
			return BigInteger.valueOf( constant );
		}
		final BigInteger[] uv = CurveCoefficientCalculator.lucasSequence( windowWidth,
			this.curve.getMu(), false
		);
		final BigInteger modInv = uv[ 1 ].modInverse( this.tauModulus );
		// The constant is 2*u*v^-1 mod 2^w. v must be odd for the inverse modulo 2^w to exist.
		return uv[ 0 ].multiply( modInv ).shiftLeft( 1 ).and( this.modMask );
	} // computeReductionConstant


	/**
	 * Selects the fixed table of digit representatives for the given window size.
	 * 
	 * @param windowWidth	The window size for the 𝝉NAF expansion given in bits.
	 * 
	 * @return	The table for the given window size, or {@code null} if the
	 * window size is greater than 6.
	 */
	private BigInteger[][] selectTable( final int windowWidth ) {
		return (this.windowWidth <= 6) ?
			( (this.aIsZero) ? aZeroTable[ windowWidth ] : aOneTable[ windowWidth ] ) : null
		;
	} // selectTable

	@Override
	PrecomputationData precompute( final ECPoint point ) {
		return this.createPrecomputation( point );
	} // precompute



	/**
	 * Class representing the 𝝉NAF Point Multiplication precomputation for reuse.
	 */
	static final class Precomputation implements PrecomputationData {
		private final ECPoint[] points;
		private final CurveCache tauRecoder;
		private final int windowRange;
		private final BigInteger tauModulus;
		private final BigInteger modMask;
		private final int halfRange;
		private BigInteger[][] coefficientTable;
		private final BigInteger reductionConstant;
		private final int lengthBound;

		/**
		 * Whether the curve's mu is negative.
		 */
		private final boolean negativeMu;


		/**
		 * Creates a new {@code Precomputation}.
		 */
		public Precomputation( final ECPoint basePoint, final BinaryCurve curve,
			final boolean aIsZero, final int windowWidth, final int quarterSize,
			final int windowRange, final BigInteger tauModulus,
			final BigInteger modMask, final int halfRange,
			final BigInteger[][] coefficients, final BigInteger reductionConstant, final int length)
		{
			this.tauRecoder = curve.getScalarRecoder();
			this.windowRange = windowRange;
			this.tauModulus = tauModulus;
			this.modMask = modMask;
			this.halfRange = halfRange;
			this.coefficientTable = coefficients;
			this.reductionConstant = reductionConstant;
			// recode uses the sign of mu to select the sign in the division by 𝝉.
			this.negativeMu = (curve.getMu() < 0) ;
			this.lengthBound = length;

			this.points = this.buildPoints( curve, basePoint, windowWidth, quarterSize,
				aIsZero, curve.getMu()
			);
		}


		/**
		 * Pre-computes the {@code ECPoint}s for use in the multiplication.
		 * For the window sizes 3 to 6, fixed addition chains are used.
		 * Else, the points are calculated from the 𝝉NAF of each digit representative.
		 * 
		 * @param curve	The {@code BinaryCurve}, this pre-computation has been generated for.
		 * @param P	The {@code ECPoint} that will be multiplied on the {@code curve}.
		 * @param windowWidth The window size for the NAF representation.
		 * @param quarterSize The number of points to compute.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to zero.
		 * @param mu 	The constant μ for the {@code curve}.
		 * 
		 * @return	An {@code ECPoint} array of precomputed points used in the multiplication.
		 * The length is equal to 2^({@code windowWidth} - 2).
		 */
		private ECPoint[] buildPoints( final BinaryCurve curve, final ECPoint P,
			final int windowWidth, final int quarterSize,
			final boolean aIsZero, final int mu )
		{
			ECPoint[] possiblePoints = null;

			switch ( windowWidth ) {
			case 3: // two points
				possiblePoints = buildWidth3Points( curve, P, aIsZero );
				break;

			case 4: // four points
				possiblePoints = buildWidth4Points( curve, P, aIsZero );
				break;

			case 5: // eight points
				possiblePoints = buildWidth5Points( curve, P, aIsZero );
				break;

			case 6: // sixteen points
				possiblePoints = buildWidth6Points( curve, P, aIsZero );
				break;

			default:
				possiblePoints = this.buildGeneralPoints( curve, P, windowWidth,
					quarterSize, aIsZero, mu )
				;
			}

			return possiblePoints;
		} // buildPoints



		/**
		 * Sub-method for optimized pre-computation for a window size of three, to
		 * build the two {@code ECPoint}s used during the 𝝉NAF multiplication.
		 * 
		 * @param curve	The {@code BinaryCurve}, this pre-computation calculates the
		 * 				points on.
		 * @param P	The {@code ECPoint}, that the multiplication will be calculated on.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to 
		 * 					zero.
		 * 
		 * @return An {@code ECPoint}-array of the two points, used during the
		 * 			computation of a window width of 3.
		 */
		private static ECPoint[] buildWidth3Points(
			final BinaryCurve curve, final ECPoint P, final boolean aIsZero )
		{
			final ECPoint[] points = new ECPoint[2];
			points[ 0 ] = P.clone();
			ECPoint tmp = curve.squareThreeCoordinates(
					( aIsZero ) ? P.clone() : P.clone().negatePoint() );
			points[ 1 ] = tmp.addPoint( P );

			// scalePoints normalizes the whole table in one batch, so that multiply can use the
			// cheaper mixed additions.
			return curve.scalePoints( points );
		} // buildWidth3Points



		/**
		 * Sub-method for optimized pre-computation for a window size of four, to
		 * build the four {@code ECPoint}s used during the 𝝉NAF multiplication.
		 * 
		 * @param curve	The {@code BinaryCurve}, this pre-computation calculates the
		 * 				points on.
		 * @param P	The {@code ECPoint}, that the multiplication will be calculated on.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to 
		 * 					zero.
		 * 
		 * @return An {@code ECPoint}-array of the four points, used during the
		 * 			computation of a window width of 4.
		 */
		private static ECPoint[] buildWidth4Points(
			final BinaryCurve curve, final ECPoint P, final boolean aIsZero )
		{
			final ECPoint[] points = new ECPoint[4];
			ECPoint P1 = curve.squareThreeCoordinates( P.clone() );
			ECPoint P2 = curve.squareThreeCoordinates( P1.clone() );
			points[0] = P.clone();
			points[1] = P2.clone().subtractPoint(P);
			points[2] = P2.addPoint( P );
			// The sign of 𝝉P depends on a, so each digit maps to the point the table's
			// representative denotes.
			P1 = (aIsZero) ? P1.negatePoint() : P1;
			points[3] = P1.addPoint(P);

			return curve.scalePoints( points );
		} // buildWidth4Points



		/**
		 * Sub-method for optimized pre-computation for a window size of five, to
		 * build the eight {@code ECPoint}s used during the 𝝉NAF multiplication.
		 * 
		 * @param curve	The {@code BinaryCurve}, this pre-computation calculates the
		 * 				points on.
		 * @param P	The {@code ECPoint}, that the multiplication will be calculated on.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to 
		 * 					zero.
		 * 
		 * @return An {@code ECPoint}-array of the eight points, used during the
		 * 			computation of a window width of 5.
		 */
		private static ECPoint[] buildWidth5Points(
			BinaryCurve curve, ECPoint P, final boolean aIsZero )
		{
			final ECPoint[] points = new ECPoint[6];
			final ECPoint[] temp = new ECPoint[2];
			temp[ 0 ] = P.clone();
			ECPoint tmp1 = curve.squareThreeCoordinates( curve.squareThreeCoordinates(
				P.clone() ) );
			temp[ 1 ] = tmp1.addPoint( P );

			// R is scaled before the main chain because the scaledAddPoint calls below expect
			// scaled operands.
			final ECPoint[] R = curve.scalePoints( temp );
			ECPoint tmp = curve.squareTwoCoordinates( curve.squareTwoCoordinates( R[ 0 ].clone() ) );
			final ECPoint tmp2 = R[ 0 ].clone().negatePoint();
			points[ 0 ] = curve.scaledAddPoint( tmp.clone(), tmp2 );

			final ECPoint tmp3 = curve.squareTwoCoordinates( curve.squareTwoCoordinates( R[ 1 ].clone() ) );
			final ECPoint tmp4 = tmp3.clone().negatePoint();
			if ( aIsZero ) {
				points[ 2 ] = curve.scaledAddPoint( curve.squareTwoCoordinates( tmp3.clone() ),
					R[ 0 ] )
				;
			} else {
				points[ 2 ] = curve.scaledAddPoint( curve.squareTwoCoordinates( tmp4.clone() ),
					R[ 0 ] )
				;
				tmp = tmp.negatePoint();
			}
			points[ 1 ] = curve.scaledAddPoint( curve.squareTwoCoordinates( tmp ), tmp2 );
			points[ 3 ] = curve.scaledAddPoint( tmp4.clone(), tmp2 );
			points[ 4 ] = curve.scaledAddPoint( tmp4, R[ 0 ] );
			points[ 5 ] = curve.scaledSubtractPoint( tmp3, R[ 1 ] );
			final ECPoint[] Q = curve.scalePoints( points );
			// The reordering places each point at index (d-1)/2 of its digit d in the fixed table
			// for w = 5.
			final ECPoint[] finalPoints = new ECPoint[8];
			finalPoints[0] = R[ 0 ];
			finalPoints[1] = Q[ 0 ];
			finalPoints[2] = R[ 1 ];
			finalPoints[3] = Q[ 1 ];
			finalPoints[4] = Q[ 2 ];
			finalPoints[5] = Q[ 3 ];
			finalPoints[6] = Q[ 4 ];
			finalPoints[7] = Q[ 5 ];

			return finalPoints;
		} // buildWidth5Points



		/**
		 * Sub-method for optimized pre-computation for a window size of six, to
		 * build the 16 {@code ECPoint}s used during the 𝝉NAF multiplication.
		 * 
		 * @param curve	The {@code BinaryCurve}, this pre-computation calculates the
		 * 				points on.
		 * @param P	The {@code ECPoint}, that the multiplication will be calculated on.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to 
		 * 					zero.
		 * 
		 * @return An {@code ECPoint}-array of the 16 points, used during the
		 * 			computation of a window width of 6.
		 */
		private static ECPoint[] buildWidth6Points(
			final BinaryCurve curve, final ECPoint P, final boolean aIsZero )
		{
			final ECPoint[] points = new ECPoint[13];
			final ECPoint[] temp = new ECPoint[3];
			ECPoint P1 = curve.squareThreeCoordinates(
				curve.squareThreeCoordinates( P.clone() )
			);
			ECPoint P2 = curve.squareThreeCoordinates( P1.clone() );
			temp[ 0 ] = P.clone();
			P2 = (aIsZero) ? P2.negatePoint() : P2;
			temp[ 1 ] = P2.addPoint( P );
			temp[ 2 ] = (P1.addPoint( P )).negatePoint();

			final ECPoint[] R = curve.scalePoints( temp );
			ECPoint tmp2 = R[ 0 ].clone().negatePoint();
			P1 = curve.squareTwoCoordinates( curve.squareTwoCoordinates( R[ 0 ].clone() ) );
			P2 = curve.squareTwoCoordinates( P1.clone() );
			points[10] = (aIsZero) ? ( curve.scaledAddPoint(P2, R[ 0 ]).negatePoint() )
				: curve.scaledAddPoint( P2, tmp2 )
			;
			points[11] = curve.scaledAddPoint( P1.negatePoint(), R[ 0 ]);
			P1 = curve.squareThreeCoordinates(
				curve.squareTwoCoordinates( R[ 1 ].clone() )
			);
			points[12] = curve.scaledAddPoint( P1.clone(), R[ 2 ] );
			points[0] = curve.scaledAddPoint( P1.clone(), tmp2 );
			points[1] = curve.scaledAddPoint( P1, R[ 0 ] );
			P1 = curve.squareTwoCoordinates( curve.squareTwoCoordinates( R[ 2 ].clone() ) );
			P2 = curve.squareThreeCoordinates( P1.clone() );
			if ( aIsZero ) {
				points[2] = curve.scaledAddPoint( P2.clone(), R[ 0 ] ).negatePoint();
				P2 = P2.negatePoint();
			} else {
				points[2] = curve.scaledAddPoint( P2.clone(), tmp2 );
			}
			points[3] = curve.scaledAddPoint(P2, R[ 0 ]);
			points[4] = curve.scaledAddPoint( P1.clone(), tmp2 );
			points[5] = curve.scaledAddPoint( P1.clone(), R[ 0 ] );
			points[6] = curve.scaledAddPoint( P1.clone().negatePoint(), R[ 2 ] );
			points[7] = points[11].clone().mixedAddPoint( P1.negatePoint() );
			points[8] = ( curve.squareThreeCoordinates(
				curve.squareThreeCoordinates( points[ 0 ].clone() )) )
				.mixedAddPoint( R[ 0 ] )
				.negatePoint()
			;
			points[9] = (curve.squareThreeCoordinates(
				curve.squareThreeCoordinates( points[ 11 ].clone() )) )
				.mixedAddPoint( R[ 0 ] )
			;

			final ECPoint[] Q = curve.scalePoints( points );
			// R entries and Q entries are interleaved so that index (d-1)/2 matches the odd digit
			// d of the fixed width-6 table.
			final ECPoint[] finalPoints = new ECPoint[16];
			finalPoints[0] = R[ 0 ];
			finalPoints[1] = Q[ 0 ];
			finalPoints[2] = Q[ 1 ];
			finalPoints[3] = Q[ 2 ];
			finalPoints[4] = Q[ 3 ];
			finalPoints[5] = Q[ 4 ];
			finalPoints[6] = Q[ 5 ];
			finalPoints[7] = Q[ 6 ];
			finalPoints[8] = Q[ 7 ];
			finalPoints[9] = Q[ 8 ];
			finalPoints[10] = Q[ 9 ];
			finalPoints[11] = Q[ 10 ];
			finalPoints[12] = R[ 1 ];
			finalPoints[13] = R[ 2 ];
			finalPoints[14] = Q[ 11 ];
			finalPoints[15] = Q[ 12 ];

			return finalPoints;
		} // buildWidth6Points


		/**
		 * Computes the points for window sizes greater than 6 and fills the table of
		 * digit representatives.
		 * 
		 * @param curve The {@code BinaryCurve}, this pre-computation calculates the
		 * 				points on.
		 * @param P	The {@code ECPoint}, that the multiplication will be calculated on.
		 * @param windowWidth	The window size to use during the 𝝉NAF expansion.
		 * @param quarterSize	The number of points to compute.
		 * @param aIsZero	Whether the 'a' portion of the curve's equation is equal to 
		 * 					zero.
		 * @param mu	The positive or negative constant 𝝁 of the curve's equation.
		 * 
		 * @return	The {@code ECPoint}-array of the pre-computed values for use in the
		 * 			multiplication of the point P on the {@code curve}.
		 */
		private ECPoint[] buildGeneralPoints( final BinaryCurve curve,
			ECPoint P, final int windowWidth, final int quarterSize,
			final boolean aIsZero, final int mu )
		{
			final BigInteger[] uv = CurveCoefficientCalculator.lucasSequence( windowWidth,
				mu, false
			);
			final BigInteger uValue = uv[ 0 ].shiftLeft( 1 ).negate();
			final BigInteger vValue = uv[ 1 ];

			final ECPoint[] points = new ECPoint[ quarterSize - 1];
			final int pointIndices = 1 << (windowWidth - 1);
			// This replaces the shared table reference with one owned by this precomputation.
			// recode must therefore read this.coefficientTable, never the multiplier's null table.
			final BigInteger[][] tauWindows = this.coefficientTable = new BigInteger[ pointIndices ][ 2 ];
			tauWindows[ 1 ][ 0 ] = BIG_1;
			tauWindows[ 1 ][ 1 ] = BIG_0;

			// P is scaled once so that the mixed additions in the loop below take an affine
			// operand.
			P = P.scalePoint();
			int pos = 0;

			// Only odd i are filled; even indices stay null, matching the fixed tables, which are
			// indexed directly by the digit value.
			for (int i=3; i < pointIndices; i+=2) {
				
				final BigInteger[] representative = this.tauRecoder.computeDigitRepresentative(uValue,
					vValue, this.tauModulus, BigInteger.valueOf( i )
				);
				final BigInteger errorValue = representative[0];
				final BigInteger correctionValue = representative[1];

				tauWindows[i][0] = errorValue;
				tauWindows[i][1] = correctionValue;

				final int[] tauNaf = this.tauRecoder.computeTauNaf(errorValue, correctionValue);
				ECPoint Q = curve.getNeutralPoint();

				// The representative's 𝝉NAF is evaluated by Horner's rule with Frobenius steps,
				// giving the point for digit i.
				for (int j = tauNaf.length - 1; j >= 0; j--) {
					Q = curve.squareThreeCoordinates( Q );
					final int digit = tauNaf[j];
					if ( digit != 0 ) {
						Q = ( digit > 0 ) ? Q.mixedAddPoint( P ) : Q.mixedSubtractPoint( P );
					}
				}
				points[pos++] = Q;
			}

			final ECPoint[] pointWindows = curve.scalePoints( points );

			final ECPoint[] resultPoints = new ECPoint[quarterSize];
			// Index 0 holds P itself for digit 1; the other points follow at (i-1)/2.
			resultPoints[0] = P.clone();
			System.arraycopy( pointWindows, 0, resultPoints, 1, pointWindows.length );

			return resultPoints;
		} // buildGeneralPoints


		/**
		 * Computes the width-w 𝝉NAF digits of the given scalar, least significant
		 * digit first.
		 * 
		 * @param scalar	The scalar to recode.
		 * 
		 * @return	The digits of the 𝝉NAF expansion.
		 */
		int[] recode( final BigInteger scalar ) {
			int i = 0;
			final BigInteger[] reduced = this.tauRecoder.reduceScalar( scalar );
			BigInteger r0 = reduced[ 0 ];
			BigInteger r1 = reduced[ 1 ];
			// lengthBound = field degree + a + 3 is taken as an upper bound on the expansion
			// length. The array is trimmed to the digits actually written.
			final int[] digits = new int[ this.lengthBound ];
			int lowestSetBit;

			// The loop runs until both coefficients are zero. A zero scalar gives an empty digit
			// array, and multiply then returns the neutral point.
			while ( (lowestSetBit = r0.getLowestSetBit()) >= 0 || r1.getLowestSetBit() >= 0 ) {
				if ( lowestSetBit == 0 ) {
					// The digit is r0 + r1*reductionConstant reduced modulo 2^w, so it is always odd here
					// because r0 is odd; values at or above halfRange are shifted down by 2^w.
					// With w = 4: 13 becomes 13 - 16 = -3, so every digit lies in (-2^(w-1),
					// 2^(w-1)).
					int digit = r0.add( r1.multiply( this.reductionConstant ) ).and( this.modMask ).intValue();
					if ( digit >= this.halfRange ) {
						digit -= this.windowRange;
					}
					digits[ i ] = digit;
					if ( digit > 0 ) {
						// Subtracting the representative of a positive digit (or adding it for a
						// negative one) makes r0 + r1*𝝉 divisible by 𝝉^w, which forces the next
						// w-1 digits to zero.
						r0 = r0.subtract( this.coefficientTable[ digit ][ 0 ] );
						r1 = r1.subtract( this.coefficientTable[ digit ][ 1 ] );
					} else {
						final int index = -digit;
						r0 = r0.add( this.coefficientTable[ index ][ 0 ] );
						r1 = r1.add( this.coefficientTable[ index ][ 1 ] );
					}
				}
				// divide r0 + r1 * tau by tau
				final BigInteger previousR0 = r0;
				// Division by 𝝉 uses 𝝉*conj(𝝉) = 2 and 𝝉 + conj(𝝉) = mu. For a negative mu the
				// sign of r0 is flipped first, so (r0 + r1*𝝉)/𝝉 = (mu*r0/2 + r1) - (r0/2)*𝝉. r0 is
				// even at this point, so the shift is exact.
				if ( this.negativeMu ) {
					r0 = r0.negate();
				}
				r0 = r0.shiftRight( 1 ).add( r1 );
				r1 = previousR0.shiftRight( 1 ).negate();
				i++;
			}

			// The array is trimmed so that multiply starts at the most significant nonzero
			// position and does no leading Frobenius steps.
			if ( digits.length > i ) {
				final int[] trimmed = new int[ i ];
				System.arraycopy( digits, 0, trimmed, 0, i );
				return trimmed;
			}
			return digits;
		} // recode

		public ECPoint[] getPoints() {
			return this.points;
		}

		public ECPoint getBasePoint() {
			return this.points[ 0 ];
		}

		@Override
		public int getDataSize() {
			return this.points.length;
		}

		@Override
		public Object getOriginalValue() {
			return getBasePoint();
		}

		@Override
		public Object getData() {
			return getPoints();
		}

	} // class Precomputation

}
