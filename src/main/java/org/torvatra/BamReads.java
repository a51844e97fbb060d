/*
 * Loads the reads of one contig range from an indexed BAM/SAM file as ShortRead objects for the
 * pileup stage. loadReads first scans the file for keep-rates: one for each flank outside the
 * calling window and one per 500-base division inside it. It then streams the range and drops
 * reads at random by the rate of the region each read falls in. loadReadsSorted wraps it and, in
 * paired-end mode, links mates by name; both keep the order the file returns reads in.
 */
package org.torvatra;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.calnoria.ShortRead;
import org.zalbetia.PileupBuilder;
import org.zalbetia.SamReadFilter;

public class BamReads {
	// sample names of the read groups
	public static String[] readSampleNames(String samfile) {
		SAMFileReader inputSam = new SAMFileReader(new File(samfile));
		List<String> samples = new ArrayList<String>();
		for (SAMReadGroupRecord readGroup : inputSam.getFileHeader().getReadGroups())
			samples.add(readGroup.getSample());
		inputSam.close();
		return samples.toArray(new String[0]);
	}

	// estimate a downsampling rate for massive reads
	public static double estimateDepthRate(String chromosome, int begin, int end, SAMFileReader samFileReader,
			double depthLimit, boolean contained) {
        // 1.1 is above every value Random.nextDouble returns, so it means keep every read; an
        // infinite depthLimit leaves it so.
        double rate = 1.1;

        if (Double.isInfinite(depthLimit) == false) {
			int totalLength = 0;
			SAMRecordIterator iterator = samFileReader.query(chromosome, begin, end, contained);
			while (iterator.hasNext()) {
				SAMRecord record = iterator.next();
				totalLength += record.getReadLength();
			}
			// The rate is the base budget over the bases present: depthLimit 100 over 1000
			// positions is 100000, and 250000 read bases give 0.4; with end equal to begin the
			// budget is 0, so any read gives 0.
			if (totalLength > depthLimit * (end - begin))
				rate = depthLimit * (end - begin) / totalLength;
			iterator.close();
        }        
		return rate;        
	}

	// estimate a downsampling rate for massive reads
	public static double[] estimateDivisionRates(String chromosome, int begin, int end, SAMFileReader samFileReader,
			double depthLimit, int divisionSize) {
		int interRangeSize = end - begin; 
		int numDivisions = 0;

		if (interRangeSize > 0) {
			// Ceiling division: 1250 positions with divisionSize 500 give 2 plus 1 for the
			// remainder, so 3.
			numDivisions = (interRangeSize) / divisionSize;
			numDivisions += (interRangeSize % divisionSize == 0) ? 0 : 1;
			double[] rates = new double[numDivisions];
			for (int j = 0; j < numDivisions; j++)
				rates[j] = 1.1;
			
	        if (Double.isInfinite(depthLimit) == false) {
				SAMRecordIterator iterator = samFileReader.query(chromosome, begin, end, false);
				int totalLength = 0, previousRange = 0;
				while (iterator.hasNext()) {
					SAMRecord record = iterator.next();
					if (record.getAlignmentStart() < begin)
						continue;
					
					// Reads arrive by start, so each division's lengths are summed in one run and
					// settled when the division changes; the last one is settled after the loop,
					// and divisions where no read starts keep 1.1.
					int i = (record.getAlignmentStart() - begin) / divisionSize;
					if (i == previousRange) {
						totalLength += record.getReadLength();
					} else {
						if (totalLength > depthLimit * divisionSize)
							rates[previousRange] = depthLimit * divisionSize / totalLength;
						previousRange = i;
						totalLength = record.getReadLength();
					}
				}
				if (totalLength > depthLimit * divisionSize)
					rates[previousRange] = depthLimit * divisionSize / totalLength;
			
				iterator.close();        
				return rates;
	        }
	        return rates;
		}

		return new double[0];
	}

	// load the reads in the range, downsampling the regions whose depth exceeds depthLimit
	public static List<ShortRead> loadReads(String chromosome, int rangeStart, int rangeEnd,
			int callStart, int callEnd, String samfile, double depthLimit, int margin) {

		SAMFileReader samFileReader = new SAMFileReader(new File(samfile));
		samFileReader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

		if (samFileReader.hasIndex() == false) {
			try {
				throw new Exception("Index file is not found for " + samfile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				samFileReader.close();
				System.exit(-1);
			}
		}

		// Each of the three rate estimates is a separate pass over the file before the reads are
		// loaded.
		double rate1 = estimateDepthRate(chromosome, rangeStart, callStart+margin, samFileReader, depthLimit, false);
		int divisionSize = 500;
		double[] rates = estimateDivisionRates(chromosome, callStart+margin, callEnd-margin, samFileReader, depthLimit, divisionSize);
		double rate3 = estimateDepthRate(chromosome, callEnd-margin, rangeEnd, samFileReader, depthLimit, false);
		
		System.gc();

		SAMRecordIterator siterator = samFileReader.query(chromosome, rangeStart, rangeEnd-1, false);
		List<ShortRead> readList = new ArrayList<ShortRead>();

		boolean isLoading = false;
		try {
			int id = 0;
			// Each region draws from its own generator seeded with 100, so runs repeat the same
			// choices and one region's draws do not shift another's.
			Random rand1 = new Random(100), rand2 = new Random(100), rand3 = new Random(100);
			while (siterator.hasNext()) {
				SAMRecord record = siterator.next();
				if (SamReadFilter.isFiltered(record))
					continue;
				
				// choose the downsampling rate of the region the read belongs to
				double rate = 1.1;
				Random rand = rand2;
				// A read starting before the left margin takes the left rate even if it reaches
				// inward; one ending at or past the right margin takes the right rate even if it
				// starts inside.
				if (callStart + margin > record.getAlignmentStart()) {
					rate = rate1;
					rand = rand1;
				} else if (callEnd - margin <= record.getAlignmentEnd()) {
					rate = rate3;
					rand = rand3;
				} else if (callEnd - margin <= record.getAlignmentStart()) {
					rate = rate3;
					rand = rand3;
				} else {
					int i = (record.getAlignmentStart() - (callStart + margin)) / divisionSize;
					rate = rates[i];
				}

				// Keeps the read when the draw is at most the rate, so 0.4 keeps about 40%; reads
				// later dropped by the range checks still use up a draw.
				if (rate < rand.nextDouble())
					continue;
						
				int readStart = record.getAlignmentStart() - 1;
				int length = SamReadFilter.getReferenceLength(record.getCigar()) + 1;
				int readEnd = readStart + length;
						
				// extend the cache size of the pileup, if necessary
				if (SamReadFilter.getReadLength(record.getCigar()) + 1 > PileupBuilder.maxReadLength)
					PileupBuilder.maxReadLength = SamReadFilter.getReadLength(record.getCigar()) + 1;
						
				// Early reads are skipped only until the first one reaching past rangeStart; after
				// that later reads are kept even if they end sooner.
				if (readEnd <= rangeStart && isLoading == false)
					continue;
				else
					isLoading = true; 
					
				if (readStart >= rangeEnd)
					break;
					
				readList.add(new ShortRead(id, record));
				id++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		samFileReader.close();
		return readList;
	}

	// load the reads and, in paired-end mode, link the mates
	public static ShortRead[] loadReadsSorted(String chromosome, int rangeStart, int rangeEnd,
			int callStart, int callEnd, String samfile, boolean pairedEndMode, double depthLimit, int margin) {
		List<ShortRead> readList = loadReads(chromosome, rangeStart, rangeEnd, callStart, callEnd, samfile, depthLimit, margin);
		
		// The array is taken before the name sort, so it keeps load order; it holds the same
		// objects, so links set through the list show in it.
		final ShortRead[] reads = readList.toArray(new ShortRead[0]);

		// extract paired-end reads
		if (pairedEndMode) {
			Collections.sort(readList, new Comparator() {
				public int compareByName(ShortRead o1, ShortRead o2) {
					return o1.getName().compareTo(o2.getName());
				}
	
				@Override
				public int compare(Object o, Object o1) {
					return compareByName((ShortRead) o, (ShortRead) o1);
				}
			});
	
			ShortRead previousRead = null;
			for (ShortRead read : readList) {
				// The read with the smaller start must be forward and its mate reverse, else no
				// link is made; equal starts take the second branch.
				if (previousRead != null && previousRead.getName().compareTo(read.getName()) == 0) {
					if (previousRead.getAlignmentStart() < read.getAlignmentStart()) {
						if (previousRead.isNegativeStrand() == false && read.isNegativeStrand() == true) {
							previousRead.setPairedEndReadID(read.getIndex());
							read.setPairedEndReadID(previousRead.getIndex());
						}
					} else {
						if (previousRead.isNegativeStrand() == true && read.isNegativeStrand() == false) {
							previousRead.setPairedEndReadID(read.getIndex());
							read.setPairedEndReadID(previousRead.getIndex());
						}
					}
					// Reset after any name match, so a third read with that name starts a new
					// pair.
					previousRead = null;
				} else {
					previousRead = read;
				}
			}
			
			return reads;
		} else {
			return reads;
		}
	}
}
