/*
 * Checks MathUtils against values worked by hand: two cumulative binomial probabilities, compared
 * in log form, and a logSumExp whose negative-infinity term counts as probability zero.
 */
package org.quasaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {
	@Test
	public void logCumulativeBinomialAgreesWithAValueWorkedByHand() {
		// P(X <= 1) for X ~ Bin(4, 0.5) = (1 + 4) / 16
		assertEquals(Math.log(5.0 / 16.0), MathUtils.logCumulativeBinomial(4, 1, 0.5), 1e-12);
		// P(X <= 2) for X ~ Bin(3, 0.2) = 1 - 0.2^3
		assertEquals(Math.log(1 - 0.008), MathUtils.logCumulativeBinomial(3, 2, 0.2), 1e-12);
		// Worked: exp(-infinity) + 3 = 3, so the sum must come back as log 3.
		assertEquals(Math.log(3.0), MathUtils.logSumExp(Double.NEGATIVE_INFINITY, Math.log(3.0)), 1e-12);
	}
}
