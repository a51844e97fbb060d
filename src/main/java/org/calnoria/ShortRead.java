/*
 * Copies from a samtools SAMRecord the fields later stages need: bases, qualities, CIGAR,
 * alignment coordinates, strand, mapping quality and a per-base BAQ string from the ZQ tag. From
 * these it derives flags for deletions, insertions, clipping and reads under 200 bases. Pileup
 * uses the BAQ accessors and the indel flags, and clearRecord later drops the bulky fields.
 */
package org.calnoria;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

public class ShortRead {

	// metadata for a read
	// this is repackaged from a SAM record

	private int pairedEndReadID;
	/**
	 * -1 until setPairedEndReadID links the mate's read ID.
	 */
	private int index;
	private byte[] bases;
	private byte[] qualities;
	private int mappingQuality;
	private int alignmentStart;
	/**
	 * One past the last reference base covered, computed from the CIGAR; e.g. start 100 with
	 * 5M2D3M gives a reference length of 10 and an end of 110.
	 */
	private int end;
	private int alignmentEnd;
	private boolean primary = true;
	
	private boolean hasDeletion = false;
	private boolean hasInsertion = false;
	private boolean hasClip = false;
	private boolean isShort = false;
	
	private boolean negativeStrand;
	private byte[] baqValues;
	private String name;
	private Cigar cigar;

	public ShortRead(int readID, SAMRecord read) {
		this.index = readID;
		this.pairedEndReadID = -1;
		this.bases = read.getReadBases();
		this.cigar = read.getCigar();
		this.name = read.getReadName();
		this.alignmentStart = read.getAlignmentStart();
		this.alignmentEnd = read.getAlignmentEnd();
		this.end = alignmentStart + getReferenceLength(cigar);
		this.negativeStrand = read.getReadNegativeStrandFlag();
		this.mappingQuality = read.getMappingQuality();
		for(CigarElement e : cigar.getCigarElements()) {
			CigarOperator operator = e.getOperator();
			if(operator == CigarOperator.MATCH_OR_MISMATCH) {
			}
			else if(operator == CigarOperator.DELETION) {
				hasDeletion = true;
			}
			else if(operator == CigarOperator.SKIPPED_REGION) {
			}
			else if(operator== CigarOperator.SOFT_CLIP) {
				hasClip = true;
			}
			else if(operator == CigarOperator.HARD_CLIP) {
				hasClip = true;
			}
			else if(operator == CigarOperator.PADDING) {
			}
			else if(operator == CigarOperator.INSERTION) {
				hasInsertion = true;
			}
			else {}
		}
		this.qualities = read.getBaseQualities();
		// extract baq array from SAM record
		String baqStr = read.getStringAttribute("ZQ");
		if(baqStr != null) {
			this.baqValues = new byte[baqStr.length()];
			// Each character is kept as its raw code: 64 marks a position without BAQ, and any
			// other value is an offset from 64, as hasBaqAt and getBaqAt read it.
			for(int i=0;i<baqStr.length();i++) {
				this.baqValues[i] = (byte)baqStr.charAt(i);
			}
		}
		else {
			baqValues = null;
		}
		if(bases.length < 200) {
			this.isShort = true;
		}
	}

	/**
	 * Sums the lengths of the M, D and N elements, the operators that consume reference bases;
	 * insertions, clips and padding add nothing.
	 */
	private int getReferenceLength(Cigar cigar) {
		int refLen = 0;
		for(CigarElement e : cigar.getCigarElements()) {
			CigarOperator operator = e.getOperator();
			if(operator.compareTo(CigarOperator.MATCH_OR_MISMATCH)==0) {
				refLen += e.getLength();
			}
			else if(operator.compareTo(CigarOperator.DELETION)==0) {
				refLen += e.getLength();
			}
			else if(operator.compareTo(CigarOperator.SKIPPED_REGION)==0) {
				refLen += e.getLength();
			}
		}
		return refLen;
	}

	public int getAlignmentStart() {
		return alignmentStart;
	}

	public int getEnd() {
		return this.end;
	}

	public byte[] getBases() {
		return this.bases;
	}

	/**
	 * False for a read without a ZQ tag or for a position coded 64; when the tag exists, posInRead
	 * must lie within its length.
	 */
	public boolean hasBaqAt(int posInRead) {
		if(baqValues == null) {
			return false;
		}
		else if(baqValues[posInRead] == 64) {
			return false;
		}
		return true;
	}

	public int getIndex() {
		return this.index;
	}

	public boolean isNegativeStrand() {
		return this.negativeStrand;
	}

	public boolean hasInsertionFlag() {
		return hasInsertion;
	}

	public boolean isShort() {
		return this.isShort;
	}

	public boolean hasDeletionFlag() {
		return hasDeletion;
	}

	public int getPairedEndReadID() {
		return pairedEndReadID;
	}

	public void setPairedEndReadID(int index) {
		this.pairedEndReadID = index;
	}

	public String getName() {
		return this.name;
	}

	public Cigar getCigar() {
		return this.cigar;
	}
	
	public int getMappingQuality() {
		return this.mappingQuality;
	}

	public byte[] getQualities() {
		return this.qualities;
	}

	/**
	 * Offset from 64; e.g. stored code 67 gives 3 and 60 gives -4. The read needs a ZQ tag,
	 * because baqValues is null otherwise.
	 */
	public byte getBaqAt(int posInRead) {
		return (byte)(baqValues[posInRead] - 64);
	}

	/**
	 * Releases bases, qualities, name and CIGAR, whose getters then return null; coordinates,
	 * flags and BAQ values stay.
	 */
	public void clearRecord() {
		this.name = null;
		this.qualities = null;
		this.bases = null;
		this.cigar = null;
	}
}
