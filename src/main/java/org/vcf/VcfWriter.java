package org.vcf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// one VCF record of a diploid genotype; the deletion allele (empty) is written as '*'
public class VcfWriter {
	public static void writeRecord(BufferedWriter out, String contig, int position, byte reference,
			byte[] allele1, byte[] allele2, double lodScore, int phase, char separator) throws IOException {
		String ref = String.valueOf((char) reference);
		List<String> alternates = new ArrayList<String>();
		int index1 = alleleIndex(toText(allele1), ref, alternates);
		int index2 = alleleIndex(toText(allele2), ref, alternates);

		out.write(contig + "\t" + position + "\t.\t" + ref + "\t"
				+ (alternates.isEmpty() ? "." : String.join(",", alternates)) + "\t"
				+ String.format(Locale.ROOT, "%.2f", lodScore) + "\tPASS\t.\tGT:PS\t"
				+ index1 + separator + index2 + ":" + (phase < 0 ? "." : String.valueOf(phase)));
		out.newLine();
	}

	private static String toText(byte[] allele) {
		return allele.length == 0 ? "*" : new String(allele);
	}

	// 0 for the reference, else the 1-based index among the alternates, added in order of appearance
	private static int alleleIndex(String allele, String ref, List<String> alternates) {
		if (allele.equals(ref))
			return 0;
		if (!alternates.contains(allele))
			alternates.add(allele);
		return alternates.indexOf(allele) + 1;
	}
}
