/*
 * Checks that FastaReader's contig length and base fetch, each called ten times, leave no file
 * descriptor open on the FASTA afterwards.
 */
package org.torvatra;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvelin.SimulatedSample;

public class FastaReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// descriptors of this JVM open on the file
	private static int openOn(File file) throws Exception {
		int count = 0;
		// Counts /proc/self/fd entries that resolve to the file, so this depends on a procfs such
		// as Linux provides.
		for (File descriptor : new File("/proc/self/fd").listFiles())
			if (descriptor.getCanonicalFile().equals(file.getCanonicalFile()))
				count++;
		return count;
	}

	@Test
	public void readingTheReferenceLeavesTheFastaClosed() throws Exception {
		File fasta = new SimulatedSample(folder.getRoot(), 1, true).fasta;
		for (int i = 0; i < 10; i++) {
			assertEquals(SimulatedSample.LENGTH, FastaReader.getContigLength(fasta.getPath(), SimulatedSample.CONTIG));
			// Bases 101 to 201 must come back as exactly 100 bytes.
			assertEquals(100, FastaReader.fetchReferenceBases(fasta.getPath(), SimulatedSample.CONTIG, 101, 201).length);
		}
		assertEquals(0, openOn(fasta));
	}
}
