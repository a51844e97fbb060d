/*
 * Holds a two-allele call as byte sequences over a start..end span, plus a phase block ID and a
 * position, each set through its own setter. printGenotype writes the alleles and the phase to a
 * stream.
 */
package org.calnoria;

import java.io.PrintStream;
import org.zalbetia.AlleleUtils;

public class Genotype {

		private byte[][] alleles = new byte[2][];
		private int start;
		private int end;
		/**
		 * Stays -1 until setPhase assigns a block ID, and that -1 is what printGenotype shows for
		 * an unphased call.
		 */
		private int phase = -1;
		private int position;
		
		public byte[][] getAlleles() {
			return alleles;
		}
		
		public void setAllelesAt(int i, int j, byte[] allele1,
				byte[] allele2) {
			start = i;
			end = j;
			alleles[0] = allele1;
			alleles[1] = allele2;
		}
		
		public void printGenotype(PrintStream out) {
			out.print("Genotype: ");
			AlleleUtils.printAlleles(alleles[0], alleles[1], out);
			out.print(", "+phase);
			out.println();
		}
		
		/**
		 * Returns false only when both alleles are exactly the one-byte sequence base; e.g.
		 * {A},{A} against 'A' gives false, while {A},{AT} gives true on the length check. Both
		 * slots must have been filled by setAllelesAt.
		 */
		public boolean differsFrom(byte base) {
			for(int i=0;i<2;i++) {
				if(alleles[i].length != 1) {
					return true;
				}
				if(alleles[i][0] != base) {
					return true;
				}
			}
			return false;
		}

		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}

		public void setPhase(int blockID) {
			this.phase = blockID;
		}

		public int getPhase() {
			return this.phase;
		}

		public void setPosition(int startPosition) {
			this.position = startPosition;
		}

		public int getPosition() {
			return this.position;
		}
		
}
