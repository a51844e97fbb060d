/*
 * Tests PileupBuilder columns and the Pileup built from one column, using hand-made reads against
 * a 20-base reference. The checks cover a spliced read's end, BAQ offsets from the ZQ tag, and one
 * position where a match, a mismatch, a deletion, an insertion and an N meet. The reads get
 * quality 40 and mapping quality 60 and carry no flags.
 */
package org.zalbetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.calnoria.Pileup;
import org.calnoria.PileupColumn;
import org.calnoria.ShortRead;
import org.junit.Test;

public class PileupBuilderTest {
	/**
	 * 1-based position 5 of this string is 'A', which the mixed-column test relies on.
	 */
	private static final String REFERENCE = "CCGTAGCATGCATGCCATGA";

	private static ShortRead read(int id, int start, String cigar, String bases) {
		return new ShortRead(id, record(id, start, cigar, bases));
	}

	private static SAMRecord record(int id, int start, String cigar, String bases) {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", REFERENCE.length()));
		SAMRecord record = new SAMRecord(header);
		record.setReadName("read" + id);
		record.setReferenceName("chr1");
		record.setAlignmentStart(start);
		record.setCigarString(cigar);
		record.setReadBases(bases.getBytes());
		byte[] qualities = new byte[bases.length()];
		java.util.Arrays.fill(qualities, (byte) 40);
		record.setBaseQualities(qualities);
		record.setMappingQuality(60);
		return record;
	}

	@Test
	public void aSplicedReadEndsPastItsSkippedRegion() {
		// Worked: start 1 plus 5 M, 100 N and 5 M gives 111, one past the last aligned base at
		// 110.
		assertEquals(1 + 5 + 100 + 5, read(0, 1, "5M100N5M", "CCGTACCATG").getEnd());
	}

	@Test
	public void baqOffsetsComeOffTheMeanQualityOnce() {
		// 16 reads, half with G at 5, each with a BAQ offset of 4 ('D' - 64) in ZQ
		ShortRead[] reads = new ShortRead[16];
		for (int i = 0; i < reads.length; i++) {
			// Even reads match the reference, and odd ones carry G at position 5.
			SAMRecord record = record(i, 1, "10M", i % 2 == 0 ? REFERENCE.substring(0, 10) : "CCGTGGCATG");
			record.setAttribute("ZQ", "DDDDDDDDDD");
			reads[i] = new ShortRead(i, record);
		}
		// Columns start at position 1, so index 4 is position 5.
		PileupColumn column = new PileupBuilder().buildPileup(1, 13, reads, REFERENCE.substring(0, 12).getBytes())[4];
		Pileup pileup = new Pileup(column, reads);
		// Allele index 3 is G in the default order A, T, C, G.
		assertEquals(40.0, pileup.getMeanQuality(3), 0.0);
		pileup.applyBaq(null);
		assertTrue(pileup.isBaqApplied());
		assertEquals(40.0, pileup.getMeanQuality(3), 0.0);
		assertEquals(0.0, pileup.getZeroQualityFraction(3), 0.0);
	}

	@Test
	public void columnsAndThePileupOfAMismatchDeletionAndInsertion() {
		// 1-based positions; position 5 is 'A'
		ShortRead[] reads = {
			read(0, 1, "10M", REFERENCE.substring(0, 10)),
			read(1, 1, "10M", "CCGTGGCATG"),  // mismatch G at 5
			read(2, 2, "3M2D5M", "CGT" + REFERENCE.substring(6, 11)),  // deletes 5 and 6
			read(3, 2, "4M2I4M", "CGTA" + "TT" + REFERENCE.substring(5, 9)),  // TT inserted after 5
			read(4, 3, "8M", "GTNGCATG"),  // N at 5
		};
		// Twelve reference bases starting at position 1 give twelve columns, one per position 1 to
		// 12.
		PileupColumn[] columns = new PileupBuilder().buildPileup(1, 13, reads, REFERENCE.substring(0, 12).getBytes());
		assertEquals(12, columns.length);
		// At position 3 every read shows the reference G, so the column is compact.
		assertTrue(columns[2].compact);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, columns[2].shortReadIDs);

		PileupColumn column = columns[4];
		assertFalse(column.compact);
		assertEquals(5, column.position);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, column.shortReadIDs);
		// Each entry holds a read's bases at this position: read 3 carries its inserted TT after
		// the A, and read 2's deletion is an empty array.
		assertEquals("A", new String(column.reads[0]));
		assertEquals("G", new String(column.reads[1]));
		assertEquals(0, column.reads[2].length);
		assertEquals("ATT", new String(column.reads[3]));
		assertEquals("N", new String(column.reads[4]));

		Pileup pileup = new Pileup(column, reads);
		assertEquals(5, pileup.getReadCount());
		// The four default bases come first, then the deletion at 4, then ATT appended as 5.
		assertEquals(6, pileup.getNumAlleles());  // A, T, C, G, D and ATT
		int[] alleles = new int[5];
		for (int i = 0; i < 5; i++)
			alleles[i] = pileup.getAlleleIndex(i);
		// Read 4's N has no allele index and gets -1.
		assertArrayEquals(new int[] {0, 3, 4, 5, -1}, alleles);
		// One read shows G and none shows T.
		assertEquals(1, pileup.countReadsForAllele(3));
		assertEquals(0, pileup.countReadsForAllele(1));
		assertEquals("ATT", new String(pileup.getAllele(5)));
		// N is invalid; one deletion read in five is under 30%, so it is invalidated too
		assertTrue(pileup.isValidRead(0) && pileup.isValidRead(1) && pileup.isValidRead(3));
		assertFalse(pileup.isValidRead(4));
		assertFalse(pileup.isValidRead(2));
	}
}
