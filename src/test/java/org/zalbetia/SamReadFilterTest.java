/*
 * Checks that each of the duplicate, secondary, QC-fail and unmapped flags alone filters a read.
 * It also checks the read and reference lengths of one CIGAR that mixes clips, a deletion and an
 * insertion.
 */
package org.zalbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.TextCigarCodec;

import org.junit.Test;

public class SamReadFilterTest {
	@Test
	public void filteredFlagsAndTheLengthsAReadTakes() {
		SAMRecord record = new SAMRecord(new SAMFileHeader());
		// Mapping quality 0 alone does not filter a read.
		record.setMappingQuality(0);
		assertFalse(SamReadFilter.isFiltered(record));
		record.setDuplicateReadFlag(true);
		assertTrue(SamReadFilter.isFiltered(record));
		record.setDuplicateReadFlag(false);
		record.setNotPrimaryAlignmentFlag(true);
		assertTrue(SamReadFilter.isFiltered(record));
		record.setNotPrimaryAlignmentFlag(false);
		record.setReadFailsVendorQualityCheckFlag(true);
		assertTrue(SamReadFilter.isFiltered(record));
		record.setReadFailsVendorQualityCheckFlag(false);
		record.setReadUnmappedFlag(true);
		assertTrue(SamReadFilter.isFiltered(record));

		// clips take no slot in the pileup cache; deletions and insertions do
		assertEquals(15, SamReadFilter.getReadLength(TextCigarCodec.getSingleton().decode("2S5M2D3M1I4M3H")));
		// Reference length counts only M and D here: 5 + 2 + 3 + 4 = 14, since the insertion and
		// the clips consume no reference.
		assertEquals(14, SamReadFilter.getReferenceLength(TextCigarCodec.getSingleton().decode("2S5M2D3M1I4M3H")));
	}
}
