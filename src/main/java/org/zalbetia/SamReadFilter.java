package org.zalbetia;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

// reads left out of the pileup, and the lengths a read takes
public class SamReadFilter {
	// unmapped, secondary, duplicate or QC-failed reads
	public static boolean isFiltered(SAMRecord record) {
		return record.getReadUnmappedFlag() || record.getNotPrimaryAlignmentFlag()
				|| record.getDuplicateReadFlag() || record.getReadFailsVendorQualityCheckFlag();
	}

	// reference bases the read spans (M, D, N)
	public static int getReferenceLength(Cigar cigar) {
		return cigar.getReferenceLength();
	}

	// slots the read takes in the pileup cache (M, I, D, N, P), clips left out
	public static int getReadLength(Cigar cigar) {
		int length = 0;
		for (CigarElement element : cigar.getCigarElements()) {
			CigarOperator operator = element.getOperator();
			if (operator != CigarOperator.SOFT_CLIP && operator != CigarOperator.HARD_CLIP)
				length += element.getLength();
		}
		return length;
	}
}
