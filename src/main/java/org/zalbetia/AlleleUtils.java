package org.zalbetia;

import java.io.PrintStream;

// alleles as byte sequences, and base to allele index mapping
public class AlleleUtils {
	public static final byte[] A = {'A'};
	public static final byte[] T = {'T'};
	public static final byte[] C = {'C'};
	public static final byte[] G = {'G'};
	public static final byte[] D = new byte[0];  // deletion
	public static final byte[] EMPTY_ALLELE = new byte[0];

	// A, T, C, G to 0..3 as Pileup's default alleles; any other base to -1
	public static int toAlleleType(byte base) {
		// Bases are normalized first, so lower case maps too: 'g' gives 3.
		switch (normalizeBase(base)) {
		case 'A': return 0;
		case 'T': return 1;
		case 'C': return 2;
		case 'G': return 3;
		default: return -1;
		}
	}

	// A, T, C, G to 0..3; any other base to 4 (the deletion allele)
	public static int toIndex(byte base) {
		int type = toAlleleType(base);
		// 4 is the deletion slot, so N and any other base count as deletions here.
		return type < 0 ? 4 : type;
	}

	// upper-case A, C, G, T; anything else to N
	public static byte normalizeBase(byte base) {
		switch (base) {
		case 'A': case 'a': return 'A';
		case 'C': case 'c': return 'C';
		case 'G': case 'g': return 'G';
		case 'T': case 't': return 'T';
		default: return 'N';
		}
	}

	public static double phredToErrorRate(int q) {
		// Phred scale: q = 20 gives 0.01, q = 40 gives 0.0001.
		return Math.pow(10.0, -q / 10.0);
	}

	public static void printAlleles(byte[] allele1, byte[] allele2, PrintStream out) {
		out.print(new String(allele1) + "/" + new String(allele2));
	}
}
