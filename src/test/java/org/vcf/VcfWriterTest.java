/*
 * Checks the exact text of two VCF records, covering alternate numbering, the star for a deletion,
 * score rounding, both separators and a missing phase.
 */
package org.vcf;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.Test;

public class VcfWriterTest {
	@Test
	public void alternatesAreNumberedInOrderWithTheDeletionAsStar() throws Exception {
		StringWriter text = new StringWriter();
		BufferedWriter out = new BufferedWriter(text);
		VcfWriter.writeRecord(out, "chr1", 10, (byte) 'C', new byte[0], "CAG".getBytes(), 12.345, 7, '|');
		VcfWriter.writeRecord(out, "chr1", 20, (byte) 'T', "G".getBytes(), "T".getBytes(), 3, -1, '/');
		out.close();
		// Worked: the empty allele '*' becomes alternate 1 and CAG alternate 2, giving 1|2. 12.345
		// prints as 12.35, 3 as 3.00, and phase -1 as '.'.
		assertEquals("chr1\t10\t.\tC\t*,CAG\t12.35\tPASS\t.\tGT:PS\t1|2:7\n"
				+ "chr1\t20\t.\tT\tG\t3.00\tPASS\t.\tGT:PS\t1/0:.\n", text.toString().replace(System.lineSeparator(), "\n"));
	}
}
