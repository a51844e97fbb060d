package org.zalbetia;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import org.calnoria.PileupColumn;
import org.calnoria.ShortRead;

// builds pileup columns from position-sorted reads, using a ring cache of 200000 reads
public class PileupBuilder {
	public boolean verbose = false;
	private boolean debugMode = false;  // e.g., profiling
	public static int maxReadLength = 100;  // this will be extended automatically, if 100 is not enough
	private int cacheHead;  // oldest cache entry that may still cover the current position
	
	private byte[][] bases = new byte[200000][];
	private int[][] insertionLengths;
	private byte[][] qualities = new byte[200000][];
	private int[][] readIndexMap;
	private int[][] readOffsets;
	private int[] mapQualities = new int[200000];
	private int[] readIds;
	private boolean[] isPositiveStrand;
	
	private int[] readStarts;
	private int[] readEnds;
	private int[] endMost;

	private byte[][] pileupBases;  // bases[0] for the first read
	private byte[][] pileupQualities;
	private int[] pileupMapQ;
	private int[] pileupIds;
	private int[] pileupOffsets;
	private boolean[] pileupStrands;
	
	public PileupBuilder() {
		insertionLengths = new int[200000][];
		readIndexMap = new int[200000][];
		readOffsets = new int[200000][];
		readIds = new int[200000];
		isPositiveStrand = new boolean[200000];
		
		for (int i = 0; i < 200000; i++) {
			// Each slot holds maxReadLength entries. This is reference length + 1 plus any
			// inserted or padded bases.
			bases[i] = new byte[maxReadLength];
			qualities[i] = new byte[maxReadLength];
			insertionLengths[i] = new int[maxReadLength];
			readIndexMap[i] = new int[maxReadLength];
			readOffsets[i] = new int[maxReadLength];
		}
		
		readStarts = new int[200000];
		readEnds = new int[200000];
		endMost = new int[200000];
		
		for (int i = 0; i < 200000; i++)
			for (int j = 0; j < maxReadLength; j++)
				bases[i][j] = 0;
		
		pileupBases = new byte[200000][];
		pileupQualities = new byte[200000][];
		pileupMapQ = new int[200000];
		pileupIds = new int[200000];
		pileupOffsets = new int[200000];
		pileupStrands = new boolean[200000];
	}
	
	// extend the caches if necessary
	public void ensureCapacity() {
		// All slots are reallocated together, so checking slot 0 is enough.
		if (bases[0].length < maxReadLength) {
			for (int i = 0; i < 200000; i++) {
				bases[i] = new byte[maxReadLength];
				qualities[i] = new byte[maxReadLength];
				insertionLengths[i] = new int[maxReadLength];
				readIndexMap[i] = new int[maxReadLength];
				readOffsets[i] = new int[maxReadLength];
			}
			
			for (int i = 0; i < 200000; i++)
				for (int j = 0; j < maxReadLength; j++)
					bases[i][j] = 0;
		}
	}
	
	// reset the cache before building a pileup
	public void resetPileup() {
		ensureCapacity();
		
		// MAX_VALUE marks unused slots, so the scans stop at them.
		for (int i = 0; i < 200000; i++)
			readStarts[i] = Integer.MAX_VALUE;
	}

	// build one pileup column per position in [pileupStart, pileupEnd)
	public PileupColumn[] buildPileup(int pileupStart, int pileupEnd, ShortRead[] shortReads, byte[] reference) {
		resetPileup();
		
		cacheHead = 0;
		// The local endMost is the running maximum of read ends, copied into this.endMost per
		// slot.
		int unsolvedPosition = 0, currentTail = 0, cacheID = 0, p0 = 0, endMost = 0, index;
		PileupColumn[] basicPileupData = new PileupColumn[pileupEnd - pileupStart];
		int count = 0;
		
		try {
			for (int j = 0; j < shortReads.length; j++) {
				ShortRead shortRead = shortReads[j];
				if (debugMode) {
					if (j % 500000 == 0)  // e.g., memory check
						System.out.println("count: " + j + "\t" + Runtime.getRuntime().freeMemory() / (1024 * 1024));
					if ((j + 1) % 10000 == 0)
						System.err.println("Pileup: " + (j + 1));
				}

				int p1 = shortRead.getAlignmentStart() - 1;
				// Reads must be sorted by start. Columns left of p1 are built only after a read
				// starting at p1 arrives, which is correct only if no later read starts earlier.
				if (p0 > p1)
					throw new Exception("Invalid sam file: non-sorted bam (sam)");
				p0 = p1;
				
				index = SamReadFilter.getReferenceLength(shortRead.getCigar()) + 1;
				if (index > maxReadLength)
					throw new Exception("Read " + (j+1) + " exceeds the cache size: " + index + ", " + index);
				
				// skip reads that end before the pileup region
				if (p1 + index < pileupStart)
					continue;
				
				// update the startpos of reads
				readStarts[cacheID] = p1;
				readEnds[cacheID] = p1 + index;
				readIds[cacheID] = shortRead.getIndex();
				if (endMost < readEnds[cacheID])
					endMost = readEnds[cacheID];
				// The head may pass slot j only when p >= endMost[j]. That means every read up to
				// j has ended, even a long read that started earlier.
				this.endMost[cacheID] = endMost;
				isPositiveStrand[cacheID] = !shortRead.isNegativeStrand();
				
				// update cache
				addRead(shortRead.getBases(), cacheID, shortRead.getMappingQuality(), shortRead.getQualities(), shortRead.getCigar());
				// The read's data now lives in the cache.
				shortRead.clearRecord();
				
				if (currentTail < readEnds[cacheID])
					currentTail = readEnds[cacheID];
				
				// solve out PileupColumn : unsolvedPosition is 0-base
				if (unsolvedPosition < p1) {
					int startPosition = unsolvedPosition > pileupStart ? unsolvedPosition : pileupStart;
					int endPosition = (pileupEnd != -1 && p1 >= pileupEnd) ? pileupEnd : p1;
					for (int i = startPosition; i < endPosition; i++) {
						if (isConsensusPosition(i, reference[i - pileupStart]))
							basicPileupData[count++] = getSimplePileupColumn(i);
						else
							basicPileupData[count++] = getFullPileupColumn(i);
					}

					unsolvedPosition = p1;
				}
				if (unsolvedPosition >= pileupEnd && pileupEnd != -1)
					break;

				cacheID = (cacheID + 1) % 200000;
				// The ring is full when the next slot would overwrite a read at the head that is
				// still live.
				if (cacheID == cacheHead)
					throw new Exception("Cache size is not enough: 200000");
			}

			// resolve the rest
			if (pileupEnd == -1 || unsolvedPosition < pileupEnd) {
				int startPosition = unsolvedPosition > pileupStart ? unsolvedPosition : pileupStart;
				int endPosition = (pileupEnd != -1 && currentTail >= pileupEnd) ? pileupEnd : currentTail;
				for (int i = startPosition; i < endPosition; i++) {
					if (isConsensusPosition(i, reference[i - pileupStart]))
						basicPileupData[count++] = getSimplePileupColumn(i);
					else
						basicPileupData[count++] = getFullPileupColumn(i);
				}
			}
			if (debugMode)
				System.out.println("Convertion finished successfully.");
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		
		// Positions without coverage get an empty column instead of null.
		for (int i = 0, j = pileupStart; i < basicPileupData.length; i++, j++)
			if (basicPileupData[i] == null)
				basicPileupData[i] = new PileupColumn(j, null, 0);
		
		return basicPileupData;
	}

	// insert the read into the cache
	private void addRead(byte[] readBases, int cacheID, int mapQ, byte[] readQualities, Cigar cigar) {
		int i = 0, j = 1, p = 1;
		boolean matched = false;
		
		// Entry 0 is the placeholder that offset 0 maps to. Positions beyond it start at entry 1.
		this.bases[cacheID][0] = 'I';
		this.qualities[cacheID][0] = 0;
		this.insertionLengths[cacheID][0] = 0;
		this.readIndexMap[cacheID][0] = 0;
		this.mapQualities[cacheID] = mapQ;
		this.readOffsets[cacheID][0] = -1;
		
		for (CigarElement cigarElement : cigar.getCigarElements()) {
			CigarOperator cigarOperator = cigarElement.getOperator();
			int length = cigarElement.getLength();
			
			if (cigarOperator == CigarOperator.MATCH_OR_MISMATCH) {
				for (int k = 0; k < length; k++, i++, j++, p++) {
					this.bases[cacheID][j] = readBases[i];
					this.qualities[cacheID][j] = readQualities[i];
					this.insertionLengths[cacheID][j] = 0;
					this.readIndexMap[cacheID][p] = j;
					this.readOffsets[cacheID][p] = i;
				}
				matched = true;
			} else if (cigarOperator == CigarOperator.DELETION) {
				for (int k = 0; k < length; k++, j++, p++) {
					this.bases[cacheID][j] = 'D';
					this.qualities[cacheID][j] = 0;
					this.insertionLengths[cacheID][j] = 0;
					this.readIndexMap[cacheID][p] = j;
					this.readOffsets[cacheID][p] = i;
				}
				matched = true;
			} else if (cigarOperator == CigarOperator.SKIPPED_REGION) {
				for (int k = 0; k < length; k++, j++, p++) {
					this.bases[cacheID][j] = 'I';
					this.qualities[cacheID][j] = 0;
					this.insertionLengths[cacheID][j] = 0;
					this.readIndexMap[cacheID][p] = j;
					this.readOffsets[cacheID][p] = i;
				}
			} else if (cigarOperator == CigarOperator.INSERTION) {
				// A leading insertion has no anchor, so its bases are skipped.
				if (p == 1) {
					i += length;
					continue;
				}
				int q = this.readIndexMap[cacheID][p - 1];
				// With no M or D before it, the anchor is the placeholder or a skipped-region
				// entry. 'X' marks that it is not a reference base.
				if (matched == false) {  // in case of e.g., 10I10D10M10I, no reference base
					this.bases[cacheID][q] = 'X';
				}
				
				for (int k = 0; k < length; k++, i++, j++) {
					this.bases[cacheID][j] = readBases[i];
					this.qualities[cacheID][j] = readQualities[i];
				}
				// The length goes on the anchor, so entries q through q + length hold the anchor
				// plus the inserted bases.
				this.insertionLengths[cacheID][q] += length;
			} else if (cigarOperator == CigarOperator.PADDING) {
				int q = this.readIndexMap[cacheID][p - 1];
				if (matched == false) {  // in case of e.g., 10I10D10M10I, no reference base
					this.bases[cacheID][q] = 'X';
				}
				
				for (int k = 0; k < length; k++, j++) {
					this.bases[cacheID][j] = 'P';
					this.qualities[cacheID][j] = 0;
				}
				this.insertionLengths[cacheID][q] += length;
			} else if (cigarOperator == CigarOperator.SOFT_CLIP) {
				i += length;
			} else if (cigarOperator == CigarOperator.HARD_CLIP) {
			}
		}
	}
	
	// judge if position p is consensus, i.e., like confident
	private boolean isConsensusPosition(int p, byte ref) {
		int startingCacheID = this.cacheHead, nonRefCount = 0, depth = 0, i, index, j;
		
		for (i = 0 ; i < 200000; i++) {
			j = (i + startingCacheID) % 200000;

			// we can stop traversing the cache array, if position p is less than the region of the current PileupColumn
			if (p < readStarts[j])
				break;
			
			// insertions next to p and mismatches count as non-reference
			if (p < readEnds[j]) {
				// A column is non-reference if it has an insertion after it or a base different
				// from ref. Each adds one to the count.
				index = this.readIndexMap[j][p - readStarts[j]];
				if (this.insertionLengths[j][index] != 0)
					nonRefCount++;
				if (this.bases[j][index] != ref)
					nonRefCount++;
				depth++;
			}
		}
		
		// consensus if there is no mismatch
		if (nonRefCount == 0) return true;
		
		// a single mismatch is allowed only at a high depth
		if (nonRefCount <= 1) { 
			// Example: one mismatch among 26 reads counts as consensus, but among 25 it does not.
			if (depth > 25)
				return true;
			else
				return false;				
		} else {
			return false;
		}
	}

	// collect the bases at position p, moving the head of the cache past finished reads
	private PileupColumn getFullPileupColumn(int p) {
		int i, j, q, r, index;
		int depth = 0;
		int startingCacheID = this.cacheHead;
		
		for (i = 0; i < 200000; i++) {
			j = (i + startingCacheID) % 200000;
			
			// we can stop traversing the cache array, if position p is less than the region of the current PileupColumn
			if (p < readStarts[j])
				return new PileupColumn(p, this.pileupBases, this.pileupQualities, this.pileupMapQ, pileupIds, pileupOffsets, pileupStrands, depth);

			// if necessary, replace the head information with the next one
			if (p >= readEnds[j]) {
				// move head of the array, if necessary.
				if (p >= endMost[j])
					this.cacheHead = (j + 1) % 200000;
			} else {
				// start to set the base information in cache
				q = this.readIndexMap[j][p - readStarts[j]];
				
				// 'I' entries (the placeholder and skipped regions) add nothing to the column.
				if (this.bases[j][q] == 'I') continue;
				
				index = this.insertionLengths[j][q] + 1;
				// A plain deletion gives an empty base array. A deletion followed by an insertion
				// keeps the deletion as 'P' plus the inserted bases.
				if (index == 1 && this.bases[j][q] == 'D')
					index = 0;
				byte[] bases = new byte[index];
				byte[] qualities = new byte[index];
				for (r = 0; r < index; q++, r++) {
					bases[r] = this.bases[j][q];
					if (bases[r] == 'D') // deletion
						bases[r] = 'P';
					qualities[r] = this.qualities[j][q];
				}
				
				this.pileupBases[depth] = bases;
				this.pileupQualities[depth] = qualities;
				this.pileupMapQ[depth] = this.mapQualities[j];
				this.pileupIds[depth] = this.readIds[j];
				this.pileupOffsets[depth] = this.readOffsets[j][p - readStarts[j]];
				this.pileupStrands[depth] = this.isPositiveStrand[j];
				depth++;
			}
		}
		
		return new PileupColumn(p, this.pileupBases, this.pileupQualities, this.pileupMapQ, pileupIds, pileupOffsets, pileupStrands, depth);
	}
	
	// collect only the read ids at position p, moving the head of the cache past finished reads
	private PileupColumn getSimplePileupColumn(int p) {
		int i, j, q;
		int depth = 0;
		int startingCacheID = this.cacheHead;

		for (i = 0; i < 200000; i++) {
			j = (i + startingCacheID) % 200000;
			
			// we can stop traversing the cache array, if position p is less than the region of the current PileupColumn
			if (p < readStarts[j])
				return new PileupColumn(p, this.pileupIds, depth);

			// if necessary, replace the head information with the next one
			if (p >= readEnds[j]) {
				// move head of the array, if necessary.
				if (p >= endMost[j])
					this.cacheHead = (j + 1) % 200000;
			} else {
				// start to set the base information in cache
				q = this.readIndexMap[j][p - readStarts[j]];
				
				if (this.bases[j][q] == 'I') continue;
				
				this.pileupIds[depth] = this.readIds[j];
				depth++;
			}
		}
		
		return new PileupColumn(p, this.pileupIds, depth);
	}
}
