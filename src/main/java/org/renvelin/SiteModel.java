package org.renvelin;

import org.quasaro.ArrayUtils;
import org.quasaro.MathUtils;
import org.calnoria.Genotype;
import org.calnoria.Pileup;
import org.zalbetia.AlleleUtils;

/**
 * Site node of the phasing network.
 * Holds the alleles, the read model, the haplotype selectors
 * and the zygosity of one variant site.
 */
public class SiteModel {
	/** The position of this variant site. */
	private int position;
	/** Depth of coverage at this site. */
	private int averageDepth;
	
	public boolean debugEnabled = false;
	
	/**
	 * Counts of links to earlier and later sites. Every order from 0 below each count must have
	 * been set up through initFormerMessages or initNextMessages and given an incoming message
	 * before propagate. Neither count may exceed interLinks.
	 */
	private int formerCount;
	private int nextCount;
	/** The AF model of haplotype selector. */
	private AlleleFrequencyModel haplotypeSelector;
	/** The node of reads. */
	private ReadHaplotypeModel readNode;
	/** Messages from haplotype selectors to zygosity. */
	private double[][] readWeights;
	/** Message from genotype to zygosity. */
	private double[] zygosity;
	/**
	 * Unnormalized log marginal of zygosity: index 0 is homozygous (i == j) and index 1 is
	 * heterozygous. It is filled by computeLogMarginal during propagate.
	 */
	private double[] zygosityMarginal;
	
	//### Messages for internal flows. ###//
	/** internal messages from selector to reads. */
	private double[][] readMessages;
	/** internal messages from alleles to selector. */
	private double[][] alleleMessages;
	/** internal messages from reads to alleles. */
	private double[][] selectorMessages;
	/** Messages from the read subnetwork to genotype. */
	private double[][] genotypePrior;
	/** Messages from genotype to the read subnetwork. */
	private double[][] genotypeLikelihood; 
	/** Messages to the alleles of each read. */
	private double[][] alleleToGenotype;
	
	/** The probability of selecting maternal or paternal haplotype at each site. */
	private double[] selectorParameters;
	/**
	 * Per-read share assigned to haplotype 0 and haplotype 1. The two entries sum to less than
	 * one, because the homozygous share is left out.
	 */
	private double[][] readPosterior;
	private double[][] previousReadPosterior;
	private double[][][] formerIncoming;
	private double[][][] formerOutgoing;
	private double[][][] formerBelief;
	private double[][][] nextOutgoing;
	private double[][][] nextIncoming;
	private double[][][] nextBelief;
	
	/**
	 * Transition tables per link. formerInterTable is indexed [former allele][this allele];
	 * nextInterTable is indexed [this allele][next allele].
	 */
	private double[][][] formerInterTable;
	private double[][][] nextInterTable;
	private double[][] genotypeBelief;
	
	/**
	 * Capacity of the per-link arrays, so every link order must be below it.
	 */
	private int interLinks;
	
	public int getPosition(){
		return position;
	}
	
	/**
     * Create a new site model given the position, average sequence depth,
     * and the number of links to other sites.
     * @param position the position of the site model.
     * @param averageDepth the average sequence depth.
     * @param numInterLink the number of links to other sites.
     */
	public SiteModel(int position, int averageDepth, int numInterLink){
		this.position = position;
		this.averageDepth = averageDepth;
		this.interLinks = numInterLink;
		formerCount = 0;
		nextCount = 0;
	}
	
	private void allocate(Pileup pileupReads){
		this.zygosity = new double[2];
		int numAlleleTypes = pileupReads.getNumAlleles();
		int depth = pileupReads.getReadCount();
		this.readWeights = new double[depth][2];
		this.selectorMessages = new double[depth][numAlleleTypes];
		
		this.genotypePrior = new double[numAlleleTypes][numAlleleTypes];
		this.selectorParameters = new double[depth];
		this.readPosterior = new double[depth][2];
		this.previousReadPosterior = new double[depth][2];
		this.genotypeLikelihood = new double[numAlleleTypes][numAlleleTypes];
		this.haplotypeSelector = new AlleleFrequencyModel(averageDepth);
		this.alleleToGenotype = new double[depth][numAlleleTypes];
		
		this.zygosityMarginal = new double[2];
		this.genotypeBelief = new double[numAlleleTypes][numAlleleTypes];
	}
	
	/**
     * Initialize the model with filtering base calls on the pileup on the 
     * basis of allele fractions.
     * @param pileupRead reads pileup at this site
     * @param referencePrior allele prior of reference allele 
     * @param reference reference allele
     */
	public void initialize(Pileup pileupRead, double referencePrior, byte reference){
		double readSkipRate = 0.001;
		double wrongInsertionRate = 0.001;
		// Allele scores are written onto the pileup before it is passed on below.
		filterAlleleCounts(pileupRead, reference);
		allocate(pileupRead);
		readNode = new ReadHaplotypeModel(pileupRead, this.position, AlleleUtils.toIndex(reference),
				  						   readSkipRate, wrongInsertionRate, averageDepth);
		
		haplotypeSelector.estimate(pileupRead, reference, referencePrior);
		
		int depth = pileupRead.getReadCount();
		this.readPosterior = new double[depth][2];
		for (double[] values : readPosterior){
			values[1] = 0.0;
			values[0] = 0.0;
		}
		this.alleleMessages = new double[depth][2];
		this.readMessages = new double[depth][2];
		for (double[] values : readMessages){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		this.readWeights = new double[depth][2];
		for (double[] values : readWeights){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		// Uniform start for zygosity. At step 0, propagate computes zygosity before any selector
		// message reads it.
		this.zygosity[1] = zygosity[0] = 0.5;
		
		// Per-link slots stay null until the init and set-incoming calls fill them.
		// initFormerMessages and initNextMessages read readNode, so initialize must run first.
		this.formerOutgoing = new double[interLinks][][];
		this.formerIncoming = new double[interLinks][][];
		this.formerBelief = new double[interLinks][][];
		this.nextIncoming = new double[interLinks][][];
		this.nextBelief = new double[interLinks][][];
		this.nextOutgoing = new double[interLinks][][];
		this.formerInterTable = new double[interLinks][][];
		this.nextInterTable = new double[interLinks][][];
	}
	
	/**
	 * Add the number of former links.
	 */
	public void addFormerLink(){
		formerCount ++;
	}
	
	/**
	 * Add the number of next links.
	 */
	public void addNextLink(){
		nextCount ++;
	}
	
	/**
	 * Get the number of former links.
	 * @return the number of former links.
	 */
	public int getFormerCount(){
		return formerCount;
	}
	
	/**
	 * Get the number of next links.
	 * @return the number of next links.
	 */
	public int getNextCount(){
		return nextCount;
	}
	
	/**
	 * Registers the table for this former link and returns this site's uniform belief for it.
	 * computeFormerBelief later writes into this same array.
	 */
	public double[][] initFormerMessages(double[][] interTable, int order){
		this.formerInterTable[order] = interTable;
		int numAlleleTypes = this.readNode.getNumAlleles();
		
		this.formerBelief[order] = new double[2][numAlleleTypes];
		this.formerOutgoing[order] = new double[2][numAlleleTypes];
		
		// initialize all the messages as uniform distributions.
		for (int i = 0; i < numAlleleTypes; i ++){
			formerBelief[order][0][i] = 1.0/numAlleleTypes;
			formerBelief[order][1][i] = 1.0/numAlleleTypes;
		}
		return formerBelief[order];
	}
	
	/**
	 * Initialize the messages to the next node. The messages are initialized
	 * as uniform messages.
	 * @param interTable the transition table to the next site.
	 * @param order the order ID of the link.
	 * @return the messages initialized by the site model.
	 */
	public double[][] initNextMessages(double[][] interTable, int order){
		this.nextInterTable[order] = interTable;
		int numAlleleTypes = this.readNode.getNumAlleles();
		
		this.nextBelief[order] = new double[2][numAlleleTypes];
		this.nextOutgoing[order] = new double[2][numAlleleTypes];
		
		// initialize all the messages as uniform distributions.
		for (int i = 0; i < numAlleleTypes; i ++){
			nextBelief[order][0][i] = 1.0/numAlleleTypes;
			nextBelief[order][1][i] = 1.0/numAlleleTypes;
		}
		return nextBelief[order];
	}
	
	/**
	 * Set the incoming message the site from the former site.
	 * @param messageFromFormerState the incoming message from former site.
	 * @param order the order ID of the incoming message.
	 */
	public void setFormerIncoming(double[][] messageFromFormerState, int order){
		this.formerIncoming[order] = messageFromFormerState;
	}
	
	/**
	 * Set the incoming message the site from the next site.
	 * @param messageFromNextState the incoming message from next site.
	 * @param order the order ID of the incoming message.
	 */
	public void setNextIncoming(double[][] messageFromNextState, int order){
		this.nextIncoming[order] = messageFromNextState;
	}
	
	/**
	 * Compute the belief passed from this genotype node to the next genotype node.
	 * @param order the order ID of the link.
	 */
	public void computeNextBelief(int order){
		// Marginal of the joint genotype, with allele i on haplotype 0 and allele j on haplotype
		// 1, built from the reads and every link except the target one, so the next site does not
		// get its own message echoed back. Row 0 sums over j and row 1 sums over i.
		int numAlleleTypes = this.readNode.getNumAlleles();
		for (int i = 0; i < numAlleleTypes; i ++){
			double sumValue = 0.0;
			for (int j = 0; j < numAlleleTypes; j ++){
				double value = genotypePrior[i][j];
				value *= genotypeLikelihood[i][j];
				
				for (int k = 0; k < this.formerCount; k ++){
					value *= formerOutgoing[k][0][i];
					value *= formerOutgoing[k][1][j];
				}
				for (int k = 0; k < this.nextCount; k ++){
					if (k != order){
						value *= nextOutgoing[k][0][i];
						value *= nextOutgoing[k][1][j];
					}
				}
				sumValue += value;
			}
			nextBelief[order][0][i] = sumValue;
		}
		
		for (int j = 0; j < numAlleleTypes; j ++){
			double sumValue = 0.0;
			for (int i = 0; i < numAlleleTypes; i ++){
				double value = genotypePrior[i][j];
				value *= genotypeLikelihood[i][j];
				
				for (int k = 0; k < this.formerCount; k ++){
					value *= formerOutgoing[k][0][i];
					value *= formerOutgoing[k][1][j];
				}
				for (int k = 0; k < this.nextCount; k ++){
					if (k != order){
						value *= nextOutgoing[k][0][i];
						value *= nextOutgoing[k][1][j];
					}
				}
				sumValue += value;
			}
			nextBelief[order][1][j] = sumValue;
		}
		
		ArrayUtils.normalize(nextBelief[order][0]);
		ArrayUtils.normalize(nextBelief[order][1]);
	}
	
	/**
	 * Mirror of computeNextBelief: every next link is used, and only the former link at this order
	 * is left out.
	 */
	public void computeFormerBelief(int order){
		int numAlleleTypes = this.readNode.getNumAlleles();
		for (int i = 0; i < numAlleleTypes; i ++){
			double sumValue = 0.0;
			for (int j = 0; j < numAlleleTypes; j ++){
				double value = genotypePrior[i][j];
				value *= genotypeLikelihood[i][j];
				
				for (int k = 0; k < this.formerCount; k ++){
					if (k != order){
						value *= formerOutgoing[k][0][i];
						value *= formerOutgoing[k][1][j];
					}
				}
				for (int k = 0; k < this.nextCount; k ++){
					value *= nextOutgoing[k][0][i];
					value *= nextOutgoing[k][1][j];
				}
				sumValue += value;
			}
			formerBelief[order][0][i] = sumValue;
		}
		
		for (int j = 0; j < numAlleleTypes; j ++){
			double sumValue = 0.0;
			for (int i = 0; i < numAlleleTypes; i ++){
				double value = genotypePrior[i][j];
				value *= genotypeLikelihood[i][j];
				
				for (int k = 0; k < this.formerCount; k ++){
					if (k != order){
						value *= formerOutgoing[k][0][i];
						value *= formerOutgoing[k][1][j];
					}
				}
				for (int k = 0; k < this.nextCount; k ++){
					value *= nextOutgoing[k][0][i];
					value *= nextOutgoing[k][1][j];
				}
				sumValue += value;
			}
			formerBelief[order][1][j] = sumValue;
		}
		
		ArrayUtils.normalize(formerBelief[order][0]);
		ArrayUtils.normalize(formerBelief[order][1]);
		
	}
	
	/**
	 * Compute the message from the former genotype node to this site.
	 * @param order the order ID of the incoming message.
	 */
	public void computeFormerMessage(int order){
		int numAlleleTypes = this.readNode.getNumAlleles();
		// Note the number of alleles used here is the number of alleles of the 
		// former site, not the number of alleles of current site
		int numFormerAlleleTypes = formerIncoming[order][0].length;
		for (int i = 0; i < numAlleleTypes; i ++){
			double value0 = 0;
			double value1 = 0;
			for (int j = 0; j < numFormerAlleleTypes; j ++){
				// out[h][i] is the sum over j of in[h][j]*table[j][i]. Example with two alleles,
				// in[0] = [0.9, 0.1] and table rows [0.8, 0.2] and [0.3, 0.7]: out[0] =
				// [0.72+0.03, 0.18+0.07] = [0.75, 0.25].
				value0 += formerIncoming[order][0][j]*formerInterTable[order][j][i];
				value1 += formerIncoming[order][1][j]*formerInterTable[order][j][i];
			}
			formerOutgoing[order][0][i] = value0;
			formerOutgoing[order][1][i] = value1;
		}
	}
	
	/**
	 * Compute the message from the next genotype node to this site.
	 * @param order the order ID of the incoming message.
	 */
	public void computeNextMessage(int order){
		int numAlleleTypes = this.readNode.getNumAlleles();
		// Note the number of alleles used here is the number of alleles of the 
		// next site, not the number of alleles of current site
		int numNextAlleleTypes = nextIncoming[order][0].length;
		for (int i = 0; i < numAlleleTypes; i ++){
			double value0 = 0;
			double value1 = 0;
			for (int j = 0; j < numNextAlleleTypes; j ++){
				// For next links the table is indexed the other way round, [this allele][next
				// allele].
				value0 += nextIncoming[order][0][j]*nextInterTable[order][i][j];
				value1 += nextIncoming[order][1][j]*nextInterTable[order][i][j];
			}
			nextOutgoing[order][0][i] = value0;
			nextOutgoing[order][1][i] = value1;
		}
	}
	
	/**
     * Filter the allele counts at the current site as the initialization
     * of the model.
     * @param pileupData the read data
     * @param reference the reference allele
     */
	private void filterAlleleCounts(Pileup pileupData, byte reference) {
		int refID = AlleleUtils.toIndex(reference);
		boolean isValid = true;
		// The first five allele indices are scored one by one. Indices from five up are pooled
		// below and share one score.
		for (int allele = 0; allele < 5; allele ++){
			double logP = 0;
			if (allele == refID){
				// minorCount can reach at most 1 here, so the reference allele always gets score
				// 1.0.
				int minorCount = 0;
				int depth = pileupData.getReadCount();
				int count = pileupData.countReadsForAllele(allele);
				if (count > 0){
					double logQ = MathUtils.logCumulativeBinomial(depth, count, 0.5);
					if (logQ < Math.log(0.5)) minorCount ++;
				}
				if (minorCount < 2) pileupData.setAlleleScore(allele, 1.0);
			}else{
				int depth = pileupData.getReadCount();
				int count = pileupData.countReadsForAllele(allele);
				if (count > 0){
					double logQ = MathUtils.logCumulativeBinomial(depth, count, 0.5);
					// Low support means under 25% of reads, a single read, or under 40% when depth
					// is at most 10. Example: depth 8 with count 3 is low support, since 3 < 3.2;
					// depth 20 with count 6 is not, since 6 >= 5.
					if (count < 0.25*depth || count == 1 ||
							(count < 0.4*depth && depth <= 10)){
						logP += logQ;
						isValid = false;
					}else{
						pileupData.setAlleleScore(allele, 1.0);
					}
				}
				// logP is reset for each allele. A low-support allele ends with exp(logQ), and
				// every other allele, including one with no reads, ends with 1.0 whatever isValid
				// holds.
				double p = Math.exp(logP);
				if (isValid){
					pileupData.setAlleleScore(allele, 1.0);	
				}else{
					pileupData.setAlleleScore(allele, p);
				}
			}
		}
		double logP = 0;
		int depth = pileupData.getReadCount();
		int count = 0;
		// Alleles from index five up are judged by their summed read count, and all of them
		// receive the same score.
		for (int allele = 5; allele < pileupData.getNumAlleles(); allele ++){
			count += pileupData.countReadsForAllele(allele);
		}
		if (count > 0){
			double logQ = MathUtils.logCumulativeBinomial(depth, count, 0.5);
			if (count < 0.25*depth || count == 1 ||
					(count < 0.4*depth && depth <= 10)){
				logP += logQ;
			}
		}
		double p = Math.exp(logP);
		for (int allele = 5; allele < pileupData.getNumAlleles(); allele ++){
			pileupData.setAlleleScore(allele, p);
		}
	}
	
	/**
	 * Given the message from genotype to zygosity, compute the 
	 * message to the haplotype selector of each read.
	 * @param readNode the read node.
	 * @param haplotypeSelectionParameters the haplotype selection parameter of each read.
	 * @param messageFromGenotypeToZygosity message from genotype to zygosity.
	 * @param messageToHaplotypeSelector message to the haplotype selector of each read.
	 */
	private void computeSelectorMessages(ReadHaplotypeModel readNode, double[] haplotypeSelectionParameters, double[] messageFromGenotypeToZygosity, double[][] messageToHaplotypeSelector){
		int depth = readNode.getReadCount();
		double zygosity0 = messageFromGenotypeToZygosity[0];
		double zygosity1 = messageFromGenotypeToZygosity[1];
		for (int read = 0; read < depth; read ++){
			// Homozygous mass gives no haplotype preference (0.5 each); heterozygous mass follows
			// the read's selector parameter p. Example: zygosity [0.2, 0.8] and p = 0.9 give
			// value0 = 0.08+0.1 = 0.18 and value1 = 0.72+0.1 = 0.82.
			double value0 = zygosity1*(1.0 - haplotypeSelectionParameters[read]) + zygosity0*0.5;
			double value1 = zygosity1*haplotypeSelectionParameters[read] + zygosity0*0.5;
			messageToHaplotypeSelector[read][0] = value0/(value0 + value1);
			messageToHaplotypeSelector[read][1] = value1/(value0 + value1);
		}
	}
	
	/**
	 * Compute the messages from haplotype selection parameters to the 
	 * zygosity of the sample at this site.
	 * @param readNode
	 * @param messageFromHaplotypesToHaplotypeSelector
	 * @param haplotypeSelectionParameter
	 * @param messagesToZygosity
	 */
	private void computeZygosityMessages(ReadHaplotypeModel readNode, double[][] messageFromHaplotypesToHaplotypeSelector, double[] haplotypeSelectionParameter, double[][] messagesToZygosity){
		int depth = readNode.getReadCount();
		for (int read = 0; read < depth; read ++){
			// The homozygous side is a constant 0.5, and the heterozygous side is the
			// selector-weighted allele evidence. Example: evidence [0.8, 0.2] with p = 0.5 gives
			// value1 = 0.5, so the message is [0.5, 0.5] and the read says nothing about zygosity.
			double value0 = 0.5;
			double value1 = 0;
			value1 += messageFromHaplotypesToHaplotypeSelector[read][0]*(1.0 - haplotypeSelectionParameter[read]);
			value1 += messageFromHaplotypesToHaplotypeSelector[read][1]*haplotypeSelectionParameter[read];
			messagesToZygosity[read][0] = value0/(value0+value1);
			messagesToZygosity[read][1] = value1/(value0+value1);
		}
	}
	
	/**
	 * Compute the posterior probability of genotype, and then compute
	 * the posterior probability of zygosity by summing up over all alleles.
	 * @param readNode
	 * @param messageToGenotypeFromPrior
	 * @param messageFromFormerState
	 * @param messageFromNextState
	 * @param messageToGenotypeFromReads
	 * @param messageToZygosity
	 */
	private void computeZygosityPosterior(ReadHaplotypeModel readNode, double[][] messageToGenotypeFromPrior, 
			double[][][] messageFromFormerState, double[][][] messageFromNextState,
			double[][] messageToGenotypeFromReads, double[] messageToZygosity){
		double value0 = 0;
		double value1 = 0;
		// The number of types of alleles may differ at different site.
		int numAlleleTypes = readNode.getNumAlleles();

		for (int i = 0; i < numAlleleTypes; i ++){
			for (int j = 0; j < numAlleleTypes; j ++){
				double value = messageToGenotypeFromReads[i][j];
				value *= messageToGenotypeFromPrior[i][j];
				for (int order = 0; order < this.formerCount; order ++){
					value *= messageFromFormerState[order][0][i];
					value *= messageFromFormerState[order][1][j];
				}
				for (int order = 0; order < this.nextCount; order ++){
					value *= messageFromNextState[order][0][i];
					value *= messageFromNextState[order][1][j];
				}
				
				// Diagonal genotypes count as homozygous (index 0) and off-diagonal ones as
				// heterozygous (index 1).
				if (j == i){
					value0 += value;
				}else{
					value1 += value;
				}
			}
		}
		
		//### Normalize the messages to a new distribution.
		messageToZygosity[0] = value0/(value0+value1);
		messageToZygosity[1] = value1/(value0+value1);
	}
	
	/**
	 * Compute the log marginal distribution of zygosity at current site.
	 * @param messagesFromHaplotypeSelectorToZygosity
	 * @param messageFromGenotypeToZygosity
	 * @param logMarginalOfZygosity
	 */
	private void computeLogMarginal(double[][] messagesFromHaplotypeSelectorToZygosity, double[] messageFromGenotypeToZygosity, double[] logMarginalOfZygosity){
		// The sum of log messages is left unnormalized, and a zero message gives negative
		// infinity. Callers only use the difference of the two entries.
		double logZygosity0 = Math.log(messageFromGenotypeToZygosity[0]);
		double logZygosity1 = Math.log(messageFromGenotypeToZygosity[1]);
		for (double[] messageFromHaplotypeSelectorToZygosity : messagesFromHaplotypeSelectorToZygosity){
			logZygosity0 += Math.log(messageFromHaplotypeSelectorToZygosity[0]);
			logZygosity1 += Math.log(messageFromHaplotypeSelectorToZygosity[1]);
		}
		logMarginalOfZygosity[0] = logZygosity0;
		logMarginalOfZygosity[1] = logZygosity1;
	}
	
	/**
	 * Restores the per-read messages to their initial values. Zygosity, link messages and selector
	 * parameters are kept.
	 */
	public void resetMessages(){
		for (double[] values : this.readMessages){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		for (double[] values : readWeights){
			values[1] = 0.5;
			values[0] = 0.5;
		}
		for (double[] values : readPosterior){
			values[1] = 0.0;
			values[0] = 0.0;
		}
	}
	
	
	/**
	 * Used only in the diagnostic output of computeAlleleMessages.
	 */
	private int currentStep = -1;
	/**
	 * Propagate the belief information over the network.
	 */
	public void propagate(int loop, int step){
		currentStep = step;
		// Firstly receive the incoming messages, and use them.
		for (int i = 0; i < this.formerCount; i ++){
			this.computeFormerMessage(i);
		}
		for (int i = 0; i < this.nextCount; i ++){
			this.computeNextMessage(i);
		}
		
		readNode.computeAlleleMessages(selectorMessages);
		// On the first step zygosity still holds its uniform start. The genotype message is
		// therefore built from the initial selector messages, and zygosity is computed before the
		// selectors are refreshed.
		if (step == 0){
			this.computeAlleleToHaplotype(readNode, selectorMessages, readMessages, genotypePrior);
			this.computeZygosityPosterior(readNode, haplotypeSelector.getCovariance(), formerOutgoing, nextOutgoing, genotypePrior, zygosity);
			this.computeSelectorMessages(readNode, selectorParameters, zygosity, readMessages);
		}else{
			this.computeSelectorMessages(readNode, selectorParameters, zygosity, readMessages);
			this.computeAlleleToHaplotype(readNode, selectorMessages, readMessages, genotypePrior);
			this.computeZygosityPosterior(readNode, haplotypeSelector.getCovariance(), formerOutgoing, nextOutgoing, genotypePrior, zygosity);
			this.computeSelectorMessages(readNode, selectorParameters, zygosity, readMessages);
		}
		// At this point genotypePrior holds the read-side message from computeAlleleToHaplotype,
		// and genotypeLikelihood receives the message sent back to the reads.
		this.computeGenotypeToReads(readNode, haplotypeSelector.getCovariance(), formerOutgoing, nextOutgoing, 
				readWeights, genotypeLikelihood);
		
		this.computeAlleleMessages(readNode, genotypeLikelihood, genotypePrior, selectorMessages, 
				readMessages, alleleToGenotype, alleleMessages);
		
		this.computeZygosityMessages(readNode, alleleMessages, selectorParameters, readWeights);
		
		this.computeLogMarginal(readWeights, zygosity, zygosityMarginal);
		
		for (int read = 0; read < readNode.getReadCount(); read ++){
			// Removing the read's own log message from the marginal leaves the zygosity evidence
			// from everything else, so a read's posterior is not driven by itself.
			double logZygosity0 = zygosityMarginal[0] - Math.log(readWeights[read][0]);
			double logZygosity1 = zygosityMarginal[1] - Math.log(readWeights[read][1]);
			
			// Logistic form of normalizing two log values, which avoids exponentiating large
			// negative sums directly.
			double zygosity0 = 1/(1 + Math.exp(logZygosity1 - logZygosity0));
			double zygosity1 = 1/(1 + Math.exp(logZygosity0 - logZygosity1));
			
			double value0 = alleleMessages[read][0]*zygosity1*(1.0 - selectorParameters[read]);
			double value1 = alleleMessages[read][1]*zygosity1*selectorParameters[read];

			// Saved before being overwritten, so exportPosterior can pass both the new and the
			// previous value.
			previousReadPosterior[read][0] = readPosterior[read][0];
			previousReadPosterior[read][1] = readPosterior[read][1];
			
			// zygosity0 sits in the denominator but is assigned to neither haplotype. Example:
			// value0 0.3, value1 0.1 and zygosity0 0.6 give [0.3, 0.1].
			readPosterior[read][0] = value0/(value0+value1+zygosity0);
			readPosterior[read][1] = value1/(value0+value1+zygosity0);
		}
		
		readNode.updatePosteriors(alleleToGenotype);
		
		// Beliefs to neighbours are computed last so that they include this call's updated
		// messages.
		for (int i = 0; i < this.formerCount; i ++){
			this.computeFormerBelief(i);
		}
		for (int i = 0; i < this.nextCount; i ++){
			this.computeNextBelief(i);
		}
	}
	
	public double getZygosityProbability(){
		double logZygosity0 = zygosityMarginal[0];
		double logZygosity1 = zygosityMarginal[1];
		// Probability of the heterozygous state, meaningful only after propagate. Example: log
		// marginals [-3, -1] give 1/(1+e^-2) ≈ 0.88.
		return 1/(1 + Math.exp(logZygosity0 - logZygosity1));
	}
	
	/**
	 * Unnormalized log score, which is negative infinity when any factor is zero.
	 */
	public double logGenotypeProbability(int allele1, int allele2){
		double value = Math.log(genotypeLikelihood[allele1][allele2]);
		value += Math.log(genotypePrior[allele1][allele2]);
		for (int order = 0; order < this.formerCount; order ++){
			value += Math.log(formerOutgoing[order][0][allele1]);
			value += Math.log(formerOutgoing[order][1][allele2]);
		}
		for (int order = 0; order < this.nextCount; order ++){
			value += Math.log(nextOutgoing[order][0][allele1]);
			value += Math.log(nextOutgoing[order][1][allele2]);
		}
		return value;
	}
	
	public void printState(int[] ids){
		readNode.printDebug(ids, selectorParameters, readPosterior);
		int count = 0;
		for (int i = 0; i < this.interLinks; i ++){
			if (formerInterTable[i] != null) count ++;
			if (nextInterTable[i] != null) count ++;
		}
		System.err.println(count);
		System.err.println("Zygosity");
		System.err.println(zygosity[1]);
	}
	
	/**
	 * Determine the most likely genotype from the posterior distribution of allele messages.
	 * @return the most likely genotype.
	 */
	public Genotype callGenotype(boolean printReadData, boolean printHaplotypeSelection, byte reference){ 
		if (printReadData) System.err.println("Reads");
		if (printHaplotypeSelection) this.printHaplotypeSelection();
		
		// Starts at 0, so if every product is 0 the genotype (0, 0) is returned. Ties keep the
		// first pair found.
		double maxProb = 0;
		int numAlleleTypes = readNode.getNumAlleles();
		int iHat = 0, jHat = 0;
		for (int i = 0; i < numAlleleTypes; i ++){
			for (int j = 0; j < numAlleleTypes; j ++){
				double prob = genotypeLikelihood[i][j];
				prob *= genotypePrior[i][j];
				
				for (int order = 0; order < this.formerCount; order ++){
					prob *= formerOutgoing[order][0][i];
					prob *= formerOutgoing[order][1][j];
				}
				for (int order = 0; order < this.nextCount; order ++){
					prob *= nextOutgoing[order][0][i];
					prob *= nextOutgoing[order][1][j];
				}
				
				if (maxProb < prob){
					maxProb = prob;
					iHat = i;
					jHat = j;
				}
			}
		}
		
		Genotype genotype = new Genotype();
		genotype.setAllelesAt(iHat, jHat,
				readNode.getPileup().getAllele(iHat), readNode.getPileup().getAllele(jHat));
		return genotype;
	}

	private void printHaplotypeSelection(){
		System.err.println("Haplotype selection:");
		for (int i = 0 ; i < readNode.getReadCount(); i ++){
			System.err.print(i+": "+selectorParameters[i] +", "+readNode.getPileup().getShortReadID(i));
			System.err.println(", "+readPosterior[i][0] + ", "+readPosterior[i][1]);
		}
		
	}
	
	/**
	 * Compute the messages from genotype packet to read subnetwork, and
	 * then compute the messages from genotype packet to links.
	 * @param messageFromPrior message from the prior packet.
	 * @param messageFromFormerState messages from former packet.
	 * @param messageFromNextState messages from next packet.
	 * @param messageFromZygosity message from the zygosity node of current site.
	 * @param messageFromGenotypeToReads message from genotype node to read subnetwork.
	 */
	private void computeGenotypeToReads(ReadHaplotypeModel readNode, double[][] messageFromPrior, 
			double[][][] messageFromFormerState, double[][][] messageFromNextState, double[][] messageFromZygosity,
			double[][] messageFromGenotypeToReads){
		double logZygosity0 = 0.0;
		double logZygosity1 = 0.0;
		// The number of types of alleles may differ at different site.
		int numAlleleTypes = readNode.getNumAlleles();
		int depth = readNode.getReadCount();
		for (int read = 0; read < depth; read ++){
			logZygosity0 += Math.log(messageFromZygosity[read][0]);
			logZygosity1 += Math.log(messageFromZygosity[read][1]);
		}
		
		// compute the joint distribution of genotype.
		for (int i = 0; i < numAlleleTypes; i ++){
			for (int j = 0; j < numAlleleTypes; j ++){
				double value = 0.0;

				value += Math.log(messageFromPrior[i][j]);
				for (int order = 0; order < this.formerCount; order ++){
					// the log version
					value += Math.log(messageFromFormerState[order][0][i]);
					value += Math.log(messageFromFormerState[order][1][j]);
				}
				for (int order = 0; order < this.nextCount; order ++){
					// the log version
					value += Math.log(messageFromNextState[order][0][i]);
					value += Math.log(messageFromNextState[order][1][j]);
				}

				// Homozygous cells get the homozygous zygosity sum, and heterozygous cells get the
				// heterozygous one.
				if (j == i){
					messageFromGenotypeToReads[i][j] = logZygosity0 + value;
				}else{
					messageFromGenotypeToReads[i][j] = logZygosity1 + value;
				}
			}
		}
		ArrayUtils.normalizeLogMatrix(messageFromGenotypeToReads, numAlleleTypes, numAlleleTypes);
	}
	
	
	/**
	 * Compute the posterior probability of alleles given an incoming read/haplotype
	 * selector and outgoing message to genotype.
	 * @param readNode 
	 * @param messageToGenotypeFromInside
	 * @param messageToGenotypeFromOutside
	 * @param messagesFromReadToAllele
	 * @param messagesFromHaplotypeSelector
	 * @param messagesToAllele
	 * @param messagesToHaplotypeSelector
	 */
	private void computeAlleleMessages(ReadHaplotypeModel readNode, 
			double[][] messageToGenotypeFromInside, double[][] messageToGenotypeFromOutside, 
			double[][] messagesFromReadToAllele, double[][] messagesFromHaplotypeSelector,
			double[][] messagesToAllele, double[][] messagesToHaplotypeSelector){

		int numAlleleTypes = readNode.getNumAlleles();
		for (int i = 0; i < numAlleleTypes; i ++){
			for (int j = 0; j < numAlleleTypes; j ++){
				// Full genotype belief; each read's own term is divided out below.
				genotypeBelief[i][j] = messageToGenotypeFromInside[i][j] * messageToGenotypeFromOutside[i][j];
			}
		}
		
		int depth = readNode.getReadCount();
		for (int read = 0; read < depth; read ++){
			double selector0 = messagesFromHaplotypeSelector[read][0];
			double selector1 = messagesFromHaplotypeSelector[read][1];
			boolean flag = false;
			double value0 = 0, value1 = 0;
			double[] messageFromReadToAllele = messagesFromReadToAllele[read];
			for (int i = 0; i < numAlleleTypes; i ++){
				double value = 0;
				double message0Sum = 0;
				double message1Sum = 0;
				for (int j = 0; j < numAlleleTypes; j ++){
					double message0 = genotypeBelief[i][j];
					// Divides out this read's mixture term for genotype (i, j) with allele i on
					// haplotype 0. message1 does the same with i on haplotype 1, hence the
					// transposed index.
					message0 /= selector0*messageFromReadToAllele[i] + selector1*messageFromReadToAllele[j];
					double message1 = genotypeBelief[j][i];
					message1 /= selector0*messageFromReadToAllele[j] + selector1*messageFromReadToAllele[i];
					
					value += selector0*message0 + selector1*message1;
					
					message0Sum += message0;
					message1Sum += message1;
				}
				messagesToAllele[read][i] = value;
				value0 += messagesFromReadToAllele[read][i]*message0Sum;
				value1 += messagesFromReadToAllele[read][i]*message1Sum;
				
				// flag records whether any allele got positive mass. If none did, or a value is
				// NaN, diagnostics are printed and the whole process exits.
				if (value > 0) flag = true;
				
				if (Double.isNaN(value)){
					try{
						throw new Exception("Innvalid value: "+value);
					}catch (Exception e1){
						e1.printStackTrace();
						ArrayUtils.printArray(messagesToAllele[read]);
						System.err.println(selector0);
						System.err.println(selector1);
						System.exit(-1);
					}
				}
			}
			if (!flag){
				try {
					throw new Exception();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err.println("Position: "+this.position);
					System.err.println("Message to genotype from inside");
					ArrayUtils.printMatrix(messageToGenotypeFromInside);
					System.err.println("Message to genotype from outside");
					ArrayUtils.printMatrix(messageToGenotypeFromOutside);
					System.err.println("Message to haplotype from inside");
					ArrayUtils.printArray(messagesToAllele[read]);
					System.err.println("0: "+selector0+", 1: "+selector1);
					ArrayUtils.printArray(messagesFromReadToAllele[read]);
					System.err.println("step "+this.currentStep);
					ArrayUtils.printMatrix(genotypeBelief);
					System.exit(-1);
				}
			}
			ArrayUtils.normalizeFirst(messagesToAllele[read], numAlleleTypes);
			messagesToHaplotypeSelector[read][0] = value0/(value0+value1);
			messagesToHaplotypeSelector[read][1] = value1/(value0+value1);
		}
	}
	
	/**
	 * Compute the messages from alleles to genotype nodes.
	 * @param readNode
	 * @param messagesFromAlleles messages from node of alleles.
	 * @param messageFromHaplotypeSelector messages from the haplotype selectors.
	 * @param messageToGenotype messages pass to genotype.
	 */
	private void computeAlleleToHaplotype(ReadHaplotypeModel readNode, 
			double[][] messagesFromAlleles, double[][] messageFromHaplotypeSelector,
			double[][] messageToGenotype){
		int depth = readNode.getReadCount();
		int numAlleleTypes = readNode.getNumAlleles();

		// Used to circumvent the assignment order of alleles in variant sites.
		int missingI = numAlleleTypes;
		boolean[] isSupportedAllele = readNode.getAlleleSupported();
		for (int i = 0; i < numAlleleTypes; i ++){
			if (!isSupportedAllele[i]){
				missingI = i;
				break;
			}
		}
		
		// Every unsupported allele after the first copies the first one's row or column, which the
		// ascending loops have already filled. All unsupported alleles therefore carry identical
		// values.
		for (int i = 0; i < numAlleleTypes; i ++){
			if (! isSupportedAllele[i] & i > missingI){
				for (int j = 0; j < numAlleleTypes; j ++){
					messageToGenotype[i][j] = messageToGenotype[missingI][j];
				}
				continue;
			}
			for (int j = 0; j < numAlleleTypes; j ++){
				if (! isSupportedAllele[j] & j > missingI){
					messageToGenotype[i][j] = messageToGenotype[i][missingI];
					continue;
				}
				double value = 0.0;
				// Log-likelihood of genotype (i, j) over all reads, where each read is a
				// selector-weighted mix of its allele message for i and for j.
				for (int read = 0; read < depth; read ++){
					value += Math.log(messageFromHaplotypeSelector[read][0]*messagesFromAlleles[read][i]
							+ messageFromHaplotypeSelector[read][1]*messagesFromAlleles[read][j]);
				}
				messageToGenotype[i][j] = value;
				if (Double.isNaN(value)){
					try {
						throw new Exception("NaN Exception");
					} catch (Exception e1) {
						e1.printStackTrace();
						System.err.println("Message to selector");
						ArrayUtils.printMatrix(messageFromHaplotypeSelector);
						System.err.println("Message to haplotypes");
						ArrayUtils.printMatrix(messagesFromAlleles);
						System.exit(-1);
					}
				}
			}
		}
		// The matrix is still in log space at this call, including the copied entries.
		ArrayUtils.rescaleLogMatrix(messageToGenotype, numAlleleTypes, numAlleleTypes);
	}
	
	/**
	 * Export the posterior probability of the current site.
	 * @param dataController the site controller, used to accumulate the posterior to read depository.
	 */
	public void exportPosterior(ReadStateTracker dataController){
		int depth = readNode.getReadCount();
		for (int read = 0; read < depth; read ++){
			// Only covered reads are exported.
			if (readNode.isCovered(read)){
				dataController.accumulate(readPosterior[read], previousReadPosterior[read], readNode.getPileup().getShortReadID(read));	
			}
		}
	}

	/** 
	 * Reset the prior distributions of the node variables.
	 */
	public void reset(){
		readNode.updatePriors();
	}
	
	/**
	 * Load the prior probability of the reads to be derived from maternal
	 * haplotype.
	 * @param dataController the tracker holding the parameter of each read.
	 */
	public void loadSelectorParameters(ReadStateTracker dataController){
		int depth = readNode.getReadCount();
		for (int read = 0; read < depth; read ++){
			if (!readNode.isCovered(read)){
				// 0.5 makes both the selector message and the zygosity message of this read
				// exactly [0.5, 0.5], so the read is neutral.
				selectorParameters[read] = 0.5;
			}else{
				selectorParameters[read] = dataController.getParameter(readNode.getPileup().getShortReadID(read));
			}
		}
	}
	
	/**
	 * Get the read node of this site.
	 * @return the read model.
	 */
	public ReadHaplotypeModel getReadNode(){
		return this.readNode;
	}
}
