/*
 * Reads reference bases and contig lengths from an indexed FASTA file, opening and closing a fresh
 * reader per call and exiting the process on failure.
 */
package org.torvatra;

import java.io.File;
import java.io.IOException;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.zalbetia.AlleleUtils;

public class FastaReader {
	public static byte[] fetchReferenceBases(String file, String contig, int begin, int end) {
		try {
			IndexedFastaSequenceFile fastaReader = new IndexedFastaSequenceFile(new File(file));
			// Picard takes 1-based inclusive bounds, so ending at end - 1 returns end - begin
			// bases.
			ReferenceSequence referenceSequence = fastaReader.getSubsequenceAt(contig, begin, end - 1);
			byte[] bases = referenceSequence.getBases();
			for (int i = 0; i < bases.length; i++)
				bases[i] = AlleleUtils.normalizeBase(bases[i]);
			fastaReader.close();
			return bases;
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}
		return null;
	}

	// return length of the contig
	public static int getContigLength(String file, String contig) {
		try {
			IndexedFastaSequenceFile fastaReader = new IndexedFastaSequenceFile(new File(file));
			int length = fastaReader.getSequenceDictionary().getSequence(contig).getSequenceLength();
			fastaReader.close();
			return length;
		} catch (NullPointerException e) {
			File dictFile = new File(file+".dict");
			if (dictFile.exists() == false) {
				System.err.println("Error: cannot find dict file: " + file + ".dict");
			} else {
				System.err.println("Error: invalid dict file: " + file + ".dict");
			}
			System.exit(-1);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		return 0;
	}
}
