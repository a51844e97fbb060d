/*
 * Parses the flags, loads the sorted reads and reference bases for the call window widened by the
 * margin, and builds one pileup column per position. Each column becomes a Pileup, and their mean
 * read count goes with them to GenotypePhaser, which writes the VCF through the writer. An
 * optional block summary and a timing report to standard error follow.
 */
package org.renvelin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.calnoria.Pileup;
import org.calnoria.PileupColumn;
import org.calnoria.ShortRead;
import org.torvatra.BamReads;
import org.torvatra.FastaReader;
import org.zalbetia.PileupBuilder;
import org.zalbetia.Timer;

// calls and phases the variants of one contig of a BAM against a FASTA, and writes a VCF
public class Main {
	private static final String USAGE = "usage: -b reads.bam -r ref.fa -c contig -o calls.vcf [-s start] [-e end] [-m margin] [-l depthLimit]"
			+ " [-single] [-illumina] [-debug] [-n loops] [-prior X] [-t threshold] [-blocks file] [-quiet]";

	public static void main(String[] args) throws IOException {
		long startTime = System.currentTimeMillis();
		String bam = null, fasta = null, contig = null, output = null, blocks = null;
		int start = 1, end = -1, margin = 0, repeat = 5;
		double depthLimit = Double.POSITIVE_INFINITY, prior = 1.35, threshold = 0.001;
		boolean pairedEnd = true, illumina = false, debug = false, quiet = false;

		// Each value flag takes the next argument by advancing i; an unknown flag goes to usage,
		// which exits with status 1.
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-b": bam = args[++i]; break;
			case "-r": fasta = args[++i]; break;
			case "-c": contig = args[++i]; break;
			case "-o": output = args[++i]; break;
			case "-s": start = Integer.parseInt(args[++i]); break;
			case "-e": end = Integer.parseInt(args[++i]); break;
			case "-m": margin = Integer.parseInt(args[++i]); break;
			case "-l": depthLimit = Double.parseDouble(args[++i]); break;
			case "-single": pairedEnd = false; break;
			case "-illumina": illumina = true; break;
			case "-debug": debug = true; break;
			case "-n": repeat = Integer.parseInt(args[++i]); break;
			case "-prior": prior = Double.parseDouble(args[++i]); break;
			case "-t": threshold = Double.parseDouble(args[++i]); break;
			case "-blocks": blocks = args[++i]; break;
			case "-quiet": quiet = true; break;
			default: usage();
			}
		}
		if (bam == null || fasta == null || contig == null || output == null)
			usage();

		// 1-based positions, exclusive ends
		int length = FastaReader.getContigLength(fasta, contig);
		int callStart = start;
		// The -e end is inclusive, so it becomes exclusive by adding one: -e 500 gives 501, and no
		// -e on a 1000-base contig gives 1001.
		int callEnd = end < 0 ? length + 1 : end + 1;
		// The margin widens the loaded range on both sides but is clamped to the contig: start 20
		// with margin 50 gives 1, not -30.
		int rangeStart = Math.max(1, callStart - margin);
		int rangeEnd = Math.min(length + 1, callEnd + margin);

		ShortRead[] reads = BamReads.loadReadsSorted(contig, rangeStart, rangeEnd, callStart, callEnd, bam, pairedEnd, depthLimit, margin);
		byte[] reference = FastaReader.fetchReferenceBases(fasta, contig, rangeStart, rangeEnd);
		PileupColumn[] columns = new PileupBuilder().buildPileup(rangeStart, rangeEnd, reads, reference);

		Pileup[] pileups = new Pileup[columns.length];
		long totalDepth = 0;
		for (int i = 0; i < columns.length; i++) {
			// Compact columns are built from their read IDs and position alone; the others also
			// need the reads array.
			if (columns[i].compact)
				pileups[i] = new Pileup(columns[i].shortReadIDs, columns[i].position);
			else
				pileups[i] = new Pileup(columns[i], reads);
			totalDepth += pileups[i].getReadCount();
		}
		// Integer mean, kept at least 1 and safe for zero columns: 250 reads over 100 columns
		// gives 2.
		int averageDepth = (int) Math.max(1, totalDepth / Math.max(1, pileups.length));

		Timer timer = new Timer();
		GenotypePhaser phaser = new GenotypePhaser();
		if (quiet)
			phaser.setQuiet();
		BufferedWriter writer = new BufferedWriter(new FileWriter(output));
		phaser.phase(contig, rangeStart, rangeEnd, callStart, callEnd, pileups, reads, averageDepth, repeat, reference,
				illumina, debug, writer, timer, prior, threshold);
		// Closing flushes the buffered records before the block summary runs.
		writer.close();

		if (blocks != null)
			phaser.writeBlockSummary(blocks, 0, rangeStart, rangeEnd, callStart, callEnd, reads, margin);

		// Adds the whole run time, counted from program start.
		timer.addElapsed(System.currentTimeMillis() - startTime);
		timer.printReport(System.err);
	}

	private static void usage() {
		System.err.println(USAGE);
		System.exit(1);
	}
}
