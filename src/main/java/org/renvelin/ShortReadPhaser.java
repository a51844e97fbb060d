/*
 * Fits one parameter per short read in [begin, end), starting from 0.5, with the same per-pair
 * bisection as the graph-based phaser. It tracks overlap through a per-position sum of the
 * parameters of all reads covering that position. initReads clamps read ranges, caches pileup
 * depths, and fills those sums and the fixed C terms. optimize then solves each read with its mate
 * and writes the result into both the parameters and the position sums.
 */
package org.renvelin;

import org.quasaro.ArrayUtils;
import org.calnoria.Pileup;
import org.calnoria.ShortRead;

public class ShortReadPhaser extends ReadStateTracker {
  public ShortReadPhaser(int begin, int end, Pileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {
    super(shortReads.length);
    
    this.averageDepth = averageDepth;
    this.readCount = shortReads.length;
    
    initReads(begin, end, pileupDataSet, shortReads);
    applied = new boolean[readCount];
  }
  
  @Override
  public int getMatePair(int trackerID) {
    return matePairIDs[trackerID];
  }

  @Override
  public void accumulate(double[] currentValues, double[] previousValues, int trackerID) {
    termA[trackerID] += currentValues[1] - previousValues[1];
    termB[trackerID] += currentValues[0] - previousValues[0];
  }

  @Override
  public double getParameter(int trackerID) {
    return parameters[trackerID];
  }
  
  /**
   * pileupData must hold at least end - begin entries, one per offset in the window.
   */
  private void initReads(int begin, int end, Pileup[] pileupData, ShortRead[] readData) {
    int length = end - begin;
    
    readStarts = new int[readData.length];
    readEnds = new int[readData.length];
    
    int numReads =  readData.length;       
    parameters = new double[numReads];
    matePairIDs = new int[numReads];
   
    for (int i = 0; i < numReads; i++) {
      readStarts[i] = readData[i].getAlignmentStart() - begin;
      readEnds[i] = readData[i].getEnd() - begin;      
      matePairIDs[i] = readData[i].getPairedEndReadID();
      
      if (readStarts[i] < 0)
        readStarts[i] = 0;
      
      if (readEnds[i] > length)
        readEnds[i] = length;
      
      parameters[i] = 0.5;
    }
    
    sumsOfParameters = new double[length];
    pileupDepths = new int[length];
    
    for (int i = 0; i < length; i++) {
      pileupDepths[i] = pileupData[i].getReadCount();
    }    
    
    computeCoverage();
    initTerms(pileupData);
  }
  
  /**
   * Rebuilds the per-position sums from scratch; with every parameter at 0.5, a position covered
   * by 3 reads holds 1.5.
   */
  private void computeCoverage() {
    ArrayUtils.clear(sumsOfParameters);
    
    for (int i = 0; i < readCount; i++) {
      double haplotypeSelectionParameter = parameters[i];
      
      int readStart = readStarts[i];
      int readEnd = readEnds[i];
      
      for (int position = readStart; position < readEnd; position++)
        sumsOfParameters[position] += haplotypeSelectionParameter;
    }
  }
  
  private double[] derivatives = new double[4];
  private double[] termA;
  private double[] termB;
  private double[] termC;

  @Override
  public void optimize(int numIter) {
    for (int l = 0; l < numIter; l++) {   
      for (int i = 0; i < readCount; i++)
        applied[i] = false;
          
      for (int i = 0; i < readCount; i++) {
        if (!applied[i]) {
          int j = matePairIDs[i];
          
          derivatives[0] = 0;
          derivatives[1] = 0;
          derivatives[2] = 0;
          derivatives[3] = 0;
          
          double haplotypeSelectionParameter = parameters[i];              
                    
          // accumulateTerms removes each read's parameter from the position sums it covers, and
          // this method adds the new value back further down, so the two must stay paired. When
          // both calls return false, nothing was removed.
          boolean flagI = accumulateTerms(derivatives, haplotypeSelectionParameter, i);
          boolean flagJ = accumulateTerms(derivatives, haplotypeSelectionParameter, j);
          
          if (flagI || flagJ) {
            double A = derivatives[0];
            double B = derivatives[1];
            double C = derivatives[2];
            double D = derivatives[3];
                    
            
            // If the gradient at 1e-30 is non-positive, p is pinned at 1e-30, and if it is
            // non-negative at 1, p is pinned at 1. Otherwise 20 halvings of the interval locate
            // the root.
            double pointA = 1.0e-30;
            double pointB = 1.0;
            
            double gradA = A / pointA - B / (1.0 - pointA) - C * pointA + D;
            double gradB = A / pointB - B / (1.0 - pointB) - C * pointB + D;
                    
            if (gradA <= 0.0)
              haplotypeSelectionParameter = pointA;
            else if (gradB >= 0.0)
              haplotypeSelectionParameter = pointB;
            else {
              int repeat = 20;
              
              for (int k = 0; k < repeat; k++) {
                double pointC = 0.5 * (pointA + pointB);
              
                double gradC = A / pointC - B / (1.0 - pointC) - C * pointC + D;
              
                if (gradC > 0)               
                  pointA = pointC;
                else if (gradC < 0)
                  pointB = pointC;
                else
                  break;                
              } 
              
              haplotypeSelectionParameter = 0.5 * (pointA + pointB);
            }
                     
            parameters[i] = haplotypeSelectionParameter;
            applied[i] = true;
            
            if (j >= 0) {                      
              parameters[j] = haplotypeSelectionParameter;
              applied[j] = true;
            }
            
            // Adds the new value back on the positions that accumulateTerms cleared, first for the
            // read and then separately for its mate.
            if (flagI) {
              int readStart = readStarts[i];
              int readEnd = readEnds[i];
              
              for (int position = readStart; position < readEnd; position++)
                sumsOfParameters[position] += haplotypeSelectionParameter;
            }
            
            if (flagJ) {
              int readStart = readStarts[j];
              int readEnd = readEnds[j];
              
              for (int position = readStart; position < readEnd; position++)
                sumsOfParameters[position] += haplotypeSelectionParameter;
              
            }
            
          }                        
        }
      }
    }
  }

  /**
   * Sets the read and its mate to value and shifts every covered position sum by value minus the
   * read's old value. Positions covered by both reads shift twice.
   */
  @Override
  public void setParameter(int trackerID, double value) {
    double haplotypeSelectionParameterHat = parameters[trackerID];
    parameters[trackerID] = value;
   
    int readStart = readStarts[trackerID];
    int readEnd = readEnds[trackerID];
    
    for (int position = readStart; position < readEnd; position++) {
      sumsOfParameters[position] -= haplotypeSelectionParameterHat;
      sumsOfParameters[position] += value;      
    }
    
    int j = matePairIDs[trackerID];
    if (j >= 0) {
      parameters[j] = value;
      
      readStart = readStarts[j];
      readEnd = readEnds[j];
      
      for (int position = readStart; position < readEnd; position++) {
        sumsOfParameters[position] -= haplotypeSelectionParameterHat;
        sumsOfParameters[position] += value;            
      }
    }
  }
  
  /**
   * A and B start at zero and change only through accumulate, while C is the sum of 1/depth over
   * the read: 4 positions of depth 2 give 2.0.
   */
  private void initTerms(Pileup[] pileupDataSet) {
    termA = new double[readCount];
    termB = new double[readCount];
    termC = new double[readCount];
    
    for (int i = 0; i < readCount; i++) {
      double A = 0;
      double B = 0;      
      double C = 0;
      
      int readStart = readStarts[i];
      int readEnd = readEnds[i];
      
      for (int position = readStart; position < readEnd; position++)
        C += 1.0 / pileupDataSet[position].getReadCount();      
      
      termA[i] = A;
      termB[i] = B;
      termC[i] = C;      
    }
  }
  
  /**
   * For a read of positive length, removes its parameter from each covered position sum. It then
   * sets D to half the read length minus the 1/depth-weighted sum of what remains, the other
   * reads' parameters. The read is handled before its mate, so positions they share exclude both
   * when the mate's D is computed.
   */
  private boolean accumulateTerms(double[] abcd, double haplotypeSelectionParameter, int index) {
    if (index < 0)
      return false;
    
    // Find the haplotypeSelectionParameter summed over base start to end
    int readStart = readStarts[index];
    int readEnd = readEnds[index];
    
    int readLength = readEnd - readStart;
        
    if (readLength <= 0)
      return false;
    
    double A = termA[index];
    double B = termB[index];
    double C = termC[index];
    double D = 0.5 * readLength;
    
    for (int position = readStart; position < readEnd; position++) {
      double inverseDepth = 1.0 / pileupDepths[position];
      sumsOfParameters[position] -= haplotypeSelectionParameter;
      D -= inverseDepth * sumsOfParameters[position];
    }
    
    // now must be a accumulated sum
    abcd[0] += A;
    abcd[1] += B;
    
    double inverseReadLength = 0.01;
 
    // The scale is 0.01 times 10, 1, 0.1 or 0.01 for depths up to 5, up to 12, up to 32 and
    // beyond. At depth 8, C and D are therefore multiplied by 0.04.
    if (averageDepth <= 5)
      inverseReadLength *= 10;
    else if (averageDepth <= 12)
      inverseReadLength *= 1;
    else if (averageDepth <= 32)
      inverseReadLength *= 0.1;
    else 
      inverseReadLength *= 0.01;
    
    abcd[2] += 4 * inverseReadLength * C;
    abcd[3] += 4 * inverseReadLength * D;     
          
    return true;
  }

  
  private int averageDepth;
  private int readCount;
  
  private int[] matePairIDs; 
    
  private double[] sumsOfParameters;
  
  private int[] readStarts;
  private int[] readEnds;
  private int[] pileupDepths;
  private double[] parameters;
  
  private boolean[] applied;
}
