package org.vcf;

import java.io.BufferedWriter;
import java.io.IOException;

// header of the VCF of one sample: genotype (GT) and read block (PS)
public class VcfHeaderWriter {
	public static void writeHeader(BufferedWriter out, String sampleName) throws IOException {
		out.write("##fileformat=VCFv4.2");
		out.newLine();
		out.write("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		out.newLine();
		out.write("##FORMAT=<ID=PS,Number=1,Type=Integer,Description=\"Phase set: the read block\">");
		out.newLine();
		out.write("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + sampleName);
		out.newLine();
	}
}
