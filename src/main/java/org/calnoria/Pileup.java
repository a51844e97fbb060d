/*
 * Builds a summary of the reads covering one reference position from a PileupColumn. It marks
 * reads containing N or X as invalid, groups identical read sequences into alleles (A, T, C, G and
 * deletion first, then any other sequence seen) and indexes the reads by allele. It then drops
 * deletion reads from the valid set when they have low support. With more than 15 reads and BAQ
 * data, it folds per-read BAQ offsets into the first base quality. While baqApplied is false,
 * quality queries subtract those offsets again; applyBaq removes them in place and sets the flag.
 * The other constructor makes a simple pileup that holds only read IDs.
 */
package org.calnoria;

import org.zalbetia.AlleleUtils;

public class Pileup {


	private int readCount;
	private byte[][] baseQualities;
	private int[] mapQs; 
	private byte[][] alleleSeqs;
	private int[] alleleIndex;
	private int numAlleles;
	private boolean[] validReads;
	private boolean[] strands;
	private boolean simple;
	private int[] shortReadIDs;
	private int[] pairedEndReadIDs;
	private boolean[] alleleSupported;
	private int position;
	private byte[][] reads;
	private static int maxAlleles = 100;
	/**
	 * Static scratch shared by every instance. The full constructor fills it while collecting
	 * allele sequences, copies them into alleleSeqs and nulls each entry it used.
	 */
	private static byte[][] sharedAlleles = new byte[maxAlleles][];
	/**
	 * Static scratch that first holds per-allele read counts and is then reused as the fill
	 * cursors when readsByAllele is built.
	 */
	private static int[] sharedCounts = new int[maxAlleles];
	/**
	 * Row j lists, in read order, the pileup indices of the reads assigned allele j; reads with
	 * index -1 appear in no row.
	 */
	private int[][] readsByAllele;
	/**
	 * Per-read BAQ offset at this position; null when no read carries BAQ here or the pileup has
	 * 15 reads or fewer.
	 */
	private byte[] baqOffsets;
	/**
	 * False while the offsets are folded into baseQualities, which makes quality queries subtract
	 * them; applyBaq sets it true after removing them.
	 */
	private boolean baqApplied = false;
	private boolean betweenHomopolymers = false;
	private double[] alleleScores;

	/**
	 * Only the ID array and its length are kept; every per-read array stays null.
	 */
	public Pileup(int[] shortReadIDs, int pos) {
		this.shortReadIDs = shortReadIDs;
		this.readCount = shortReadIDs.length;
		this.simple = true;
	}

	/**
	 * The reads parameter is indexed by the global IDs in data.shortReadIDs, not by pileup index.
	 * Inside this constructor that name means the parameter, so the column's sequences are reached
	 * through this.reads.
	 */
	public Pileup(PileupColumn data, ShortRead[] reads) {

		this.simple = false;
		this.reads = data.reads;
		this.readCount = this.reads.length;
		validReads = new boolean[readCount];

		// setup valid reads array
		
		for(int i=0;i<readCount;i++) {
			validReads[i] = true;
			// mark reads containing N or X as invalid
			int readLength = this.reads[i].length;
			for(int j=0;j<readLength;j++) {
				if(this.reads[i][j] == 'N') {
					validReads[i] = false;
					break;
				}
				if(this.reads[i][j] == 'X') {
					validReads[i] = false;
					break;
				}
			}
		}
		
		int[] counts = new int[4];
		
		// Example: with 20 reads, 19 starting with A and all 19 invalid, numMonoCount is 19 and
		// equals counts[A], so every read, including the 20th, is marked valid again.
		if(readCount > 10) {
			// if more than 90% of the reads share one base and all of
			// those reads are invalid, revalidate every read
			for(int i=0;i<4;i++) counts[i] = 0;
			for(int i=0;i<readCount;i++) {
				// Empty sequences are skipped, the first byte decides the base, and an index of 4
				// or more is not counted.
				if(this.reads[i].length == 0) continue;
				int index = AlleleUtils.toIndex(this.reads[i][0]);
				if(index < 4) counts[index] += 1;
			}

			for(int i=0;i<4;i++) {
				if(counts[i] > 0.9*readCount) {
					int numMonoCount = 0;
					for(int j=0;j<readCount;j++) {
						if(this.reads[j].length == 0) continue;
						int index2 = AlleleUtils.toIndex(this.reads[j][0]);
						if(i == index2 && !validReads[j]) {
							numMonoCount += 1;
						}
					}
					if(numMonoCount == counts[i]) {
						// mark all reads as valid
						for(int j=0;j<readCount;j++) {
							validReads[j] = true;
						}
					}
				}
			}
		}

		this.position = data.position;
		this.strands = data.strands;
		// default alleles -> A,T,C,G,D(eletion)
		this.numAlleles = 5;
		// These five entries must come first so that A, T, C, G and deletion always hold indices 0
		// to 4; countReadsForAllele(4) and the 0..3 loop below rely on this.
		sharedAlleles[0] = AlleleUtils.A;
		sharedAlleles[1] = AlleleUtils.T;
		sharedAlleles[2] = AlleleUtils.C;
		sharedAlleles[3] = AlleleUtils.G;
		sharedAlleles[4] = AlleleUtils.D;
		this.alleleIndex = new int[readCount];
		for(int i=0;i<readCount;i++) {
			alleleIndex[i] = -1;
			// Invalid reads keep allele index -1 and are left out of every allele row and count.
			if(!validReads[i]) continue;
			for(int j=0;j<numAlleles;j++) {
				if(sameSequence(this.reads[i], sharedAlleles[j])) {
					alleleIndex[i] = j;
					break;
				}
			}
			// A sequence that matches no known allele becomes a new one; e.g. a first read AT gets
			// index 5, and later AT reads reuse it.
			if(alleleIndex[i] == -1) {
				alleleIndex[i] = numAlleles;
				sharedAlleles[numAlleles] = this.reads[i];
				numAlleles++;
			}
		}
		
		// Two passes: count the reads per allele and allocate rows of exact size, then reset the
		// counts and use them as write positions.
		this.readsByAllele = new int[this.numAlleles][];
		for(int i=0;i<numAlleles;i++) sharedCounts[i] = 0;
		for(int i : alleleIndex) {
			if(i < 0) continue;
			sharedCounts[i] += 1;
		}
		for(int i=0;i<numAlleles;i++) {
			int count = sharedCounts[i];
			this.readsByAllele[i] = new int[count];
			sharedCounts[i] = 0;
		}
		for(int i=0;i<readCount;i++) {
			int index = alleleIndex[i];
			if(index < 0) continue;
			int count = sharedCounts[index];
			readsByAllele[index][count] = i;
			sharedCounts[index] += 1;
		}
		
		// The sequences are copied out before the entries are nulled, because the next pileup
		// built overwrites the static table.
		this.alleleSeqs = new byte[numAlleles][];
		for(int i=0;i<numAlleles;i++) {
			alleleSeqs[i] = sharedAlleles[i];
			sharedAlleles[i] = null;
		}
		
		// supported alleles have atleast one read carrying them
		this.alleleSupported = new boolean[numAlleles];
		// Entries already start false. Only alleles with at least one assigned read become true,
		// so a novel allele is always supported and a base allele may not be.
		for(int i=0;i<4;i++) alleleSupported[i] = false;
		for(int i : alleleIndex) {
			if(i < 0) continue;
			alleleSupported[i] = true;
		}
		
		this.mapQs = data.mapQs;
		this.shortReadIDs = data.shortReadIDs;
		
		this.pairedEndReadIDs = new int[readCount];
		for(int i=0;i<readCount;i++) {
			int readID = this.shortReadIDs[i];
			this.pairedEndReadIDs[i] = reads[readID].getPairedEndReadID(); 
		}
		
		this.baseQualities = data.baseQualities;
		
		// initialize scores for each allele
		alleleScores = new double[numAlleles];
		for(int i=0;i<numAlleles;i++) {
			alleleScores[i] = 1.0;
		}
		
		// The 30% is taken over all reads. E.g. with 20 reads and 5 deletions, 5 < 6, so those 5
		// become invalid but keep allele index 4 and their place in readsByAllele.
		if(this.countReadsForAllele(4) < this.readCount*0.30) {
			// if the deletion allele is carried by fewer than 30% of the reads,
			// the reads carrying it are marked as invalid
			for(int i : readsByAllele[4]) {
				validReads[i] = false;
			}
		}
		
		boolean hasBaq = false;
		this.baqApplied = false;
		// BAQ is checked only above 15 reads, and the scan stops at the first read that has a BAQ
		// value at this position.
		if(this.readCount > 15) {
			// check whether any read carries a BAQ value at this position
			for(int i=0;i<readCount;i++) {
				int readID = this.shortReadIDs[i];
				int posInRead = data.positionsInShortRead[i];
				if(reads[readID].hasBaqAt(posInRead)) {
					hasBaq = true;
					break;
				}
			}
		}
		
		if(hasBaq) {
			// collect the BAQ offset of each read at this position
			this.baqApplied = true;
			this.baqOffsets = new byte[readCount];
			for(int i=0;i<readCount;i++) {
				baqOffsets[i] = 0;
				if(this.baseQualities[i].length==0) continue;
				// i.e. if base is not 'D'
				int readID = this.shortReadIDs[i];
				int posInRead = data.positionsInShortRead[i];
				if(reads[readID].hasBaqAt(posInRead)) {
					baqOffsets[i] = reads[readID].getBaqAt(posInRead);
				}
			}
		}
		else {
			baqOffsets = null;
		}
		
		// add BAQ offsets to the base qualities of all reads
		if(this.readCount > 15 && baqOffsets != null) {
			this.baqApplied = false;
			for(int i=0;i<readCount;i++) {
				if(this.baseQualities[i].length==0) continue;
				this.baseQualities[i][0] += baqOffsets[i];
			}
		}
		
		// The call must come after the fields above have taken their references, since it nulls
		// the column's reads, IDs, strands and qualities; positionsInShortRead has already been
		// read.
		data.release();
	}
	
	/**
	 * Only the first single-base allele equal to base decides. The result is true when every read
	 * carrying it is under 200 bases and has an insertion or deletion in its CIGAR, and false
	 * otherwise or when no such allele exists. An allele with no reads gives true, because 0 of 0
	 * match.
	 */
	public boolean isIndelAllele(byte base, ShortRead[] reads) {
		for(int i=0;i<numAlleles;i++) {
			if(alleleSeqs[i].length != 1) continue;
			if(alleleSeqs[i][0] == base) {
				int count = 0;
				for(int j : readsByAllele[i]) {
					int readID = shortReadIDs[j];
					if(reads[readID].isShort()) {
						if(reads[readID].hasInsertionFlag() || reads[readID].hasDeletionFlag()) {
							count += 1;
						}
					}
				}
				if(count == readsByAllele[i].length) {
					return true;
				}
				else return false;
			}
		}
		return false;
	}

	public byte getAlternateAllele(byte refAllele, ShortRead[] reads) {
		
		// condition 1
		// alt allele differs from ref allele
		// and its mean base quality score is zero
		// the chosen allele must be carried by more than 30% of the reads
		int maxAlleleCount = 0;
		byte alternateAllele = 'N';
		// A column with 10 reads or fewer never yields an alternate allele.
		if(readCount <= 10) {
			return alternateAllele;
		}
		// Only single-base alleles other than refAllele compete, in allele order. Because the
		// comparison is strict, on equal counts the earlier allele (A, T, C, G, then novel) is
		// kept.
		for(int i=0;i<numAlleles;i++) {
			if(alleleSeqs[i].length != 1) continue;
			if(alleleSeqs[i][0] == refAllele) continue;
			double score = this.getMeanQuality(i);
			if(score == 0.0) {
				if(maxAlleleCount < countReadsForAllele(i)) {
					maxAlleleCount = countReadsForAllele(i);
					alternateAllele = alleleSeqs[i][0];
				}
			}
			else {
				// condition 2
				// mean base quality score of the allele is less than 1.5
				// and more than 85% of its reads have zero quality
				if(score < 1.5 && getZeroQualityFraction(i) > 0.85) { 
					if(maxAlleleCount < countReadsForAllele(i)) {
						maxAlleleCount = countReadsForAllele(i);
						alternateAllele = alleleSeqs[i][0];
					}
				}
				else {
					// accept low-quality alleles carried only by short reads with indels
					if(score <= 3.0) {
						if(isIndelAllele(alleleSeqs[i][0], reads)) {
							// choose the allele with largest read set
							if(maxAlleleCount < countReadsForAllele(i)) {
								maxAlleleCount = countReadsForAllele(i);
								alternateAllele = alleleSeqs[i][0];
							}
						}
					}
				}
			}
		}
		// The winner must exceed 30% of all reads; e.g. with 20 reads, 7 qualifying T reads (7 >
		// 6) return T, while 6 would return N.
		if(maxAlleleCount > 0.30*readCount) {
			return alternateAllele;
		}
		else {
			return 'N';
		}
	}

	/**
	 * Averages the first quality byte over the allele's reads, subtracting BAQ offsets while they
	 * are folded in; an allele with no reads gives 0.0.
	 */
	public double getMeanQuality(int index) {

		if(alleleSeqs[index].length == 0) {
			// if allele sequence is 'D'
			return 0.0;
		}
		if(readsByAllele[index].length ==0) {
			return 0.0;
		}
		double score = 0.0;
		if(this.readCount > 15 && baqOffsets != null && !baqApplied) {
			for(int readIndex : readsByAllele[index]) {
				score += baseQualities[readIndex][0] - baqOffsets[readIndex];
			}
		}
		else {
			for(int readIndex : readsByAllele[index]) {
				score += baseQualities[readIndex][0];
			}
		}
		return score/readsByAllele[index].length;
	}

	public double getZeroQualityFraction(int index) {
		// This local readCount is the allele's read count, but the BAQ test below uses the
		// pileup's this.readCount.
		int readCount = this.readsByAllele[index].length;
		if(readCount == 0) {
			return 0.0;
		}
		int zeroQualCount = 0;
		for(int readIndex : readsByAllele[index]) {
			byte baseQual = baseQualities[readIndex][0];
			if(this.readCount > 15 && baqOffsets != null && !baqApplied) {
				// The compound assignment narrows the result back to a byte, the same value
				// getMeanQuality uses.
				baseQual -= baqOffsets[readIndex];
			}
			if(baseQual == 0) zeroQualCount++;
		}
		return (double)zeroQualCount/readCount;
	}

	/**
	 * Subtracts each read's offset from its first quality and sets baqApplied, so the queries stop
	 * subtracting; it does nothing with 15 reads or fewer, and a second call subtracts the offsets
	 * again.
	 */
	public void applyBaq(int[] startPosition) {
		
		if(this.baseQualities == null) {
			return;
		}
		if(this.readCount > 15) {
			this.baqApplied = true;
			for(int readIndex=0;readIndex<this.readCount;readIndex++) {
				if(this.baseQualities[readIndex].length > 0) {
					this.baseQualities[readIndex][0] -= this.baqOffsets[readIndex];
				}
			}
			return;
		}

	}

	public byte getBaqOffset(int i) {
		if(baqOffsets == null) {
			return 0;
		}
		else {
			return baqOffsets[i];
		}
	}

	public boolean isBaqApplied() {
		return baqApplied;
	}

	private boolean sameSequence(byte[] s1, byte[] s2) {
		if(s1.length != s2.length) return false;
		for(int i=0;i<s1.length;i++) {
			if(s1[i] != s2[i]) return false;
		}
		return true;
	}

	public int getReadCount() {
		return readCount;
	}

	/**
	 * i is a pileup read index, and that read must have an allele, because index -1 cannot address
	 * alleleSeqs.
	 */
	public int getAlleleLength(int i) {
		int index = alleleIndex[i];
		return alleleSeqs[index].length;
	}

	public byte[][] getAlleleSeqs() {
		return alleleSeqs;
	}

	public byte[] getAllele(int index) {
		return alleleSeqs[index];
	}

	public byte[] getRead(int i) {
		return this.reads[i];
	}

	public int getAlleleIndex(int i) {
		return alleleIndex[i];
	}

	public int getNumAlleles() {
		return this.numAlleles;
	}

	public byte[][] getBaseQualities() {
		return baseQualities;
	}

	public byte[] getBaseQuality(int i) {
		return this.baseQualities[i];
	}

	public boolean isValidRead(int i) {
		return this.validReads[i];
	}
	
	/**
	 * Only validReads changes: the read keeps its allele index and stays in readsByAllele.
	 */
	public void invalidateRead(int i) {
		validReads[i] = false;
	}

	public boolean isPositiveStrandAt(int i) {
		return this.strands[i];
	}

	public int getMapQ(int i) {
		return this.mapQs[i];
	}
	
	/**
	 * Null in a simple pileup, so -1 is returned.
	 */
	public int getPairedEndReadIDAt(int i) {
		if(pairedEndReadIDs == null) {
			return -1;
		}
		return pairedEndReadIDs[i];
	}

	public int getShortReadID(int i) {
		return this.shortReadIDs[i];
	}

	private int genotypeIndex = -1;
	
	public int getGenotypeIndex() {
		return this.genotypeIndex;
	}

	public void setGenotypeIndex(int genotypeIndex) {
		this.genotypeIndex = genotypeIndex;
	}
	
	public void setAlleleScore(int index, double score) {
		this.alleleScores[index] = score;
	}

	public double getAlleleScore(int index) {
		return alleleScores[index];
	}

	public boolean[] getAlleleSupported() {
		return this.alleleSupported;
	}

	public int[] getReadsForAllele(int index) {
		return this.readsByAllele[index];
	}

	/**
	 * An index out of range gives 0 rather than an exception.
	 */
	public int countReadsForAllele(int index) {
		if(index > readsByAllele.length - 1) {
			return 0;
		}
		if(this.readsByAllele[index] == null) {
			return 0;
		}
		else {
			return readsByAllele[index].length;
		}
	}

	/**
	 * The denominator counts all reads, invalid ones included; an empty pileup gives 1.0 and an
	 * index out of range gives 0.0.
	 */
	public double getAlleleFraction(int index) {
		if(readCount == 0) {
			return 1.0;
		}
		if(index > readsByAllele.length - 1) {
			return 0.0;
		}
		if(this.readsByAllele[index] == null) {
			return 0.0;
		}
		else {
			return (double)readsByAllele[index].length/readCount;
		}		
	}

	public boolean isSimple() {
		return this.simple;
	}

	public void markSimple() {
		this.simple = true;
	}

	public void setBetweenHomopolymers(boolean status) {
		this.betweenHomopolymers = status;
	}

	public boolean isBetweenHomopolymers() {
		return this.betweenHomopolymers;
	}

}
