/*
 * Scores every read in a pileup at one site against every candidate allele and keeps, for each
 * read, a weight on a background component (driven by mapping quality) versus the
 * haplotype-explained component. The constructor turns base qualities into per-base error rates,
 * then builds read priors from those posteriors and mapping quality, then log read potentials.
 * Callers then alternate updatePosteriors, which takes per-read haplotype messages, and
 * updatePriors, which feeds posteriors[d][0] back into the priors. computeAlleleMessages turns
 * potentials into per-read allele probabilities blended with the background prior.
 */
package org.renvelin;

import org.calnoria.Pileup;
import org.quasaro.ArrayUtils;
import org.zalbetia.AlleleUtils;

public class ReadHaplotypeModel {

	public int position;
	

	private int referenceAllele;

	private Pileup pileup;
	
	/**
	 * Probability of skipping a base
	 */
	private double readSkipRate;

	/**
	 * Probability of having a longer read than its haplotyp
	 */
	private double wrongInsertionRate;
	
	/**
	 * Log likelihood of each read given each allele, indexed [allele][read]; rows of unsupported
	 * alleles after the first unsupported one are copies of that first row.
	 */
	private double[][] readPotentials;
	
	/**
	 * Per-read background weight; stays 0 for reads not valid or not listed under any allele.
	 */
	private double[] readPriors;
	
	/**
	 * Per-read pair {background, haplotype} summing to 1; null for invalid reads, so any loop over
	 * it must skip them.
	 */
	private double[][] posteriors;
	
	/**
	 * Per-read, per-base error rates; null for invalid reads, and each row is as long as that
	 * read's allele sequence.
	 */
	private double[][] baseErrorRates;
	
	
	public ReadHaplotypeModel(Pileup pileup, int position, int referenceAllele, double readSkipRate, double wrongInsertionRate, int averageDepth) {
		this.pileup = pileup;
		this.readSkipRate = readSkipRate;
		this.wrongInsertionRate = wrongInsertionRate;
		this.referenceAllele = referenceAllele;
		this.position = position;
				
		readPotentials = new double[this.pileup.getNumAlleles()][this.pileup.getReadCount()];
		
		int depth = pileup.getReadCount();
		this.readPriors = new double[depth];
		baseErrorRates = new double[depth][];
		posteriors = new double[depth][];
		for (int d = 0; d < depth; d++) {

			if (!this.pileup.isValidRead(d))
				continue;
			
			baseErrorRates[d] = new double[pileup.getAlleleLength(d)];
			// Even start, so the first prior is computed from a posterior of 0.5.
			this.posteriors[d] = new double[]{0.5, 0.5};
		}

		for (int d = 0; d < depth; d++) {

			if (!this.pileup.isValidRead(d))
				continue;

			int readLength = pileup.getAlleleLength(d); 


			double minimumBaseErrorRate = 0.005;
			for (int i = 0; i < readLength; i++) {

				// Scaled by 0.75.
				baseErrorRates[d][i]= 0.75 * AlleleUtils.phredToErrorRate(pileup.getBaseQualities()[d][i]);
				if (baseErrorRates[d][i] <= minimumBaseErrorRate) {
					// Pulls small rates a quarter of the way toward 0.005, e.g. 0.004 becomes
					// 0.003 + 0.00125 = 0.00425, and 0 becomes 0.00125, which keeps Math.log in
					// logReadPotential finite.
					baseErrorRates[d][i] = 0.75 * baseErrorRates[d][i] + minimumBaseErrorRate * 0.25;
				}

			}	

		}
		

		
		// Priors must exist before posteriors are updated, and potentials depend on baseErrorRates
		// filled above.
		computeReadPriors(this.posteriors, this.pileup);		
		computeReadPotentials();
	}

	public void updatePriors() {
		computeReadPriors(posteriors, this.pileup);
	}
	
	/**
	 * Each prior is a weighted mean of the mapping error rate and the current background
	 * posterior: (alpha·err(mapQ) + post)/(alpha + 1). With alpha 5, err 0.001, post 0.5 this
	 * gives 0.505/6 ≈ 0.084; with alpha 50 it gives 0.55/51 ≈ 0.011, so a larger alpha lets
	 * mapping quality dominate.
	 */
	private void computeReadPriors(final double[][] messageToMapping, final Pileup pileup) {

		int numAlleleTypes = pileup.getNumAlleles();

		for (int i = 0; i < numAlleleTypes; i++) {

			int[] pointers = pileup.getReadsForAllele(i);
			if (pointers == null) continue;
			
			double pValue = pileup.getAlleleScore(i);
			
			for (int j : pointers) {
				if (!pileup.isValidRead(j)) continue;
	
				double alpha = 5;
				if (i >= 4) alpha = 1;
				// A low allele score overrides the index-based choice.
				if (pValue < 1e-5) alpha = 2;
				
				int mapQ = pileup.getMapQ(j);
				// Only well-mapped reads on the first four alleles with a high first-base quality
				// get alpha 50; non-reference alleles also need the site not to lie between
				// homopolymers.
				if (mapQ > 30 && i < 4) { 
					if (i == referenceAllele) {
						if (pileup.getBaseQuality(j)[0] >= 30) 
							alpha = 50;					
					} else {
						if (!pileup.isBetweenHomopolymers() && pileup.getBaseQuality(j)[0] > 30) {
							alpha = 50;
						}
					}
				}
				
				readPriors[j] = alpha * AlleleUtils.phredToErrorRate(mapQ) + messageToMapping[j][0];
				readPriors[j] /= (alpha + 1);
	
			}
		}
	}
	
	private void computeReadPotentials() {

		byte[][] alleles = pileup.getAlleleSeqs();
		boolean[] isSupported = pileup.getAlleleSupported();
		
		// Index of the first unsupported allele, or the allele count if all are supported.
		int missingI = pileup.getNumAlleles();
		for (int i = 0; i < pileup.getNumAlleles(); i++)
			if (!isSupported[i]) { missingI = i; break; }
		
		for (int i = 0; i < pileup.getNumAlleles(); i++) {

			// Copying is valid because missingI is lower than i, so its row was already filled in
			// this ascending loop.
			if (!isSupported[i] && i > missingI) {
				for (int d = 0; d < pileup.getReadCount(); d++) {
					this.readPotentials[i][d] = this.readPotentials[missingI][d];
				}
				continue;
			}
			
			for (int d = 0; d < pileup.getReadCount(); d++) {

				if (!pileup.isValidRead(d))
					continue;


				// The read's observed sequence is the allele sequence it was assigned to.
				int readID = pileup.getAlleleIndex(d);				
				this.readPotentials[i][d] = logReadPotential(alleles[readID], alleles[i], baseErrorRates[d]);
				if (Double.isNaN(readPotentials[i][d])) {
					try {
						throw new Exception("Not a number in read potential");
					} catch (Exception e) { e.printStackTrace(); ArrayUtils.printArray(baseErrorRates[d]); System.exit(-1); }
				}
	
			}
		}
	}

	/**
	 * Compares bases over the shorter of the two sequences: a match adds log(1 − e), a mismatch
	 * adds log(e/3), spreading the error evenly over three other bases. A length term is then
	 * added: equal lengths add log(1 − skip) + log(1 − insertion), a longer read adds log(1 −
	 * skip) + log(insertion), a shorter read adds log(skip) + log(1 − insertion).
	 */
	private double logReadPotential(byte[] read, byte[] alleleSeq, double[] baseErrorRates) {

		if (alleleSeq.length == read.length) {


			double value = 0;
			for (int i = 0; i < alleleSeq.length; i++) {

				if (read[i] == alleleSeq[i]) {
					value += Math.log(1 - (baseErrorRates[i]));
				} else {
					value += Math.log(baseErrorRates[i]) - Math.log(3.);
				}

			}
			value = value + Math.log(1 - readSkipRate) + Math.log(1 - wrongInsertionRate); 
			return value;

		} 
		else if (read.length > alleleSeq.length) {

			double value = 0;
			for (int i = 0; i < alleleSeq.length; i++)	{

				if (read[i] == alleleSeq[i]) {
					value += Math.log(1 - (baseErrorRates[i]));
				} else {
					value += Math.log(baseErrorRates[i]) - Math.log(3.);
				}

			}

			value = value + Math.log(1 - readSkipRate) + Math.log(wrongInsertionRate); 
			return value;
		} 
		else {
			// Read shorter than allele: compare over the read's length
			double value = 0;
			for (int i = 0; i < read.length; i++) {

				if (read[i] == alleleSeq[i]) {
					value += Math.log(1 - (baseErrorRates[i]));
				} else {
					value += Math.log(baseErrorRates[i]) - Math.log(3.);
				}

			}
			value = value + Math.log(readSkipRate) + Math.log(1 - wrongInsertionRate); 
			return value;
		}

	}

	
	public void updatePosteriors(double[][] messageToHaplotype) {
		
		int depth = pileup.getReadCount();
		int numAlleleTypes = pileup.getNumAlleles();
		double inverseNumAlleleTypes = 1. / numAlleleTypes;
		
		for (int d = 0; d < depth; d++) {
				
			if (!pileup.isValidRead(d))
				continue;
				
				
			double value0 = 0;
			double value1 = 0;

			for (int j = 0; j < numAlleleTypes; j++) {
				double expReadPotential = Math.exp(readPotentials[j][d]);
				value0 += expReadPotential;
				value1 += messageToHaplotype[d][j] * expReadPotential;
			}

			// Background part: prior times the mean likelihood over all alleles.
			value0 *= readPriors[d] * inverseNumAlleleTypes;
			// Haplotype part: likelihoods weighted by the haplotype message for this read.
			value1 *= (1 - readPriors[d]);
			
			posteriors[d][0] = value0 / (value0 + value1);
			posteriors[d][1] = value1 / (value0 + value1);
			
		}
		

	}

	public boolean isCovered(int d) {
		return this.pileup.isValidRead(d);
	}
	
	public void computeAlleleMessages(double[][] messageToAlleles) {
		

		int numAlleleTypes = pileup.getNumAlleles();
		
		for (int d = 0; d < pileup.getReadCount(); d++) {

			if (!pileup.isValidRead(d)) {
				for (int i = 0; i < numAlleleTypes; i++)
					messageToAlleles[d][i] = 0;
			} else {

				for (int i = 0; i < numAlleleTypes; i++) {

					messageToAlleles[d][i] = readPotentials[i][d];
					if (Double.isNaN(messageToAlleles[d][i])) {
						try {
							throw new Exception("NaN exception in read to haplotypes");
						} catch (Exception e) { e.printStackTrace(); System.err.println(readPotentials[i][d]); System.exit(-1); }
					}
				}
			}

			// Invalid reads reach here with all-zero log values.
			ArrayUtils.normalizeLogValues(messageToAlleles[d], numAlleleTypes);
			double backgroundProb = readPriors[d] / numAlleleTypes;
			// Blends in the background prior: if normalized values are 0.9 and 0.1 with prior 0.1
			// over two alleles, results are 0.81 + 0.05 = 0.86 and 0.09 + 0.05 = 0.14.
			for (int i = 0; i < numAlleleTypes; i++) {
				messageToAlleles[d][i] *= (1-readPriors[d]);
				messageToAlleles[d][i] += backgroundProb;
			}
		}		
	}
	

	public int getReadCount() {
		return pileup.getReadCount();
	}
	
	public int getNumAlleles() {
		return pileup.getNumAlleles();
	}

	public Pileup getPileup() {
		return this.pileup;
	}

	public boolean[] getAlleleSupported() {
		return this.pileup.getAlleleSupported();
	}

	/**
	 * Prints each read's allele bases, its parameter and marginals, and IDs to standard error,
	 * then, for each allele with reads, how many of them have a parameter above 0.5.
	 */
	public void printDebug(int[] ids, double[] haplotypeParameter, double[][] haplotypeMarginal) {
		int[] counter = new int[pileup.getNumAlleles()];
		for (int i = 0; i < counter.length; i++) counter[i] = 0;

		for (int d = 0; d < pileup.getReadCount(); d++) {
			byte[] allele = AlleleUtils.EMPTY_ALLELE;

			if (pileup.isValidRead(d))
				allele = pileup.getAlleleSeqs()[pileup.getAlleleIndex(d)];

			System.err.print(d + ":");
			for (int i = 0; i < allele.length; i++) {
				System.err.print("\t" + (char)allele[i]);
			}

			System.err.print("\t" + haplotypeParameter[d] + "\t" + haplotypeMarginal[d][0] + "\t" + haplotypeMarginal[d][1]);
			if (ids == null) {
				System.err.println("\t" + pileup.getShortReadID(d) + "\t" + pileup.getPairedEndReadIDAt(d));
			} else {
				System.err.println("\t" + pileup.getShortReadID(d) + "\t" + pileup.getPairedEndReadIDAt(d) + "\t"  + ids[pileup.getShortReadID(d)]);
			}
			counter[pileup.getAlleleIndex(d)] += (haplotypeParameter[d] > 0.5)?1:0;
		}

		for (int i = 0; i < counter.length; i++) {
			if (pileup.countReadsForAllele(i) > 0) {
				System.err.print(i + "\t");
				for (byte c: pileup.getAlleleSeqs()[i])
					System.err.print((char)c);
				System.err.println("\t" + counter[i] + " / " + pileup.countReadsForAllele(i));
			}
		}
	}
}
