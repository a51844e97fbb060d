/*
 * Estimates per-allele frequencies at one pileup position and a normalised covariance matrix
 * around them. estimate tallies weighted read support per allele. computePosterior then adds
 * averageDepth pseudo-counts, either all to the reference allele or spread evenly when the
 * reference maps to a negative type. It normalises the frequencies and fills the covariance matrix
 * that getCovariance returns. Each estimate call replaces the count, frequency and covariance
 * arrays, so getCovariance yields null until the first call.
 */
package org.renvelin;

import org.quasaro.ArrayUtils;
import org.calnoria.Pileup;
import org.zalbetia.AlleleUtils;

public class AlleleFrequencyModel {
  public AlleleFrequencyModel(int averageDepth) {
    this.averageDepth = averageDepth;
  }
  
  /**
   * A valid read adds 1 to its allele's tally. It adds only 0.01 when its first base quality is 10
   * or less and fewer than all reads support that allele. With 4 reads, 3 of them allele 0, a
   * low-quality allele-0 read adds 0.01.
   */
  public void estimate(Pileup pileupData, byte reference, double referencePrior) {
    int numAlleleTypes = pileupData.getNumAlleles();
    
    alleleCounts = new double[numAlleleTypes];
    ArrayUtils.clear(alleleCounts);
    
    double[] count = new double[numAlleleTypes];
    for (int i = 0; i < numAlleleTypes; i++) 
      count[i] = 0;
    
    int depth = pileupData.getReadCount();
    for (int readIndex = 0; readIndex < depth; readIndex++) {
      
      if (pileupData.isValidRead(readIndex)) {
        byte[] baseQualityScore = pileupData.getBaseQuality(readIndex);
        double weight = 1.0;
        int id = pileupData.getAlleleIndex(readIndex);

        if (baseQualityScore.length > 0 && baseQualityScore[0] <= 10 &&
            pileupData.countReadsForAllele(id) < depth) {
          weight = 0.01;
        }
        count[id] += weight;
      }
    }  
    
    for (int i = 0; i < numAlleleTypes; i++) {
      alleleCounts[i] += count[i];
      totalCount += count[i];
    }
    
    alleleFreqs = new double[numAlleleTypes];
    covariance = new double[numAlleleTypes][numAlleleTypes];
    
    int referenceAlleleType = AlleleUtils.toAlleleType(reference);

    // Stored before computePosterior because the covariance step adds it to the reference
    // diagonal; the field default only holds until the first call.
    this.referencePrior = referencePrior;
    computePosterior(referenceAlleleType, pileupData);
  }
  
  private void computePosterior(int referenceAlleleType, Pileup pileupData) {
    double norm = 0.0;
    // Example with averageDepth 4, reference type 0 and counts {3,1,0,0}: the values become
    // {7,1,0,0}, norm 8, giving {0.875,0.125,0,0}. Without a reference each allele gains
    // averageDepth / numAlleleTypes instead.
    if (referenceAlleleType >= 0) {
      for (int i = 0; i < alleleFreqs.length; i++) {
        alleleFreqs[i] = alleleCounts[i];
        if (i == referenceAlleleType)
          alleleFreqs[i] += averageDepth;
        
        norm += alleleFreqs[i];
      }  
    } else {
      double freq = 1 / (double) alleleFreqs.length;
      for (int i = 0; i < alleleFreqs.length; i++) {
        alleleFreqs[i] = alleleCounts[i] + freq * averageDepth;
        norm += alleleFreqs[i];
      }
    }
    
    if (norm > 0) {
      for (int i = 0; i < alleleFreqs.length; i++) 
        alleleFreqs[i] /= norm;
    }
    
    
    // Set covariance matrix
    ArrayUtils.clear(covariance);
    
    // Every cell starts at 1e-6. Each allele's entries in the reference row and column, and its
    // own diagonal, are then set by index: 0.001 for index 4, 0.0005 above 4, and 0.01 plus a
    // depth-dependent buffer below 4. A reference index below 4 keeps 0.01 and gains
    // referencePrior on its diagonal.
    if (referenceAlleleType >= 0) {
      for (int i = 0; i < alleleFreqs.length; i++) {
        for (int j = 0; j < alleleFreqs.length; j++) 
          covariance[i][j] = 0.000001;
      }
      
      for (int i = 0; i < alleleFreqs.length; i++) {
        int j = referenceAlleleType;
        
        if (i == 4) {
          covariance[i][j] = 0.001;
          covariance[j][i] = 0.001;
          covariance[i][i] = 0.001;
        } else if (i > 4) {
          covariance[i][j] = 0.0005;
          covariance[j][i] = 0.0005;
          covariance[i][i] = 0.0005;
        } else {
          covariance[i][j] = 0.01;
          covariance[j][i] = 0.01;
          covariance[i][i] = 0.01;
          
          
          // The buffer shrinks exponentially once averageDepth exceeds 5: a depth of 5 or less
          // gives 0.12, and depth 7 gives 0.12 / e^2, about 0.016.
          double buffer = 0.12 / Math.exp(averageDepth > 5 ? averageDepth - 5.0 : 0.0);
          
          // A non-reference allele gets no buffer when its score is below 0.005 or its allele
          // fraction is 0.2 or less.
          if (i != j && (pileupData.getAlleleScore(i) < 0.005 || pileupData.getAlleleFraction(i) <= 0.2)) {
            buffer = 0.0;
          }
          
          if (i == j) {   
            covariance[j][j] += referencePrior;
          } else {
            covariance[i][j] += buffer;
            covariance[j][i] += buffer;
            covariance[i][i] += buffer;
          }          
        }
      }
    } else {
      // With no reference type the covariance is the outer product of the posterior frequencies.
      for (int i = 0; i < alleleFreqs.length; i++) {
        for (int j = 0; j < alleleFreqs.length; j++) 
          covariance[i][j] += alleleFreqs[i] * alleleFreqs[j];
      }
    }    
    
    // Scales the whole matrix so its entries sum to 1; an all-zero matrix is left unscaled.
    norm = 0;
    for (int i = 0; i < alleleFreqs.length; i++) {
      for (int j = 0; j < alleleFreqs.length; j++)
        norm += covariance[i][j];
    }
    
    if (norm > 0) {
      for (int i = 0; i < alleleFreqs.length; i++) {
        for (int j = 0; j < alleleFreqs.length; j++)
          covariance[i][j] /= norm;
      }
    }
    
  }
  
  public double[][] getCovariance() {
    return covariance;
  }
  
  private double[] alleleFreqs;
  private double[] alleleCounts;
  private double[][] covariance;
  private double referencePrior = 1.35;
  private int averageDepth;
  private int totalCount;
}
