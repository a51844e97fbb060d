/*
 * Builds a deterministic test sample in a directory. It writes a random 3000-base reference as
 * FASTA with its .fai and .dict, derives two haplotypes from it, and writes a coordinate-sorted
 * BAM of error-free 100-base read pairs, each pair drawn whole from one haplotype. Four
 * heterozygous SNPs alternate between the haplotypes, one SNP is homozygous, and forward reads
 * carry a strand-biased error at ARTIFACT. The reference and haplotypes stay public, so tests can
 * check calls against them.
 */
package org.renvelin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

// a random reference (FASTA, .fai, .dict) and a coordinate-sorted BAM of error-free 2x100 read pairs
// drawn from two haplotypes: heterozygous SNPs on alternating haplotypes, and one homozygous SNP
public class SimulatedSample {
	public static final String CONTIG = "chr1";
	public static final String SAMPLE = "NA00001";
	public static final int LENGTH = 3000;
	public static final int[] HETEROZYGOUS = {600, 800, 1000, 1200};  // 1-based; odd index on haplotype 1
	public static final int HOMOZYGOUS = 1700;
	public static final int ARTIFACT = 2200;  // C after a run of A, read as A by every forward read

	public final File fasta;
	public final File bam;
	public final byte[] reference = new byte[LENGTH];
	public final byte[][] haplotypes = new byte[2][];

	public SimulatedSample(File dir, int pairs, boolean index) throws IOException {
		// The fixed seed gives the same reference, reads and fragment sizes on every run.
		Random random = new Random(7);
		byte[] bases = {'A', 'C', 'G', 'T'};
		for (int i = 0; i < LENGTH; i++)
			reference[i] = bases[random.nextInt(4)];
		// Positions 2197 to 2199 (1-based) become A and 2200 becomes C, forcing a run of at least
		// three A before the artifact.
		for (int i = ARTIFACT - 4; i < ARTIFACT - 1; i++)
			reference[i] = 'A';
		reference[ARTIFACT - 1] = 'C';
		haplotypes[0] = reference.clone();
		haplotypes[1] = reference.clone();
		// Worked: 600 and 1000 (even index) change on haplotype 0, while 800 and 1200 change on
		// haplotype 1.
		for (int i = 0; i < HETEROZYGOUS.length; i++)
			haplotypes[i % 2][HETEROZYGOUS[i] - 1] = alternate(reference[HETEROZYGOUS[i] - 1]);
		haplotypes[0][HOMOZYGOUS - 1] = haplotypes[1][HOMOZYGOUS - 1] = alternate(reference[HOMOZYGOUS - 1]);

		fasta = new File(dir, "ref.fa");
		PrintWriter out = new PrintWriter(fasta);
		out.print(">" + CONTIG + "\n");
		// Sixty bases per line; Math.min keeps a short last line in range when LENGTH is not a
		// multiple of 60.
		for (int i = 0; i < LENGTH; i += 60)
			out.print(new String(reference, i, Math.min(60, LENGTH - i)) + "\n");
		out.close();
		// Index columns: name, length, offset of the first base (">chr1\n" is 4 + 2 = 6 bytes), 60
		// bases per line and 61 bytes per line with the newline.
		write(new File(dir, "ref.fa.fai"), CONTIG + "\t" + LENGTH + "\t" + (CONTIG.length() + 2) + "\t60\t61\n");
		write(new File(dir, "ref.dict"), "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:" + CONTIG + "\tLN:" + LENGTH + "\n");

		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		header.addSequence(new SAMSequenceRecord(CONTIG, LENGTH));
		SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg1");
		readGroup.setSample(SAMPLE);
		header.addReadGroup(readGroup);
		bam = new File(dir, "reads.bam");
		// setCreateIndex decides whether a .bai is written. With presorted false the writer sorts
		// the records itself, which is needed because mates are added out of coordinate order.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(index).makeBAMWriter(header, false, bam);
		for (int i = 0; i < pairs; i++) {
			// Fragments span 280 to 320 bases, and the start is drawn from 1 to LENGTH - fragment
			// so the whole fragment fits on the contig.
			int fragment = 280 + random.nextInt(41);
			int start = 1 + random.nextInt(LENGTH - fragment);
			byte[] haplotype = haplotypes[random.nextInt(2)];
			// The mate takes the last 100 bases of the fragment. Worked: start 1000 and fragment
			// 300 give a mate at 1200 covering 1200 to 1299.
			int mateStart = start + fragment - 100;
			writer.addAlignment(read(header, "pair" + i, haplotype, start, mateStart, fragment, true));
			// Both mates come from the same haplotype, so one pair links sites up to 320 bases
			// apart. The insert size is positive on the first mate and negative on the second.
			writer.addAlignment(read(header, "pair" + i, haplotype, mateStart, start, -fragment, false));
		}
		writer.close();
	}

	/**
	 * Transition partner: A and G swap, C and T swap; any other byte gives C.
	 */
	public static byte alternate(byte base) {
		return base == 'A' ? (byte) 'G' : base == 'G' ? (byte) 'A' : base == 'C' ? (byte) 'T' : (byte) 'C';
	}

	private static SAMRecord read(SAMFileHeader header, String name, byte[] haplotype, int start, int mateStart, int insertSize, boolean first) {
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceName(CONTIG);
		record.setAlignmentStart(start);
		record.setCigarString("100M");
		byte[] bases = new byte[100];
		byte[] qualities = new byte[100];
		for (int i = 0; i < 100; i++) {
			bases[i] = haplotype[start - 1 + i];
			qualities[i] = 40;
		}
		// Only first-of-pair reads, which are set to the forward strand, get A at ARTIFACT;
		// reverse mates keep the true base, so the error is strand-biased.
		if (first && start <= ARTIFACT && ARTIFACT < start + 100)
			bases[ARTIFACT - start] = 'A';
		record.setReadBases(bases);
		record.setBaseQualities(qualities);
		record.setMappingQuality(60);
		record.setReadPairedFlag(true);
		record.setProperPairFlag(true);
		record.setFirstOfPairFlag(first);
		record.setSecondOfPairFlag(!first);
		record.setReadNegativeStrandFlag(!first);
		record.setMateNegativeStrandFlag(first);
		record.setMateReferenceName(CONTIG);
		record.setMateAlignmentStart(mateStart);
		record.setInferredInsertSize(insertSize);
		record.setAttribute("RG", "rg1");
		return record;
	}

	private static void write(File file, String text) throws IOException {
		PrintWriter out = new PrintWriter(file);
		out.print(text);
		out.close();
	}
}
