package org.renvelin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.quasaro.MathUtils;
import org.calnoria.Genotype;
import org.calnoria.Pileup;
import org.calnoria.ShortRead;
import org.zalbetia.AlleleUtils;
import org.zalbetia.Timer;
import org.vcf.VcfHeaderWriter;
import org.vcf.VcfWriter;

/**
 * Calls genotypes over a reference range, groups heterozygous sites into read blocks through read
 * parameters and belief propagation, and writes phased VCF records.
 */
public class GenotypePhaser {

	/**
	 * Block ID per short read, indexed by short read ID. It is set by phase and read by getBlockId
	 * and writeBlockSummary.
	 */
	private int[] readBlockIds;
	private boolean quiet = false;

	/**
	 * Suppresses the stderr progress output of phase.
	 */
	public void setQuiet() {
		this.quiet = true;
	}

	private long[] timings = new long[3];

	/**
	 * type runs from 0 to 2, filled in by phase.
	 */
	public long getTiming(int type){
		return timings[type];
	}

	/**
	 * Calls genotypes at non-trivial sites of [rangeStart, rangeEnd), groups heterozygous sites
	 * into read blocks, and writes VCF records for [callStart, callEnd). pileupData and reference
	 * are indexed from rangeStart. A VCF header is written on every call.
	 */
	public void phase(final String contig, final int rangeStart, final int rangeEnd, final int callStart, final int callEnd, final Pileup[] pileupData, final ShortRead[] shortReads, final int averageDepth, final int repeat, final byte[] reference, boolean illuminaMode, boolean debugMode, final BufferedWriter bufferedWriter, final Timer timer, double referencePrior, double variantCallThreshold) throws IOException{

		int length = rangeEnd - rangeStart;

		// Fewer reads than 20% of the range length selects the overlap graph, e.g. a 10,000-base
		// range with under 2,000 reads.
		ReadStateTracker dataController = null;

		// data structure initialization
		if(shortReads.length < (rangeEnd - rangeStart) * 0.2){
			// overlap graph
			dataController = new OverlapGraphPhaser(rangeStart, rangeEnd, pileupData, shortReads, averageDepth);
		}
		else{
			dataController = new ShortReadPhaser(rangeStart, rangeEnd, pileupData, shortReads, averageDepth);
		}

		timer.recordMemoryUsage();

		// allocate and initialize callers
		int numNonTrivials = 0;
		List<SiteModel> siteModelList = new ArrayList<SiteModel>();
		for(int i=0;i<length;i++){
			if(pileupData[i].isSimple() || isTrivialSite(pileupData[i], reference[i])){
				continue;
			}

			// remove Illumina-related artifacts
			int status = NORMAL;
			if(illuminaMode){
				status = classifySite(pileupData, i, reference);
			}

			// OFF_ALLELE_READS sites are dropped. NORMAL and ILLUMINA sites are kept, which relies
			// on the constant order.
			if(status <= ILLUMINA){

				SiteModel siteModel = new SiteModel(i, averageDepth, 5);
				siteModel.initialize(pileupData[i], referencePrior, reference[i]);
				siteModelList.add(siteModel);	
				numNonTrivials++;		
			}
		}
		SiteModel[] siteModels = siteModelList.toArray(new SiteModel[0]);

		timer.recordMemoryUsage();

		if(!quiet){
			System.err.println("# of non-triviarity: " + numNonTrivials);
			System.err.println("Memory usage: " + ((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024L/1024L) + "[MB]");
		}

		List<Pileup> pileupDataList = new ArrayList<Pileup>();

		// find haplotype blocks

		ReadBlockFinder blockFinder = new ReadBlockFinder();

		long startTime = System.currentTimeMillis();

		// update read parameters
		int initLoop = 1;
		for(int i=0;i<initLoop;i++){
			updateCallers(siteModels, dataController, 0);
		}
		// find haplotype blocks
		for(int i=0;i<siteModels.length;i++){
			if(siteModels[i].getZygosityProbability() > 0.98){		
				Pileup pileup = siteModels[i].getReadNode().getPileup();
				if(pileup.getReadCount() > 1){
					pileupDataList.add(pileup);
					// The genotype index is the site's position in siteModels, not in the range.
					// canLinkPileups and assignReadBlocks look up models with it.
					pileup.setGenotypeIndex(i);
				}
			}
		}

		// readBlockIds must be set before any getBlockId call below.
		this.readBlockIds = blockFinder.assignBlocks(pileupDataList, shortReads);

		// read block init
		int maxID = -1;
		for(int blockID : this.readBlockIds){
			if(maxID < blockID){
				maxID = blockID;
			}
		}
		// With no blocks, maxID stays -1 and both arrays are empty.
		boolean[] visited = new boolean[maxID+1];
		int[] blockSize = new int[maxID+1];

		for(int i=0;i<visited.length;i++){
			blockSize[i] = 0;
		}
		for(Pileup pileup : pileupDataList){
			int blockID = getBlockId(pileup);
			if(blockID >= 0){
				blockSize[blockID]++;
			}
		}

		timer.recordMemoryUsage();

		// zygosity and depth thresholds depending on coverage
		double zygosityThreshold = 0.99;
		int depthThreshold = 10;

		// Lower coverage relaxes the thresholds. Depth up to 5 needs 0.7 heterozygosity and 3
		// reads; up to 10 needs 0.7 and 5 reads; otherwise 0.99 and 10.
		if(averageDepth <= 5){
			zygosityThreshold = 0.7;
			depthThreshold = 3;
		}
		else if(averageDepth <= 10){
			zygosityThreshold = 0.7;
			depthThreshold = 5;
		}

		// find paths
		assignReadBlocks(siteModels, dataController, pileupDataList, averageDepth, zygosityThreshold, depthThreshold, visited);

		// The list is rebuilt with the same 0.98 and read-count filter before linking, then
		// cleared for reuse below.
		pileupDataList.clear();
		// find haplotype blocks
		for(int i=0;i<siteModels.length;i++){
			if(siteModels[i].getZygosityProbability() > 0.98){		
				Pileup pileup = siteModels[i].getReadNode().getPileup();
				if(pileup.getReadCount() > 1){
					pileupDataList.add(pileup);
					pileup.setGenotypeIndex(i);
				}
			}
		}

		// try to link nearby blocks
		linkAdjacentPileups(siteModels, pileupDataList);
		pileupDataList.clear();

		// timings[0] holds setup and block finding. timings[1] and [2] hold the summed propagation
		// and finalisation time over the repeat loops.
		timings[0] = System.currentTimeMillis()-startTime;
		timings[1] = 0L;
		timings[2] = 0L;

		// Loops start at 1, so updateCallers keeps its messages. Only the initial call with loop 0
		// resets them.
		for(int i=1;i<=repeat;i++){

			if(!quiet){
				System.err.println("Loop " + i);
			}

			long startTime1 = System.currentTimeMillis();
			updateCallers(siteModels, dataController, i);
			long stopTime1 = System.currentTimeMillis();
			finalizeCallers(siteModels, dataController, i);
			long stopTime2 = System.currentTimeMillis();

			timings[1] += stopTime1 - startTime1;
			timings[2] += stopTime2 - stopTime1;
		}

		timer.recordMemoryUsage();

		// re-evaluate haplotype blocks
		double threshold = 0.001;
		int siteIndex=0;
		byte referenceState;
		Genotype genotype;
		double lodScore;

		for(SiteModel siteModel : siteModels){

			// siteModel selection for further analysis
			siteIndex = siteModel.getPosition();
			referenceState = reference[siteIndex];

			genotype = siteModel.callGenotype(false, false, referenceState);

			if(genotype.differsFrom(referenceState)){

				int referenceIndex = AlleleUtils.toIndex(reference[siteIndex]);
				// The score is log P(called genotype) minus log P(reference homozygote). Here only
				// heterozygous calls scoring at least 0.001 go into the final blocks.
				lodScore = siteModel.logGenotypeProbability(genotype.getStart(), genotype.getEnd());
				lodScore -= siteModel.logGenotypeProbability(referenceIndex, referenceIndex);

				if(lodScore >= threshold && genotype.getStart() != genotype.getEnd()){
					pileupDataList.add(pileupData[siteIndex]);
				}
			}
		}

		// Replaces the earlier block assignment; getBlockId below uses this one.
		this.readBlockIds = blockFinder.assignBlocks(pileupDataList, shortReads);

		// write VCF file header
		VcfHeaderWriter.writeHeader(bufferedWriter, "SAMPLE_NAME");

		int previousBlockID = -1;

		for(SiteModel siteModel : siteModels){

			siteIndex = siteModel.getPosition();
			// The call region is half-open: callStart is written, callEnd is not.
			int position = siteIndex + rangeStart;

			// genomic range outside of the call region
			if(position < callStart || position >= callEnd){
				continue;
			}

			referenceState = reference[siteIndex];

			// output VCF file
			genotype = siteModel.callGenotype(false, false, referenceState);

			if(genotype.differsFrom(referenceState)){

				int referenceIndex = AlleleUtils.toIndex(reference[siteIndex]);
				lodScore = siteModel.logGenotypeProbability(genotype.getStart(), genotype.getEnd());
				lodScore -= siteModel.logGenotypeProbability(referenceIndex, referenceIndex);
				if(lodScore < variantCallThreshold){
					continue;
				}

				// Homozygous calls stay unphased with block -1.
				int blockID = -1;
				if(genotype.getStart() != genotype.getEnd()){
					blockID = getBlockId(pileupData[siteIndex]);
				}
				genotype.setPhase(blockID);

				// In debug mode sites go to stderr and no VCF record is written.
				if(debugMode){
					System.err.println("Position " + siteIndex + "(" + contig + ":" + position + ")");
					System.err.println("Reference: " + (char)referenceState + "0, 0");
					System.err.println("LOD score: " + lodScore);
					genotype.printGenotype(System.err);	
					siteModel.printState(this.readBlockIds);

				}
				else{
					if(blockID >= 0){

						// '|' is written only when the site shares its block with the previous
						// phased record, so the first site of each block gets '/'. Unphased
						// records do not update previousBlockID and so do not break a run.
						if(blockID == previousBlockID){
							VcfWriter.writeRecord(bufferedWriter, contig, position, referenceState, genotype.getAlleles()[0], genotype.getAlleles()[1], lodScore, genotype.getPhase(), '|');
						}
						else{
							VcfWriter.writeRecord(bufferedWriter, contig, position, referenceState, genotype.getAlleles()[0], genotype.getAlleles()[1], lodScore, genotype.getPhase(), '/');
						}

						previousBlockID = blockID;
					}
					else{
						// Unphased records use '/' for heterozygous calls and '|' for homozygous
						// ones.
						VcfWriter.writeRecord(bufferedWriter, contig, position, referenceState, genotype.getAlleles()[0], genotype.getAlleles()[1], lodScore, genotype.getPhase(), genotype.getStart() != genotype.getEnd() ? '/' : '|');
					}
				}
			}
		}

		timer.recordMemoryUsage();
	}

	/**
	 * Number of preceding sites linkAdjacentPileups tries to link each site to.
	 */
	private static final int CACHE_SIZE = 13;

	/**
	 * Links Pileup objects adjacent to each other.
	 * 
	 * @param callers	Array of SiteModel objects.
	 * @param pileupDataList	List of Pileup objects to be linked.
	 */
	private void linkAdjacentPileups(SiteModel[] callers, List<Pileup> pileupDataList) {

		// Tries to link each site to the CACHE_SIZE sites just before it in list order, stopping
		// after five successful links. cache[0] holds the most recent site, and the shift drops
		// the oldest.
		Pileup[] cache = new Pileup[CACHE_SIZE]; // for haplotype blocks

		if(cache.length == 0){
			return;
		}

		for(int i=0;i<cache.length;i++){
			cache[i] = null;
		}

		// find adjacent pairs
		for(Pileup pileup : pileupDataList){

			int distance = 0;
			for(int i=0;i<cache.length;i++){

				if(cache[i] != null){
					if(canLinkPileups(callers, cache[i], pileup)){			
						distance++;
						if(distance >= 5){
							break;
						}
					}
				}
			}

			for(int i=cache.length-1;i>0;i--){
				cache[i] = cache[i-1];
			}
			cache[0] = pileup;
		}
	}

	/**
	 * Checks if adjacent two Pileup objects can be linked or not, and links them if so.
	 * 
	 * @param callers	Array of SiteModel objects.
	 * @param pileup1	Pileup object of the previous site.
	 * @param pileup2	Pileup object of the current site.
	 * @return True if they can be linked, or False otherwise.
	 */
	private boolean canLinkPileups(SiteModel[] callers, Pileup pileup1, Pileup pileup2) {

		// find spanning reads
		int index1 = -1;
		// Counts reads covering both sites per allele pair and, if the phase pattern is clear
		// enough, links the two site models in both directions. Returns true only when a link was
		// made.
		int id1 = -1;

		// Every allele pair starts at the pseudocount 1.5. A cell above 1.5 has at least one
		// spanning read, and a cell above 2.5 has at least two. Reads with allele index -1 still
		// count as spanning but add nothing to the table.
		double[][] interTable = new double[pileup1.getNumAlleles()][pileup2.getNumAlleles()];
		double priorStrength = 1.50; // prior

		for(int i=0;i<pileup1.getNumAlleles();i++){
			for(int j=0;j<pileup2.getNumAlleles();j++){
				interTable[i][j] = priorStrength;
			}
		}

		int numSpanningReads = 0;
		for(int index2=0;index2<pileup2.getReadCount();index2++){

			// similar to a mergesort
			int id2 = pileup2.getShortReadID(index2);

			// Merge walk: both pileups must list their reads in ascending short read ID. When
			// pileup1 runs out, index1 stays on its last read, so later reads of pileup2 can only
			// match that one.
			while(id2 > id1){
				index1++;
				if(index1 >= pileup1.getReadCount()){
					index1--;
					break;
				}
				id1 = pileup1.getShortReadID(index1);
			}

			if(id2 == id1){
				// spanner found
				numSpanningReads++;

				if(pileup1.getAlleleIndex(index1) != -1 && pileup2.getAlleleIndex(index2) != -1){
					interTable[pileup1.getAlleleIndex(index1)][pileup2.getAlleleIndex(index2)] += 1.0;
				}
			}
		}

		// Only pileup1's site is tested. Above 0.99 heterozygosity it links without the transition
		// test.
		boolean hasDeterministicBlock = false;

		// if the pileup data is not determinately heterozygous, evaluate the read-block
		if(!(callers[pileup1.getGenotypeIndex()].getZygosityProbability() > 0.99)){

			int dualTransitions = 0; // allele pairs supported by any spanning read
			int curveTransitions = 0; // allele pairs supported by at least two spanning reads
			double maxCount = 0, secondMaxCount = 0;

			for(int k=0;k<pileup1.getNumAlleles();k++){

				for(int l=0;l<pileup2.getNumAlleles();l++){

					if(interTable[k][l] > priorStrength+0.0001){
						dualTransitions++;

						if(maxCount < interTable[k][l]){
							secondMaxCount = maxCount;
							maxCount = interTable[k][l];
						}
						else if(secondMaxCount < interTable[k][l]){
							secondMaxCount = interTable[k][l];
						}

						if((interTable[k][l]-priorStrength) > 1+0.0001){
							curveTransitions++;
						}
					}
				}
			}

			// Exactly two allele pairs seen, e.g. only (0,0) and (1,1), gives a clear link.
			// Otherwise two pairs each backed by two or more reads are enough if the weaker one
			// also reaches 10, i.e. the pseudocount plus at least 9 reads.
			if(dualTransitions == 2){
				hasDeterministicBlock = true;
			}
			else if(curveTransitions == 2 && secondMaxCount >= 10.0){
				hasDeterministicBlock = true;
			}
		}
		else{ // the pileup data is deterministically heterozygous at high probability
			hasDeterministicBlock = true;
		}

		if(numSpanningReads >= 1 && hasDeterministicBlock){

			// Each site takes at most five links per direction. The current link counts serve as
			// slot indices and are incremented only after both sides have been written.
			int start = callers[pileup1.getGenotypeIndex()].getNextCount();
			int end = callers[pileup2.getGenotypeIndex()].getFormerCount();

			if(start < 5 && end < 5){
				// bi-directional link
				callers[pileup1.getGenotypeIndex()].setNextIncoming(callers[pileup2.getGenotypeIndex()].initFormerMessages(interTable, end), start);
				callers[pileup2.getGenotypeIndex()].setFormerIncoming(callers[pileup1.getGenotypeIndex()].initNextMessages(interTable, start), end);
				callers[pileup1.getGenotypeIndex()].addNextLink();
				callers[pileup2.getGenotypeIndex()].addFormerLink();

				return true;
			}
		}

		return false;
	}

	/**
	 * Assigns the reads at heterozygous sites to one of two haplotypes by setting their read parameters.
	 * 
	 * @param siteModels	Array of SiteModel objects.
	 * @param dataController	Data controller.
	 * @param pileupDataList	List of Pileup objects to be assigned.
	 * @param averageDepth	Average depth.
	 * @param zygosityThreshold	Minimum zygosity probability of a site.
	 * @param depthThreshold	Minimum read count of a site.
	 * @param visited	Flags of read blocks already seeded.
	 */
	private void assignReadBlocks(SiteModel[] siteModels, ReadStateTracker dataController, List<Pileup> pileupDataList, double averageDepth, double zygosityThreshold, int depthThreshold, boolean[] visited) {

		// Three passes over the sites in list order. Each kept site puts the reads of its two most
		// frequent alleles on opposite sides of 0.5 in dataController: above 0.5 is one haplotype,
		// at or below is the other. A site is skipped when its majority block is 0, its
		// heterozygosity is not above zygosityThreshold, or it has fewer than depthThreshold
		// reads.
		for(int i=0;i<visited.length;i++){
			visited[i] = false;
		}

		dataController.reset();

		double p = 0.01; // initial parameter

		int numCycles = 3;

		for(int cycle=0;cycle<numCycles;cycle++){

			Pileup previousPileup = null;
			int previousAllelicIndex = 0;
			int previousSecondAllelicIndex = 0;
			int previousResult = 0;

			for(Pileup pileup : pileupDataList){

				int blockID1 = getBlockId(pileup);

				if(blockID1 == 0 || !(siteModels[pileup.getGenotypeIndex()].getZygosityProbability() > zygosityThreshold) || pileup.getReadCount() < depthThreshold){
					continue;
				}

				// One pass tracks the two largest allele counts. On a tie, the lower allele index
				// keeps the higher rank.
				int maxAllelicCount1 = 0, secondAllelicCount1 = 0;
				int numThirdAllelicReads = 0;
				int allelicIndex1 = -1, secondAllelicIndex1 = -1;

				// select the two most frequent allelic states
				for(int alleleState=0;alleleState<pileup.getNumAlleles();alleleState++){
					int c = pileup.countReadsForAllele(alleleState);
					if(maxAllelicCount1 < c){
						numThirdAllelicReads = secondAllelicCount1;
						secondAllelicCount1 = maxAllelicCount1;
						secondAllelicIndex1 = allelicIndex1;
						maxAllelicCount1 = c;
						allelicIndex1 = alleleState;
					}
					else if(secondAllelicCount1 < c){
						numThirdAllelicReads = secondAllelicCount1;
						secondAllelicCount1 = c;
						secondAllelicIndex1 = alleleState;
					}
					else if(numThirdAllelicReads < c){
						numThirdAllelicReads = c;
					}
				}

				// Minimum read count for the second allele. Below an averageDepth of 12 it is 1,
				// or 2 when the site has more than five reads; otherwise it is 4.
				int threshold = 1;

				if(averageDepth < 12){
					if(pileup.getReadCount() > 5){
						threshold = 2;
					}
				}
				else{
					threshold = 4;
				}

				if(secondAllelicCount1 >= threshold){

					// count reads of each allele already assigned to either side
					int numHighReads1 = 0;
					int numLowReads1 = 0;

					for(int readIndex : pileup.getReadsForAllele(allelicIndex1)){
						if(pileup.isValidRead(readIndex)){
							int shortReadID = pileup.getShortReadID(readIndex);
							if(dataController.isMarked(shortReadID)){
								if(dataController.getParameter(shortReadID) > 0.5){
									numHighReads1++;
								}
								else{
									numLowReads1++;
								}
							}
						}
					}

					int numHighReads2 = 0;
					int numLowReads2 = 0;

					for(int readIndex : pileup.getReadsForAllele(secondAllelicIndex1)){
						if(pileup.isValidRead(readIndex)){
							int shortReadID = pileup.getShortReadID(readIndex);
							if(dataController.isMarked(shortReadID)){
								if(dataController.getParameter(shortReadID) > 0.5){
									numHighReads2++;
								}
								else{
									numLowReads2++;
								}
							}
						}
					}

					int result1 = -1;

					boolean status1 = isConsistentAssignment(pileup, allelicIndex1, secondAllelicIndex1, 0, previousPileup, previousAllelicIndex, previousSecondAllelicIndex, previousResult, dataController);
					boolean status2 = isConsistentAssignment(pileup, allelicIndex1, secondAllelicIndex1, 1, previousPileup, previousAllelicIndex, previousSecondAllelicIndex, previousResult, dataController);

					// Result 0: reads already marked for the top allele lean high and those for
					// the second allele lean low; one side may be wholly unmarked. It must also
					// agree with the previous site, or neither orientation may agree. The result-1
					// test below is its mirror, and at most one of the two can hold.
					if(((numHighReads1 > numLowReads1 && numHighReads2 < numLowReads2)
							|(numHighReads1 + numLowReads1 == 0 && numHighReads2 < numLowReads2)
							|(numHighReads1 > numLowReads1 && numHighReads2 + numLowReads2 == 0))
							&& ((status1) || (!status1 && !status2))){

						// allelic SNP patterns
						result1 = 0;
						adjustReadWeights(pileup, dataController, allelicIndex1, maxAllelicCount1, secondAllelicIndex1, secondAllelicCount1, p, -1);
					}

					if(((numHighReads1 < numLowReads1 && numHighReads2 > numLowReads2)
							|(numHighReads1 + numLowReads1 == 0 && numHighReads2 > numLowReads2)
							|(numHighReads1 < numLowReads1 && numHighReads2 + numLowReads2 == 0))
							&& ((status2) || (!status1 && !status2))){

						// allelic SNP patterns
						result1 = 1;
						adjustReadWeights(pileup, dataController, allelicIndex1, maxAllelicCount1, secondAllelicIndex1, secondAllelicCount1, -p, -1);
					}

					// Seeds a block once per block ID when the marked reads give no lean,
					// including when none are marked. Only unmarked reads are set: the top allele
					// to 0.5+p and the second to 0.5-p. This cannot coincide with the two tests
					// above, since each of them needs an unequal count.
					if(!visited[blockID1] && numHighReads1 == numLowReads1 && numHighReads2 == numLowReads2){

						// seed a new read-block, register them as different alleles
						result1 = 0;

						for(int readIndex : pileup.getReadsForAllele(allelicIndex1)){
							if(pileup.isValidRead(readIndex)){
								int shortReadID = pileup.getShortReadID(readIndex);
								if(!dataController.isMarked(shortReadID)){
									dataController.setParameter(shortReadID, 0.5+p);
									dataController.markRead(shortReadID);
								}
							}
						}

						for(int readIndex : pileup.getReadsForAllele(secondAllelicIndex1)){
							if(pileup.isValidRead(readIndex)){
								int shortReadID = pileup.getShortReadID(readIndex);
								if(!dataController.isMarked(shortReadID)){
									dataController.setParameter(shortReadID, 0.5-p);
									dataController.markRead(shortReadID);
								}
							}
						}

						visited[blockID1] = true;
					}

					// otherwise follow the link to the previous site
					if(result1 == -1){

						// With no lean in the read evidence, the orientation follows the link to
						// the previous site alone. If both or neither orientation is consistent,
						// the site stays unassigned.
						if(status1 && !status2){
							result1 = 0;
							adjustReadWeights(pileup, dataController, allelicIndex1, maxAllelicCount1, secondAllelicIndex1, secondAllelicCount1, p, -1);
						}
						else if(!status1 && status2){
							result1 = 1;
							adjustReadWeights(pileup, dataController, allelicIndex1, maxAllelicCount1, secondAllelicIndex1, secondAllelicCount1, -p, -1);
						}
					}

					if(result1 != -1){
						previousPileup = pileup;
						previousAllelicIndex = allelicIndex1;
						previousSecondAllelicIndex = secondAllelicIndex1;
						previousResult = result1;
					}
				}
			}
		}
	}

	/**
	 * Sets the read parameters of the reads carrying the two given alleles.
	 * 
	 * @param pileup	Pileup object.
	 * @param dataController	Data controller.
	 * @param allelicIndex1	First allelic state.
	 * @param numAllelicReads1	Number of reads with the first allelic state.
	 * @param allelicIndex2	Second allelic state.
	 * @param numAllelicReads2	Number of reads with the second allelic state.
	 * @param p		Deviation of the parameter from 0.5.
	 * @param rate		Factor deciding whether already marked reads are overwritten.
	 */
	private void adjustReadWeights(Pileup pileup, ReadStateTracker dataController, int allelicIndex1, int numAllelicReads1, int allelicIndex2, int numAllelicReads2, double p, double rate){

		// Unmarked valid reads are marked and set, the first allele to 0.5+p and the second to
		// 0.5-p, so the sign of p picks the side. Marked reads are overwritten when
		// rate*numAllelicReads1 < numAllelicReads2. With rate -1 that holds unless both counts are
		// 0, e.g. -7 < 3.
		for(int readIndex : pileup.getReadsForAllele(allelicIndex1)){
			if(pileup.isValidRead(readIndex)){
				int shortReadID = pileup.getShortReadID(readIndex);
				if(!dataController.isMarked(shortReadID)){
					dataController.setParameter(shortReadID, 0.5+p);
					dataController.markRead(shortReadID);
				}
				else if(rate*numAllelicReads1 < numAllelicReads2){ // previous state
					dataController.setParameter(shortReadID, 0.5+p);
				}
			}
		}

		for(int readIndex : pileup.getReadsForAllele(allelicIndex2)){
			if(pileup.isValidRead(readIndex)){
				int shortReadID = pileup.getShortReadID(readIndex);
				if(!dataController.isMarked(shortReadID)){
					dataController.setParameter(shortReadID, 0.5-p);
					dataController.markRead(shortReadID);
				}
				else if(rate*numAllelicReads1 < numAllelicReads2){ // previous state
					dataController.setParameter(shortReadID, 0.5-p);
				}
			}
		}
	}

	/**
	 * Checks if the assignment of a site is consistent with that of the previous site.
	 * 
	 * @param pileup	Pileup object of the current site.
	 * @param allelicIndex	First allelic state of the current site.
	 * @param secondAllelicIndex	Second allelic state of the current site.
	 * @param state		Assignment to be tested (0/1).
	 * @param previousPileup	Pileup object of the previous site.
	 * @param previousAllelicIndex	First allelic state of the previous site.
	 * @param previousSecondAllelicIndex	Second allelic state of the previous site.
	 * @param previousState	Assignment of the previous site.
	 * @param dataController	Data controller.
	 * @return	True if the assignment is consistent, or False otherwise.
	 */
	private boolean isConsistentAssignment(Pileup pileup, int allelicIndex, int secondAllelicIndex, int state, Pileup previousPileup, int previousAllelicIndex, int previousSecondAllelicIndex, int previousState, ReadStateTracker dataController) {

		// Tests whether putting the current top allele on side state agrees with the previous
		// site's side, using reads that cover both sites. Always true when there is no previous
		// site.
		if(previousPileup == null){
			return true; // first possible pileup object
		}

		if(previousState == -1){
			return true;
		}

		// find spanning reads
		int index1 = -1;
		int id1 = -1;

		int numSpanningReads = 0;
		int numSpannersAllelicIndex1 = 0;
		int numSpannersSecondAllelicIndex1 = 0;

		for(int index2=0;index2<pileup.getReadCount();index2++){

			// similar to a mergesort
			int shortReadID2 = pileup.getShortReadID(index2);

			while(shortReadID2 > id1){
				index1++;
				if(index1 >= previousPileup.getReadCount()){
					index1--;
					break;					
				}
				id1 = previousPileup.getShortReadID(index1);
			}

			// A read also counts as spanning when its mate's ID equals the previous pileup's read
			// at the walk position. The walk itself advances only on the read's own ID.
			if(shortReadID2 == id1 || dataController.getMatePair(shortReadID2) == id1){
				// spanner found
				numSpanningReads++;

				int state1 = -1;

				if(previousPileup.getAlleleIndex(index1) == previousAllelicIndex){
					state1 = 0;
				}
				else if(previousPileup.getAlleleIndex(index1) == previousSecondAllelicIndex){
					state1 = 1;
				}
				else{
					continue;
				}

				int state2 = -1;

				if(pileup.getAlleleIndex(index2) == allelicIndex){
					state2 = 0;
				}
				else if(pileup.getAlleleIndex(index2) == secondAllelicIndex){
					state2 = 1;
				}
				else{
					continue;
				}

				// && binds tighter than ||. Matching allele ranks support the hypothesis when both
				// sites take the same side; crossed ranks support it when they take opposite
				// sides.
				if(state1 == state2 && previousState == state || state1 != state2 && previousState != state){

					if(state2 == 0){
						numSpannersAllelicIndex1++;
					}
					else{
						numSpannersSecondAllelicIndex1++;
					}
				}
			}
		}

		// Each of the current site's two alleles needs at least two supporting spanners, so counts
		// of 3 and 1 fail.
		if(1 >= numSpannersAllelicIndex1){
			return false;
		}
		if(1 >= numSpannersSecondAllelicIndex1){
			return false;
		}

		return true;
	} 

	private final int MAX_BLOCKS = 30000;
	/**
	 * Scratch space for getBlockId, shared by every call on this instance. A pileup whose reads
	 * carry more than MAX_BLOCKS distinct block IDs would run past the end.
	 */
	private int[] blockIdSlots = new int[MAX_BLOCKS];
	private int[] blockCounts = new int[MAX_BLOCKS];


	/**
	 * Majority vote over the block IDs of the pileup's reads, looked up by short read ID in
	 * readBlockIds, which must already be assigned. Returns -1 when no block holds at least half
	 * the reads, and also for an empty pileup. With 10 reads split 6/4, the 6-read block wins.
	 * Split 4/3/3, the top count of 4 is below 5 and the site counts as marginal.
	 */
	private int getBlockId(Pileup pileupData){

		// find the biggest count
		int numDiscoveredBlocks = 0;
		for(int j=0;j<pileupData.getReadCount();j++){

			int r = readBlockIds[pileupData.getShortReadID(j)];
			int k = 0;
			for(;k<numDiscoveredBlocks;k++){
				if(r == blockIdSlots[k]){
					break;
				}
			}

			if(k == numDiscoveredBlocks){ // newly inserted
				blockCounts[k] = 1;
				blockIdSlots[k] = r;
				numDiscoveredBlocks++;
			}
			else{
				blockCounts[k]++; // count a majority vote
			}
		}

		int numMaximumVotes = 0;
		int maximumVoteBlockID = -1;

		for(int k=0;k<numDiscoveredBlocks;k++){
			if(numMaximumVotes < blockCounts[k]){
				numMaximumVotes = blockCounts[k];
				maximumVoteBlockID = blockIdSlots[k];
			}
		}

		// marginal site
		if(numMaximumVotes < pileupData.getReadCount() * 0.5){
			maximumVoteBlockID = -1;
		}

		return maximumVoteBlockID;
	}

	/**
	 * Creates a summary file reporting the degree of read-block division.
	 * 
	 * @param fileName	File name.
	 * @param unitID	Unit ID.
	 * @param currentStart	Start of the current range.
	 * @param currentEnd	End of the current range.
	 * @param previousEnd	Start of the call region.
	 * @param nextStart	End of the call region.
	 * @param shortReads	List of ShortRead objects.
	 * @param windowSize	Margin around the call region.
	 */
	public void writeBlockSummary(String fileName, int unitID, int currentStart, int currentEnd, int previousEnd, int nextStart, ShortRead[] shortReads, int windowSize){

		// Writes the block count, then the block IDs of reads starting before previousEnd +
		// windowSize, then those of reads ending after nextStart - windowSize, then the boundaries
		// and boundary reads. Assumes shortReads is non-empty and sorted by alignment start, and
		// that readBlockIds was set by phase. An IOException ends the process.
		try {

			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			PrintWriter printWriter = new PrintWriter(bufferedWriter);

			// write information
			int maxID = -1;
			for(int id : this.readBlockIds){
				if(maxID < id){
					maxID = id;
				}
			}
			maxID++;

			printWriter.println(maxID);

			int count1 = 0;

			int start1 = previousEnd + windowSize;

			for(int i=0;i<shortReads.length;i++){
				if(shortReads[i].getAlignmentStart() < start1){
					count1++;
				}
				else{
					break;
				}
			}

			for(int i=0;i<count1;i++){
				printWriter.print(this.readBlockIds[i]);
				if(i < count1-1){
					printWriter.print("\t");
				}
			}

			printWriter.println();
			int index = shortReads.length;

			int count2 = 0;
			int start2 = nextStart - windowSize;

			for(int i=0;i<shortReads.length;i++){
				if(shortReads[i].getEnd() > start2){
					index = i;
					break;
				}
			}

			for(int i=index;i<shortReads.length;i++){
				if(shortReads[i].getEnd() > start2){
					printWriter.print(this.readBlockIds[i]);
					count2++;

					if(i < shortReads.length-1){
						printWriter.print("\t");
					}
				}
			}

			printWriter.println();
			printWriter.println(currentStart + "\t" + start1 + "\t" + start2 + "\t" + currentEnd);

			printWriter.println("Current start: " + currentStart + ", " + shortReads[0].getName() + ", " + shortReads[0].getAlignmentStart() + " - " + shortReads[0].getEnd());
			if(count1 > 0){
				printWriter.println("Previous end: " + start1 + ", " + shortReads[count1-1].getName() + ", " + shortReads[count1-1].getAlignmentStart() + " - " + shortReads[count1-1].getEnd());
			}
			else{
				printWriter.println("Previous end: " + start1 + ", " + shortReads[count1].getName() + ", " + shortReads[count1].getAlignmentStart() + " - " + shortReads[count1].getEnd());
			}

			printWriter.println("No. of reads: " + count1);

			if(index < shortReads.length){
				printWriter.println("Next start: " + start2 + ", " + shortReads[index].getName() + ", " + shortReads[index].getAlignmentStart() + " - " + shortReads[index].getEnd());
			}
			else{
				printWriter.println("Next start: " + start2 + ", " + shortReads[shortReads.length-1].getName() + ", " + shortReads[shortReads.length-1].getAlignmentStart() + " - " + shortReads[shortReads.length-1].getEnd());
			}
			printWriter.println("Current end: " + currentEnd + ", " + shortReads[shortReads.length-1].getName() + ", " + shortReads[shortReads.length-1].getAlignmentStart() + " - " + shortReads[shortReads.length-1].getEnd());
			printWriter.println("No. of reads: " + count2);

			printWriter.close();
			bufferedWriter.close();

		} catch (IOException e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}		
	}

	/**
	 * Updates converging state.
	 * 
	 * @param siteModels	Array of SiteModel objects.
	 * @param dataController	Data controller.
	 * @param loop	Loop number.
	 */
	private void updateCallers(SiteModel[] siteModels, ReadStateTracker dataController, int loop) {

		// send messages
		for(SiteModel siteModel : siteModels){

			// collect messages for each short read
			siteModel.loadSelectorParameters(dataController);

		}

		// iterate belief propagation
		for(int i = 0;i<siteModels.length;i++){

			// first loop for initialization
			if(loop > 0){
				// All sites load read parameters before any site propagates. Only loop 0 also
				// resets the messages.
				siteModels[i].propagate(1, loop);
				siteModels[i].reset();
			}
			else{				
				siteModels[i].propagate(1, loop);
				siteModels[i].reset();
				siteModels[i].resetMessages();
			}
		}
	}

	/**
	 * Posteriors from every site are exported before dataController.optimize runs.
	 */
	private void finalizeCallers(SiteModel[] siteModels, ReadStateTracker dataController, int loop){
		for(int i=0;i<siteModels.length;i++){
			siteModels[i].exportPosterior(dataController);
		}

		dataController.optimize(2);
	}


	/**
	 * Computes the fraction of invalid reads at a site.
	 * 
	 * @param pileup	Pileup object to be tested.
	 * @return	Fraction of invalid reads, or 0 if the site has no reads.
	 */
	private double getInvalidReadRate(Pileup pileup){

		int invalidCount = 0;
		int totalDepth = pileup.getReadCount();

		for(int j=0;j<totalDepth;j++){
			if(!pileup.isValidRead(j)){
				invalidCount++;
			}
		}

		if(totalDepth == 0){
			return 0;
		}
		else{
			return (double)invalidCount / totalDepth;
		}
	}

	/**
	 * Order matters: phase keeps only sites classified at or below ILLUMINA.
	 */
	private static final int NORMAL = 0;
	private static final int ILLUMINA = 1;
	private static final int OFF_ALLELE_READS = 2;

	/**
	 * Classifies the given SNP site with respect to artifacts next to homopolymer runs.
	 * 
	 * @param pileupData	Array of Pileup objects.
	 * @param pos	Position of the site.
	 * @param reference	Reference sequence.
	 * @return	Classification of the site; sites classified above ILLUMINA are dropped.
	 */
	private int classifySite(Pileup[] pileupData, int pos, byte[] reference){

		// Both run lengths here allow no deviation site; isHomopolymerArtifact also receives the
		// lengths that allow one. Returns NORMAL when neither neighbour starts a run of 2 or more.
		int leftOfOneSize = 0, rightOfOneSize = 0;

		byte leftOneBase = pos < 1 ? (byte)'N' : reference[pos-1];		
		int leftRun = homopolymerRunLength(pos, reference, true, leftOfOneSize);

		byte rightOneBase = pos + 1 < reference.length ? reference[pos+1] : (byte)'N';
		int rightRun = homopolymerRunLength(pos, reference, false, rightOfOneSize);

		if(leftRun < 2 && rightRun < 2){
			return NORMAL;
		}

		double errorRate = 0.05;

		// With the same base on both sides, reads showing that base are tested for strand bias
		// using the minority strand count. The site is filtered only if the log tail is at most
		// log 0.05 and over 90% or under 10% of those reads are on the positive strand, e.g. 19 of
		// 20.
		if(leftOneBase == rightOneBase){

			int total = 0;
			int positiveCount = 0;
			int depth = pileupData[pos].getReadCount();

			pileupData[pos].setBetweenHomopolymers(true);

			for(int j=0;j<depth;j++){
				byte[] baseState = pileupData[pos].getRead(j);
				if(baseState.length != 0){
					if(leftOneBase == baseState[0]){
						total++;
						if(pileupData[pos].isPositiveStrandAt(j)){
							positiveCount++;
						}
					}
				}
			}

			double p = 0;
			if(positiveCount >= 0.5*total){
				p = MathUtils.logCumulativeBinomial(total, total-positiveCount, 0.5);
			}
			else{
				p = MathUtils.logCumulativeBinomial(total, positiveCount, 0.5);
			}

			// strong strand bias
			if(p <= Math.log(errorRate)){
				if(positiveCount > 0.9 * total || positiveCount < (1 - 0.9) * total){
					return filterOffAlleleReads(pileupData[pos], leftOneBase, reference[pos]);
				}
			}
		}
		else{
			// With different flanks, the left run is tested on positive-strand reads of the left
			// base and the right run on negative-strand reads of the right base. An ILLUMINA
			// result from filterOffAlleleReads falls through to the checks below with the reads
			// already invalidated.
			if(leftRun >= 2){
				// check strand bias
				int total = 0;
				int positiveCount = 0;

				int depth = pileupData[pos].getReadCount();
				for(int j=0;j<depth;j++){
					byte[] baseState = pileupData[pos].getRead(j);
					if(baseState.length != 0){
						if(leftOneBase == baseState[0]){
							total++;
							if(pileupData[pos].isPositiveStrandAt(j)){
								positiveCount++;
							}
						}
					}
				}

				double p = MathUtils.logCumulativeBinomial(total, total-positiveCount, 0.5);

				// strong strand bias
				if(p <= Math.log(errorRate)){
					if(positiveCount > 0.9 * total){
						int returnedState = filterOffAlleleReads(pileupData[pos], leftOneBase, reference[pos]);
						if(returnedState == OFF_ALLELE_READS){
							return OFF_ALLELE_READS;
						}
					}
				}
			}

			if(rightRun >= 2){
				// check strand bias
				int total = 0;
				int negativeCount = 0;

				int depth = pileupData[pos].getReadCount();
				for(int j=0;j<depth;j++){
					byte[] baseState = pileupData[pos].getRead(j);
					if(baseState.length != 0){
						if(rightOneBase == baseState[0]){
							total++;
							if(!pileupData[pos].isPositiveStrandAt(j)){
								negativeCount++;
							}
						}
					}
				}

				double p = MathUtils.logCumulativeBinomial(total, total-negativeCount, 0.5);

				// strong strand bias
				if(p <= Math.log(errorRate)){
					if(negativeCount > 0.9 * total){
						int returnedState = filterOffAlleleReads(pileupData[pos], rightOneBase, reference[pos]);
						if(returnedState == OFF_ALLELE_READS){
							return OFF_ALLELE_READS;
						}
					}
				}
			}
		}

		// filter off allele reads, if necessary
		if(isHomopolymerArtifact(leftRun, homopolymerRunLength(pos, reference, true, 1), rightRun, homopolymerRunLength(pos, reference, false, 1), leftOneBase, reference[pos], rightOneBase, pileupData[pos], pos-leftRun-1 >= 0 ? pileupData[pos-leftRun-1] : null)){
			return OFF_ALLELE_READS;
		}

		// Runs of 10 or more keep the site as ILLUMINA even when no reads are filtered.
		if(leftRun >= 10 || rightRun >= 10){
			// long homopolymer runs
			if(leftOneBase == rightOneBase){
				if(leftRun >= 10 && rightRun >= 2){
					// erase reads containing "leftOneBase" allele
					return filterOffAlleleReads(pileupData[pos], leftOneBase, reference[pos]);
				}
				else if(leftRun >= 2 && rightRun >= 10){
					// erase reads containing "rightOneBase" allele
					return filterOffAlleleReads(pileupData[pos], rightOneBase, reference[pos]);
				}
			}
			return ILLUMINA;
		}

		return NORMAL;
	}

	/**
	 * Measures the length of the homopolymer run.
	 * 
	 * @param pos	Position to be tested.
	 * @param referenceSeq	Reference sequence.
	 * @param leftSide	Specifies which side to search towards.
	 * @param sizeOfOne	Number of single deviation sites allowed within the run.
	 * @return		The length of the homopolymer run.
	 */
	private int homopolymerRunLength(int pos, byte[] referenceSeq, boolean leftSide, int sizeOfOne){

		// Length of the run of the neighbouring base on the given side, counting the neighbour
		// itself. Returns 0 at the sequence edge, or when the neighbour is 'N' or equals the
		// site's own base. Once the run reaches 4, up to sizeOfOne differing bases are skipped
		// without being counted. With TAACAAAA left of a G site, sizeOfOne 0 gives 4 and 1 gives
		// 6.
		int runLength = 1;

		if(leftSide){
			if(pos == 0){
				return 0;
			}

			byte leftOneBase = referenceSeq[pos-1];
			if(leftOneBase == 'N' || leftOneBase == referenceSeq[pos]){
				// exceptional case
				return 0;
			}

			for(int i=pos-2;i>=0;i--){
				if(referenceSeq[i] == leftOneBase){
					runLength++;
				}
				else if(runLength >= 4 && sizeOfOne > 0){ // allows an error (single deviation site)
					sizeOfOne--;
				}
				else{
					break;
				}
			}
		}
		else{

			if(pos >= referenceSeq.length - 1){
				return 0;
			}

			byte rightOneBase = referenceSeq[pos+1];
			if(rightOneBase == 'N' || rightOneBase == referenceSeq[pos]){
				// exceptional case
				return 0;
			}

			for(int i=pos+2;i<referenceSeq.length;i++){
				if(referenceSeq[i] == rightOneBase){
					runLength++;
				}
				else if(runLength >= 4 && sizeOfOne > 0){ // allows an error (single deviation site)
					sizeOfOne--;
				}
				else{
					break;
				}
			}
		}

		return runLength;
	}

	/**
	 * Checks if the site of interest can be regarded as a homopolymer artifact.
	 * 
	 * @param leftRun		Left side run length.
	 * @param leftOneRun	Left side run length with allowance of a single deviation site.
	 * @param rightRun		Right side run length.
	 * @param rightOneRun	Right side run length with allowance of a single deviation site.
	 * @param leftOneBase	Base on the left side of interest.
	 * @param midBase		Base of interest.
	 * @param rightOneBase	Base on the right side of interest.
	 * @param curPileup		Pileup object of interest.
	 * @param leftPileup	Pileup object just before the left run, or null.
	 * @return				True if the site of interest is a homopolymer artifact, or False otherwise.
	 */
	private boolean isHomopolymerArtifact(int leftRun, int leftOneRun, int rightRun, int rightOneRun, byte leftOneBase, byte midBase, byte rightOneBase, Pileup curPileup, Pileup leftPileup){

		// Four checks run in order: left long run, left short run, right long run, right short
		// run. A check that finds a real third allele invalidates the flank-base reads and falls
		// through to the next check. Returns true as soon as a check finds the flank base to be a
		// likely sequencing error.
		int base1Depth, discrepancyRead, oppositeReads, leftClippedReads;
		int[] indices;
		boolean strandCondition, qualityCondition, indelCondition;

		if(leftRun >= 9 || leftOneRun >= 20){ // e.g.,
			// AAAAAAAAAGAAAAAAAAA
			base1Depth = curPileup.countReadsForAllele(AlleleUtils.toIndex(leftOneBase));
			if(base1Depth > 0){

				// strand bias
				discrepancyRead = 0;

				// base quality
				int base1QualityCount1 = 0;
				int base1QualityCount2 = 0;

				indices = curPileup.getReadsForAllele(AlleleUtils.toIndex(leftOneBase));
				for(int readIndex : indices){

					// Only the first base quality is used, raised by the BAQ offset when BAQ is
					// applied. A value up to 5 counts as low, and 6 to 12 as medium.
					byte quality = curPileup.getBaseQuality(readIndex)[0];
					if(curPileup.isBaqApplied()){
						quality += curPileup.getBaqOffset(readIndex);
					}
					if(quality <= 5){
						base1QualityCount1++;
					}
					else if(quality <= 12){
						base1QualityCount2++;
					}

					if(curPileup.isPositiveStrandAt(readIndex)){
						discrepancyRead++;
					}
				}

				// congestion of insertions
				oppositeReads = 0;
				leftClippedReads = 0;

				// Counts flank-base reads that carry an allele index of 5 or more at the site just
				// before the left run. iter is never rewound, so both pileups must list their
				// reads in the same ID order.
				if(leftPileup != null && !leftPileup.isSimple()){

					int iter = 0;
					indices = curPileup.getReadsForAllele(AlleleUtils.toIndex(leftOneBase));
					for(int i : indices){

						int readID = curPileup.getShortReadID(i);
						while(iter < leftPileup.getReadCount()){
							if(readID != leftPileup.getShortReadID(iter)){
								iter++;
								continue;
							}

							if(leftPileup.getAlleleIndex(iter) >= 5){
								if(curPileup.isPositiveStrandAt(i)){
									leftClippedReads++;
								}
								else{
									oppositeReads++;
								}
							}
							break;
						}
					}

					// override
					if(leftClippedReads > discrepancyRead * 0.5 && oppositeReads == 0){
						// Positive-strand insertion reads outnumber half the positive-strand count
						// and none are on the negative strand, so every flank-base read is treated
						// as discrepant.
						discrepancyRead = base1Depth;
					}
				}

				// Needs more than 95% of the flank-base reads on the run's strand and at least two
				// such reads.
				strandCondition = (base1Depth*0.95 < discrepancyRead && base1Depth >= 2);
				// Set below when at least 10% of reads are low quality, or over half are low or
				// medium.
				qualityCondition = false;

				// define quality condition
				if(base1QualityCount1 >= 0.1 * base1Depth){
					qualityCondition = true;
				}
				else if(base1QualityCount1 + base1QualityCount2 > 0.5 * base1Depth){
					qualityCondition = true;
				}

				// homopolymer sequencing error
				if((strandCondition && qualityCondition) || ((leftRun >= 20 || (leftRun >= 6 && leftOneRun >= 20)) && strandCondition)){

					// other allelic states
					int othersReadCount = 0;
					for(int alleleState=0;alleleState<4;alleleState++){
						if(curPileup.getAllele(alleleState)[0] != leftOneBase && curPileup.getAllele(alleleState)[0] != midBase){
							if(othersReadCount < curPileup.countReadsForAllele(alleleState)){
								othersReadCount = curPileup.countReadsForAllele(alleleState);
							}
						}
					}

					// The flank base is an artifact unless another base, neither flank nor site
					// base, holds 25% of the reads. With 40 reads, a third base with 9 reads still
					// returns true.
					if(othersReadCount < 0.25 * curPileup.getReadCount()){
						return true;
					}

					// strange site: simply discard the base state information
					for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(leftOneBase))){
						curPileup.invalidateRead(readIndex);
					}
				}
			}
		}

		if(leftRun >= 4){ // e.g.,
			// AAAGAAA
			base1Depth = curPileup.countReadsForAllele(AlleleUtils.toIndex(leftOneBase));
			int base1QualityCount1 = 0;
			for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(leftOneBase))){
				byte quality = curPileup.getBaseQuality(readIndex)[0];
				if(curPileup.isBaqApplied()){
					quality += curPileup.getBaqOffset(readIndex);
				}
				if(quality <= 5){
					base1QualityCount1++;
				}
			}
			// Requires more than half the flank-base reads at quality 5 or lower, and at least two
			// of them.
			if(base1QualityCount1 > 0.5*base1Depth && base1QualityCount1 >= 2){

				// other allelic states
				int othersReadCount = 0;
				for(int alleleState=0;alleleState<4;alleleState++){
					if(curPileup.getAllele(alleleState)[0] != leftOneBase && curPileup.getAllele(alleleState)[0] != midBase){
						if(othersReadCount < curPileup.countReadsForAllele(alleleState)){
							othersReadCount = curPileup.countReadsForAllele(alleleState);
						}
					}
				}

				if(othersReadCount < 0.25 * curPileup.getReadCount()){
					return true;
				}

				// strange site: simply discard the base state information
				for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(leftOneBase))){
					curPileup.invalidateRead(readIndex);
				}
			}				
		}

		if(rightRun >= 9 || rightOneRun >= 20){ // e.g.,
			// AAAAAAAAAGAAAAAAAAA
			base1Depth = curPileup.countReadsForAllele(AlleleUtils.toIndex(rightOneBase));
			if(base1Depth > 0){

				// strand bias
				discrepancyRead = 0;

				// base quality
				int base1QualityCount1 = 0;
				int base1QualityCount2 = 0;

				indices = curPileup.getReadsForAllele(AlleleUtils.toIndex(rightOneBase));
				for(int readIndex : indices){
					byte quality = curPileup.getBaseQuality(readIndex)[0];
					if(curPileup.isBaqApplied()){
						quality += curPileup.getBaqOffset(readIndex);
					}
					if(quality <= 5){
						base1QualityCount1++;
					}
					else if(quality <= 12){
						base1QualityCount2++;
					}

					if(!curPileup.isPositiveStrandAt(readIndex)){
						discrepancyRead++;
					}
				}

				// congestion of deletions and insertions
				int totalAlleles = curPileup.getNumAlleles();
				// Allele index 4 is counted as deletions and indices from 5 up as insertions. Only
				// the largest insertion allele counts, and indelCondition needs 3 or more of these
				// reads together.
				int deletionReads = totalAlleles >= 5 ? curPileup.countReadsForAllele(4) : 0;
				int insertionReads = 0;

				for(int i=5;i<totalAlleles;i++){
					if(insertionReads < curPileup.countReadsForAllele(i)){
						insertionReads = curPileup.countReadsForAllele(i);
					}
				}

				strandCondition = (base1Depth*0.95 < discrepancyRead && base1Depth >= 2);
				qualityCondition = false;

				// define quality condition
				if(base1QualityCount1 >= 0.1 * base1Depth){
					qualityCondition = true;
				}
				else if(base1QualityCount1 + base1QualityCount2 > 0.5 * base1Depth){
					qualityCondition = true;
				}

				indelCondition = (deletionReads + insertionReads >= 3);

				// homopolymer sequencing error
				if((strandCondition && qualityCondition) || (strandCondition && indelCondition) || (qualityCondition && indelCondition)
						|| ((rightRun >= 20 || (rightRun >= 6 && rightOneRun >= 20)) && strandCondition)){

					// other allelic states
					int othersReadCount = 0;
					for(int alleleState=0;alleleState<4;alleleState++){
						if(curPileup.getAllele(alleleState)[0] != rightOneBase && curPileup.getAllele(alleleState)[0] != midBase){
							if(othersReadCount < curPileup.countReadsForAllele(alleleState)){
								othersReadCount = curPileup.countReadsForAllele(alleleState);
							}
						}
					}

					if(othersReadCount < 0.25 * curPileup.getReadCount()){
						return true;
					}

					// strange site: simply discard the base state information
					for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(rightOneBase))){
						curPileup.invalidateRead(readIndex);
					}
				}
			}
		}

		if(rightRun >= 4){ // e.g.,
			// AAAGAAA
			base1Depth = curPileup.countReadsForAllele(AlleleUtils.toIndex(rightOneBase));
			int base1QualityCount1 = 0;
			for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(rightOneBase))){
				byte quality = curPileup.getBaseQuality(readIndex)[0];
				if(curPileup.isBaqApplied()){
					quality += curPileup.getBaqOffset(readIndex);
				}
				if(quality <= 5){
					base1QualityCount1++;
				}
			}
			if(base1QualityCount1 > 0.5*base1Depth && base1QualityCount1 >= 2){

				// other allelic states
				int othersReadCount = 0;
				for(int alleleState=0;alleleState<4;alleleState++){
					if(curPileup.getAllele(alleleState)[0] != rightOneBase && curPileup.getAllele(alleleState)[0] != midBase){
						if(othersReadCount < curPileup.countReadsForAllele(alleleState)){
							othersReadCount = curPileup.countReadsForAllele(alleleState);
						}
					}
				}

				if(othersReadCount < 0.25 * curPileup.getReadCount()){
					return true;
				}

				// strange site: simply discard the base state information
				for(int readIndex : curPileup.getReadsForAllele(AlleleUtils.toIndex(rightOneBase))){
					curPileup.invalidateRead(readIndex);
				}
			}
		}

		return false;
	}

	/**
	 * Filters off-allele reads in order not to be contaminated by them.
	 * @param curPileup		Pileup object.
	 * @param discordantBase	Discordant base.
	 * @param reference		Reference base.
	 * @return			ILLUMINA if the reads with the discordant base were invalidated, or OFF_ALLELE_READS otherwise. 
	 */
	private int filterOffAlleleReads(Pileup curPileup, byte discordantBase, byte reference){

		// countermeasure to misalignment reads
		int secondTotal = 0;
		// Counts valid reads showing a third base, neither discordant nor reference. With more
		// than 20 reads and third-base reads above 25% of all reads (e.g. 11 of 40), every read
		// with the discordant base is invalidated and the site is kept as ILLUMINA. Otherwise
		// OFF_ALLELE_READS drops the site.
		int depth = curPileup.getReadCount();

		for(int j=0;j<depth;j++){
			if(curPileup.isValidRead(j)){
				byte[] baseState = curPileup.getRead(j);
				if(baseState.length != 0){
					if(baseState[0] != discordantBase){
						if(baseState[0] != reference){
							secondTotal++;
						}
					}
				}
			}
		}

		if(depth > 20 && secondTotal > depth * 0.25){

			for(int j=0;j<depth;j++){
				byte[] baseState = curPileup.getRead(j);
				if(baseState.length != 0){
					if(baseState[0] == discordantBase){
						curPileup.invalidateRead(j);
					}
				}
			}

			return ILLUMINA;
		}

		return OFF_ALLELE_READS;
	}

	/**
	 * Checks if a site is trivial or not.
	 * 
	 * @param pileupData	Pileup object to be tested.
	 * @param reference	Reference base.
	 * @return	True if pileup site is trivial, or False otherwise.
	 */
	private boolean isTrivialSite(Pileup pileupData, byte reference){

		// Valid reads that differ from the reference, including those whose base state is not a
		// single base, must exceed 10% of all reads for the site to be non-trivial. With 30 reads,
		// 3 such reads is trivial and 4 is not. An empty site is trivial. A non-trivial site with
		// more than half its reads invalid is still trivial when over 90% are invalid.
		boolean status = true;

		int depth = pileupData.getReadCount();
		int invalidCount = 0;
		int totalDepth = pileupData.getReadCount();

		for(int j=0;j<depth;j++){
			if(pileupData.isValidRead(j)){
				byte[] baseState = pileupData.getRead(j);
				if(baseState.length == 1){
					if(baseState[0] != reference){
						invalidCount++;
					}
				}
				else{
					invalidCount++;
				}
			}
		}

		// detect trivial site
		if(invalidCount > 0){
			if(invalidCount > totalDepth * 0.1){
				// non-trivial
				status = false;
			}
		}

		if(totalDepth == 0){
			return true;
		}

		if(status){
			return true;
		}

		double invalidReadRate = getInvalidReadRate(pileupData);
		if(invalidReadRate > 0.50){

			invalidCount = 0;
			totalDepth = pileupData.getReadCount();

			for(int j=0;j<depth;j++){
				if(!pileupData.isValidRead(j)){
					invalidCount++;
				}
			}

			// detect trivial site
			if(invalidCount > totalDepth * 0.9){
				return true;
			}

			return false;
		}

		return false;
	}
}
