/*
 * Holds read-ID maps per unit, left and right terminal read lists and four bound values, and
 * writes or reads them as a four-line tab-separated text file. save writes only the largest mapped
 * ID plus one, not the maps themselves, so loading rebuilds a single unit whose map is the
 * identity over that many IDs. Any I/O or parse failure prints the stack trace and ends the
 * process with status -1.
 */
package org.calnoria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class ReadIndex {

	private int numIDs;
	private int[] unitIDs;
	private int[][] idMaps;
	private int[] leftTerminalReads;
	private int[] rightTerminalReads;
	private int leftBegin;
	private int leftEnd;
	private int rightBegin;
	private int rightEnd;

	public ReadIndex(int[] unitIDs, int[][] idMaps, int numIDs, int[] leftTerminalReads, int[] rightTerminalReads, int leftBegin, int leftEnd, int rightBegin, int rightEnd) {
		this.unitIDs = unitIDs;
		this.idMaps = idMaps;
		this.numIDs = numIDs;
		this.leftTerminalReads = leftTerminalReads;
		this.rightTerminalReads = rightTerminalReads;
		this.leftBegin  = leftBegin;
		this.leftEnd = leftEnd;
		this.rightBegin = rightBegin;
		this.rightEnd = rightEnd;
	}
	
	public void save(String outputFile) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
			// Starting at -1 means a file with no IDs records 0; e.g. idMaps {{0,3},{5}} has
			// maximum 5 and writes 6. The loop reads idMaps rows 0 to unitIDs.length-1, so idMaps
			// needs at least that many rows.
			int numTotalIDs = -1;
			for(int i=0;i<unitIDs.length;i++) {
				for(int id : idMaps[i]) {
					if(numTotalIDs < id) {
						numTotalIDs = id;
					}
				}
			}
			numTotalIDs += 1;
			out.write(String.valueOf(numTotalIDs));
			out.newLine();
			int count = 0;
			for(int id=0;id<leftTerminalReads.length;id++) {
				out.write(String.valueOf(leftTerminalReads[id]));
				// A tab goes only between values, never after the last one, so an empty array
				// writes an empty line.
				if(count < leftTerminalReads.length-1) {
					out.write("\t");
				}
				count++;
			}
			out.newLine();
			count = 0;
			for(int id=0;id<rightTerminalReads.length;id++) {
				out.write(String.valueOf(rightTerminalReads[id]));
				if(count < rightTerminalReads.length-1) {
					out.write("\t");
				}
				count++;
			}
			out.newLine();
			out.write(leftBegin+"\t"+leftEnd+"\t"+rightBegin+"\t"+rightEnd);
			out.newLine();
			out.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	

	/**
	 * nsamples becomes the single unit ID, and the file must follow the layout that save writes.
	 */
	public ReadIndex(String filename, int nsamples) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			this.unitIDs = new int[1]; unitIDs[0] = nsamples;
			this.numIDs = Integer.parseInt(in.readLine());
			this.idMaps = new int[1][]; 
			idMaps[0] = new int[numIDs];
			for(int i=0;i<numIDs;i++) idMaps[0][i] = i;
			String[] chunks = null;
			String str = in.readLine();
			// An empty line gives an empty array; otherwise one entry is made per tab-separated
			// field.
			if(str.length()>0) {
				chunks = str.split("\t");		
				leftTerminalReads = new int[chunks.length];
			}
			else {
				leftTerminalReads = new int[0];
			}
			for(int i=0;i<leftTerminalReads.length;i++) leftTerminalReads[i] = Integer.parseInt(chunks[i]);
			str = in.readLine();
			if(str.length()>0) {
				chunks = str.split("\t");
				rightTerminalReads = new int[chunks.length];
			}
			else {
				rightTerminalReads = new int[0];
			}
			for(int i=0;i<rightTerminalReads.length;i++) rightTerminalReads[i] = Integer.parseInt(chunks[i]);
			// The fourth line must hold at least four integers, in the order leftBegin, leftEnd,
			// rightBegin, rightEnd.
			chunks = in.readLine().split("\t");
			leftBegin = Integer.parseInt(chunks[0]);
			leftEnd = Integer.parseInt(chunks[1]);
			rightBegin = Integer.parseInt(chunks[2]);
			rightEnd = Integer.parseInt(chunks[3]);
			in.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public int[] getLeftTerminalReads() {
		return leftTerminalReads;
	}
	
	public int[] getRightTerminalReads() {
		return rightTerminalReads;
	}

	public int[] getUnitIDs() {
		return unitIDs;
	}

	public int getNumIDs() {
		return this.numIDs;
	}

	public int[][] getIdMaps() {
		return idMaps;
	}

	public int getLeftBegin() {
		return leftBegin;
	}

	public int getLeftEnd() {
		return leftEnd;
	}

	public int getRightBegin() {
		return rightBegin;
	}

	public int getRightEnd() {
		return this.rightEnd;
	}
}
