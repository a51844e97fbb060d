/*
 * End-to-end tests that run Main on simulated samples and check the VCF it writes. A 450-pair
 * sample is built once for the class. Each test then runs main with its own options and parses the
 * VCF into records keyed by position. assertCalls checks the exact set of called positions and the
 * REF, ALT and FILTER columns. It also checks that heterozygous genotypes sharing a phase set
 * agree with the simulated haplotypes, and that the homozygous site is 1|1 with no phase set.
 * Other tests cover debug output, region and margin limits, block files reloaded through
 * ReadIndex, the depth limit, the Illumina filter, low coverage and read-group sample names. Two
 * cases must exit non-zero when run in a separate JVM: a BAM with no index and a BAM with
 * corrupted data.
 */
package org.renvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.calnoria.ReadIndex;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torvatra.BamReads;

public class MainTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static SimulatedSample sample;

	@BeforeClass
	public static void simulate() throws Exception {
		// The ClassRule folder exists before this runs and outlives every test, so the shared
		// sample files stay valid for the whole class.
		sample = new SimulatedSample(folder.newFolder(), 450, true);
	}

	// runs main as a user does, on the simulated sample, and returns the VCF records by position
	private static Map<Integer, String[]> call(SimulatedSample sample, String... options) throws Exception {
		// A fresh output file per call keeps runs within one test from reading each other's VCF.
		File vcf = folder.newFile();
		// -quiet is always passed, and any extra options are appended after the fixed ones.
		List<String> args = new ArrayList<String>(List.of("-b", sample.bam.getPath(), "-r", sample.fasta.getPath(),
				"-c", SimulatedSample.CONTIG, "-o", vcf.getPath(), "-quiet"));
		args.addAll(List.of(options));
		Main.main(args.toArray(new String[0]));
		Map<Integer, String[]> records = new TreeMap<Integer, String[]>();
		// Header lines start with '#'. Each record is keyed by its POS column, so a second record
		// at the same position would replace the first.
		for (String line : Files.readAllLines(vcf.toPath()))
			if (!line.startsWith("#"))
				records.put(Integer.parseInt(line.split("\t")[1]), line.split("\t"));
		return records;
	}

	// each SNP with its genotype and nothing else; phases that agree with the haplotypes inside each block
	private static void assertCalls(SimulatedSample sample, Map<Integer, String[]> records, int... positions) {
		// The TreeMap keys come out ascending, so this demands exactly these positions in this
		// order; any extra or missing call fails.
		assertArrayEquals(positions, records.keySet().stream().mapToInt(Integer::intValue).toArray());
		// Maps each PS value to whether the first GT allele lies on haplotype 0 at the sites seen
		// so far in that block.
		Map<String, Boolean> blockPhases = new TreeMap<String, Boolean>();
		for (int i = 0; i < SimulatedSample.HETEROZYGOUS.length; i++) {
			String[] record = records.get(SimulatedSample.HETEROZYGOUS[i]);
			// A heterozygous site that was not called, such as one outside the region, is skipped
			// here; the positions check above already decides whether it had to be called.
			if (record == null)
				continue;
			assertVariant(sample, record);
			String genotype = record[9].split(":")[0];
			// Accepts phased or unphased heterozygous genotypes in either allele order.
			assertTrue(genotype, genotype.matches("0[|/]1|1[|/]0"));
			// the first allele's haplotype, the same for every site of a block
			boolean firstIsHaplotype0 = genotype.startsWith("1") == (i % 2 == 0);
			// Worked: 600 (index 0, alternate on haplotype 0) with 0/1 gives false, and 800 (index
			// 1, alternate on haplotype 1) with 1|0 also gives false. Both agree in one block; a
			// different value already stored under the same PS means the phase flipped inside the
			// block.
			Boolean previous = blockPhases.put(record[9].split(":")[1], firstIsHaplotype0);
			assertTrue(record[1], previous == null || previous == firstIsHaplotype0);
		}
		String[] homozygous = records.get(SimulatedSample.HOMOZYGOUS);
		if (homozygous != null) {
			assertVariant(sample, homozygous);
			// The homozygous alternate must be written with '|' and '.' in place of a phase set.
			assertEquals("1|1:.", homozygous[9]);
		}
	}

	private static void assertVariant(SimulatedSample sample, String[] record) {
		// POS is 1-based and the reference array is 0-based.
		byte reference = sample.reference[Integer.parseInt(record[1]) - 1];
		assertEquals(String.valueOf((char) reference), record[3]);
		// ALT must equal the single simulated alternate base, so no other alternate may appear in
		// the record.
		assertEquals(String.valueOf((char) SimulatedSample.alternate(reference)), record[4]);
		assertEquals("PASS", record[6]);
	}

	@Test
	public void callsAndPhasesTheVariantsOfTheContig() throws Exception {
		Map<Integer, String[]> records = call(sample);
		// without the Illumina filter the strand-biased artifact is called too
		assertCalls(sample, records, 600, 800, 1000, 1200, 1700, SimulatedSample.ARTIFACT);
		// the reads join all heterozygous sites into one block, opened by '/'
		assertEquals("0/1:50", records.get(600)[9]);
		// 800's alternate is on the other haplotype from 600's, so within the same block the
		// alternate moves to the first allele.
		assertEquals("1|0:50", records.get(800)[9]);
	}

	@Test
	public void debugPrintsSiteStatesAndSingleEndLinksNoMates() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		// System.err is swapped for a buffer so the debug text can be searched; the finally block
		// restores it even if main throws.
		System.setErr(new PrintStream(debug, true));
		Map<Integer, String[]> records;
		try {
			records = call(sample, "-debug", "-single");
		} finally {
			System.setErr(err);
		}
		// Under these options the VCF must hold no records.
		assertTrue(records.isEmpty());
		String text = debug.toString();
		// Debug positions are printed 0-based with the 1-based locus in parentheses: 599 for
		// chr1:600.
		assertTrue(text.contains("Position 599(chr1:600)"));
		assertTrue(text.contains("Genotype: A/A, -1"));
		int readLines = 0;
		for (String line : text.split("\n")) {
			// A read line starts with digits, a colon and a tab. Its second-to-last column must be
			// -1 on every such line, and more than 100 lines are required so the check is not
			// vacuous.
			if (line.matches("\\d+:\t.*")) {
				String[] columns = line.split("\t");
				assertEquals("-1", columns[columns.length - 2]);
				readLines++;
			}
		}
		assertTrue(readLines > 100);
	}

	@Test
	public void regionMarginBlocksAndDepthLimit() throws Exception {
		File blocks = folder.newFile();
		// Region 700 to 1100 with margin 200: only 800 and 1000 fall inside the region, and the
		// read blocks are written to the blocks file.
		assertCalls(sample, call(sample, "-s", "700", "-e", "1100", "-m", "200", "-blocks", blocks.getPath()), 800, 1000);
		ReadIndex index = new ReadIndex(blocks.getPath(), 1);
		// Worked: the left span opens at 700 - 200 = 500 and ends at the midpoint (700 + 1100) / 2
		// = 900. The right span starts at 901 and ends at 1100 + 200 + 1 = 1301.
		assertEquals(500, index.getLeftBegin());
		assertEquals(900, index.getLeftEnd());
		assertEquals(901, index.getRightBegin());
		assertEquals(1301, index.getRightEnd());
		int terminalReads = index.getLeftTerminalReads().length + index.getRightTerminalReads().length;
		assertTrue(index.getLeftTerminalReads().length > 50 && index.getRightTerminalReads().length > 50);
		// Every terminal read ID must lie in 1 to getNumIDs() - 1.
		for (int id : index.getLeftTerminalReads())
			assertTrue(id >= 1 && id < index.getNumIDs());
		File saved = folder.newFile();
		index.save(saved.getPath());
		// Saving the reloaded index must reproduce the first four lines of the written file; the
		// file may hold more lines past them.
		assertEquals(Files.readAllLines(blocks.toPath()).subList(0, 4), Files.readAllLines(saved.toPath()));

		// the depth limit downsamples the reads that are loaded
		call(sample, "-s", "700", "-e", "1100", "-m", "200", "-blocks", blocks.getPath(), "-l", "5");
		// The second run overwrites the same blocks file, which is then reloaded.
		index = new ReadIndex(blocks.getPath(), 1);
		// With -l 5 the terminal read count must fall below half of the unlimited run's count.
		assertTrue(index.getLeftTerminalReads().length + index.getRightTerminalReads().length < terminalReads / 2);
	}

	@Test
	public void illuminaFilterDropsTheHomopolymerArtifact() throws Exception {
		// The same calls as the default run, minus ARTIFACT.
		assertCalls(sample, call(sample, "-illumina"), 600, 800, 1000, 1200, 1700);
	}

	@Test
	public void lowCoverageTakesTheOverlapGraphPhaser() throws Exception {
		// 400 reads over 3000 bases: fewer than 0.2 a base
		SimulatedSample low = new SimulatedSample(folder.newFolder(), 200, true);
		// With 200 pairs the calls and block phases must still match those of the 450-pair sample.
		assertCalls(low, call(low), 600, 800, 1000, 1200, 1700, SimulatedSample.ARTIFACT);
	}

	@Test
	public void readSampleNamesGivesTheReadGroupSample() {
		// The simulated BAM header has exactly one read group, carrying the sample name.
		assertArrayEquals(new String[] {SimulatedSample.SAMPLE}, BamReads.readSampleNames(sample.bam.getPath()));
	}

	// runs main in its own JVM, as the start command does, and returns its exit status and output
	private static String[] callInChildJvm(File bam, File fasta) throws Exception {
		// Uses the running JVM's java binary and classpath, and merges stderr into stdout so one
		// string holds all output.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(),
				"-b", bam.getPath(), "-r", fasta.getPath(), "-c", SimulatedSample.CONTIG,
				"-o", folder.newFile().getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] {String.valueOf(process.waitFor()), output};
	}

	@Test
	public void bamWithoutIndexOrWithUnreadableReadsEndsNonZero() throws Exception {
		// Ten pairs with no .bai written.
		SimulatedSample unindexed = new SimulatedSample(folder.newFolder(), 10, false);
		String[] result = callInChildJvm(unindexed.bam, unindexed.fasta);
		assertNotEquals("0", result[0]);
		// The output is also given as the failure message, so it shows when the expected text is
		// missing.
		assertTrue(result[1], result[1].contains("Index file is not found"));

		// the second BGZF block, past the header's, made undecodable: the run must not end as if complete
		byte[] data = Files.readAllBytes(sample.bam.toPath());
		// BGZF keeps BSIZE, the block size minus one, little-endian at bytes 16 and 17. Adding 1
		// gives the offset of the second block.
		int block = ((data[16] & 0xff) | (data[17] & 0xff) << 8) + 1;
		// XOR with 0xff inverts 40 bytes starting 200 past the second block's start, inside its
		// compressed data.
		for (int i = block + 200; i < block + 240; i++)
			data[i] ^= 0xff;
		File corrupt = new File(sample.bam.getParentFile(), "corrupt.bam");
		Files.write(corrupt.toPath(), data);
		// The intact index is copied under the corrupt BAM's name, so a failure comes from reading
		// the reads and not from a missing index.
		Files.copy(new File(sample.bam.getParentFile(), "reads.bai").toPath(), new File(corrupt.getParentFile(), "corrupt.bai").toPath());
		result = callInChildJvm(corrupt, sample.fasta);
		// Only a non-zero exit is required; no message is checked.
		assertNotEquals("0", result[0]);
	}
}
