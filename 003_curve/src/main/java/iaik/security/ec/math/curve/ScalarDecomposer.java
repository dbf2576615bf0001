package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.common.Util;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * A scalar decomposer for GLV-curves for decomposing a scalar k into two scalars k1 and k2.
 */
final class ScalarDecomposer {

    /**
     * The square root of the order of the elliptic curve group, rounded up, which bounds the basis computation.
     */
    private final BigInteger sqrtBound;

    /** The order of the elliptic curve group. */
    private final BigInteger order;

    /** The parameter lambda of the elliptic curve. */
    private final BigInteger lambda;

    /** The first basis value. */
    private BigInteger basisA1;

    /** The second basis value. */
    private BigInteger basisB1;

    /** The third basis value. */
    private BigInteger basisA2;

    /** The fourth basis value. */
    private BigInteger basisB2;

    /**
     * Initializes this ScalarDecomposer with the given order of an elliptic curve and the parameter lambda of
     * the GLV-parametrization.
     * This automatically computes the basis values in order to decompose a scalar for scalar multiplication.
     *
     * @param order The order of the group of the elliptic curve.
     * @param lambda The GLV parameter lambda of the elliptic curve.
     */
    ScalarDecomposer(BigInteger order, BigInteger lambda) {
        this.order = order;
        this.lambda = lambda;

        // The square root is rounded up, so the loop below stops at the first remainder that falls
        // under this bound.
        this.sqrtBound = Util.sqrt(this.order).setScale(0, RoundingMode.UP).toBigInteger();
        computeBasis();
    }

    /**
     * Decomposes the given scalar k into two scalars k1, and k2 using the GLV-basis of this decomposer.
     * The two scalars are returned in an array with k1 as the first element, and k2 as the second element.
     *
     * @param k The scalar to be decomposed.
     *
     * @return An array containing the two scalars as described.
     */
    public BigInteger[] decompose(BigInteger k) {
        BigInteger c1, c2;

        // c1 is basisB2*k/order rounded to the nearest integer: the quotient goes up by one when
        // twice the remainder is at least the order. For example, 7/4 gives quotient 1 and
        // remainder 3; 6 >= 4, so c1 becomes 2.
        BigInteger[] product = basisB2.multiply(k).divideAndRemainder(order);
        c1 = product[0];
        if ((product[1].shiftLeft(1)).compareTo(order) >= 0) {
            c1 = c1.add(Constants.BIG_1);
        }

        product = basisA2.multiply(k).divideAndRemainder(order);
        c2 = product[0];
        if ((product[1].shiftLeft(1)).compareTo(order) >= 0) {
            c2 = c2.add(Constants.BIG_1);
        }

        // k1 = k - (c1*a1 + c2*b1) and k2 = c1*a2 - c2*b2; for a reduced basis both parts stay
        // near the square root of the order.
        BigInteger a1c1 = c1.multiply(basisA1);
        BigInteger b1c2 = c2.multiply(basisB1);
        BigInteger k1 = k.subtract(a1c1.add(b1c2));

        BigInteger a2c1 = c1.multiply(basisA2);
        BigInteger b2c2 = c2.multiply(basisB2);
        BigInteger k2 = a2c1.subtract(b2c2);
        return new BigInteger[]{k1, k2};
    }

    /**
     * Computes the basis values for the given order of an elliptic curve and the parameter lambda of the GLV-
     * parametrization using the extended Euclidean algorithm.
     */
    private void computeBasis() {
        BigInteger a = order;
        BigInteger b = lambda;
        BigInteger g0 = Constants.BIG_1, g1 = Constants.BIG_0, t0 = Constants.BIG_0, t1 = Constants.BIG_1;

        LastThreeList remainders = new LastThreeList();
        LastThreeList coefficients = new LastThreeList();
        remainders.addBounded(a);
        remainders.addBounded(b);
        coefficients.addBounded(t0);
        coefficients.addBounded(t1);

        BigInteger[] qr;
        BigInteger q, r, gh, th;
        do {
            // This is the extended Euclidean algorithm on (order, lambda); only t0 is kept as a
            // coefficient, and the remainders and coefficients are tracked in step.
            qr = b.divideAndRemainder(a);
            q = qr[0];
            r = qr[1];
            gh = g0;
            g0 = g1.subtract(q.multiply(g0));
            th = t0;
            t0 = t1.subtract(q.multiply(t0));

            b = a;
            a = r;
            g1 = gh;
            t1 = th;

            remainders.addBounded(r);
            coefficients.addBounded(t0);
        } while (((BigInteger) remainders.get(1)).compareTo(sqrtBound) >= 0);
        BigInteger remainder0 = (BigInteger) remainders.get(0);
        BigInteger remainder1 = (BigInteger) remainders.get(1);
        BigInteger remainder2 = (BigInteger) remainders.get(2);

        BigInteger coefficient0 = (BigInteger) coefficients.get(0);
        BigInteger coefficient1 = (BigInteger) coefficients.get(1);
        BigInteger coefficient2 = (BigInteger) coefficients.get(2);

        // The first basis vector is (r_l+1, -t_l+1), the first remainder under the bound. basisA2
        // stores the coefficient without a sign and basisB2 carries the negation, which decompose
        // relies on.
        this.basisA1 = remainder1;
        this.basisA2 = coefficient1;
        // The second vector is whichever of the two neighbouring candidates has the smaller
        // squared Euclidean norm; a tie picks the older one.
        if (((remainder0.pow(2)).add(coefficient0.pow(2)))
                .compareTo((remainder2.pow(2)).add(coefficient2.pow(2))) <= 0) {
            this.basisB1 = remainder0;
            this.basisB2 = coefficient0.negate();
        } else {
            this.basisB1 = remainder2;
            this.basisB2 = coefficient2.negate();
        }
    }

    /**
     * A list of BigInteger elements which drops its oldest elements once it holds more than three elements,
     * keeping the last four.
     * This is used for computing the basis for the GLV-parametrization of a curve.
     */
    private static final class LastThreeList extends ArrayList {
        private static final long serialVersionUID = -4801246427052369161L;

        /**
         * Creates a new empty list.
         */
        LastThreeList() {
        }

        /**
         * Appends the given element to the end of this list.
         * If this list then holds more than three elements, all elements except for the last four are removed.
         *
         * @param object The element to be added to this list.
         *
         * @return <code>true</code> if the element was added, <code>false</code> otherwise.
         */
        public boolean addBounded(BigInteger object) {
            boolean result = super.add(object);
            if (size() > 3) {
                // removeRange(0, size-4) keeps four elements, so get(0), get(1) and get(2) address
                // the oldest three of the last four entries, not the last three.
                removeRange(0, size() - 3 - 1);
            }
            return result;
        }

        /**
         * Appends the given element to the end of this list in the same way as {@link #addBounded(BigInteger)}.
         *
         * @param object The element to be added to this list.
         *
         * @return <code>true</code> if the element was added, <code>false</code> otherwise.
         */
        @Override
        public boolean add(Object object) {
            // Routing add through addBounded keeps the size bound even when elements are added
            // through the generic List interface; a non-BigInteger argument raises
            // ClassCastException.
            return addBounded((BigInteger)object);
        }
    }
}
