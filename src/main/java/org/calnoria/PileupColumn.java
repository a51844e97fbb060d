/*
 * Carries one position's per-read data from the code that collects it to the Pileup constructor,
 * which takes its arrays and then calls release. The compact form holds only the read IDs.
 */
package org.calnoria;

public class PileupColumn {

	public byte[][] reads;
	public byte[][] baseQualities;
	public int[] mapQs;
	public int position;
	public int[] shortReadIDs;
	public int[] positionsInShortRead;
	public boolean[] strands;
	public boolean compact = true;

	public PileupColumn(int position, int[] shortReadIDs, int readCount) {
		this.position = position;
		this.reads = null;
		this.baseQualities = null;
		this.mapQs = null;
		this.shortReadIDs = new int[readCount];
		this.positionsInShortRead = null;
		this.strands = null;
		for(int i=0;i<readCount;i++) {
			this.shortReadIDs[i] = shortReadIDs[i];
		}
	}


	/**
	 * Copies readCount entries from each input and nulls the caller's reads and baseQualities
	 * slots, so the caller's arrays no longer point to those rows; the other values are copied.
	 */
	public PileupColumn(int refposition, byte[][] reads, byte[][] baseQualities, int[] mapQs, 
			int[] shortReadIDs, int[] positionsInShortRead, boolean[] strands, int readCount) {
		this.compact = false;
		this.position = refposition;
		this.reads = new byte[readCount][];
		this.baseQualities = new byte[readCount][];
		this.mapQs = new int[readCount];
		this.shortReadIDs = new int[readCount];
		this.positionsInShortRead = new int[readCount];
		this.strands = new boolean[readCount];
		for(int i=0;i<readCount;i++) {
			this.reads[i] = reads[i];
			reads[i] = null;
			this.baseQualities[i] = baseQualities[i];
			baseQualities[i] = null;
			this.mapQs[i] = mapQs[i];
			this.shortReadIDs[i] = shortReadIDs[i];
			this.positionsInShortRead[i] = positionsInShortRead[i];
			this.strands[i] = strands[i];
		}
	}


	/**
	 * Drops reads, IDs, strands and qualities; position, mapQs and positionsInShortRead remain.
	 */
	public void release() {
		this.reads = null;
		this.shortReadIDs = null;
		this.strands = null;
		this.baseQualities = null;
	}

}
