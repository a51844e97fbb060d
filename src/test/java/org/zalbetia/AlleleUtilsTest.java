/*
 * Checks base mappings: case is ignored, N gives index 4 but type -1, and letters other than ACGT
 * normalize to N.
 */
package org.zalbetia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlleleUtilsTest {
	@Test
	public void basesMapToPileupAlleleIndices() {
		assertEquals(0, AlleleUtils.toIndex((byte) 'A'));
		assertEquals(3, AlleleUtils.toIndex((byte) 'g'));
		assertEquals(4, AlleleUtils.toIndex((byte) 'N'));
		assertEquals(-1, AlleleUtils.toAlleleType((byte) 'N'));
		assertEquals('T', AlleleUtils.normalizeBase((byte) 't'));
		assertEquals('N', AlleleUtils.normalizeBase((byte) 'R'));
	}
}
