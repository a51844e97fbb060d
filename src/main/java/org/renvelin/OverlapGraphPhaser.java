/*
 * Fits one parameter per short read in the window [begin, end), each starting at 0.5, by solving
 * the reads one at a time. The constructor builds an overlap graph between reads and weights each
 * edge by summing 1/depth over shared positions. It then computes each read's residual: half its
 * length minus the weighted parameters of its neighbours. optimize solves each read together with
 * its mate through one scalar equation and pushes the change into the neighbours' residuals.
 * setParameter and accumulate let a caller adjust values and terms between sweeps.
 */
package org.renvelin;

import java.util.ArrayList;
import java.util.List;
import org.calnoria.Pileup;
import org.calnoria.ShortRead;

public class OverlapGraphPhaser extends ReadStateTracker {
  public OverlapGraphPhaser(int begin, int end, Pileup[] pileupDataSet, ShortRead[] shortReads, int averageDepth) {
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

  /**
   * Adds the change in the caller's values: index 1 goes to sumsA and index 0 to sumsB.
   */
  @Override
  public void accumulate(double[] currentValues, double[] previousValues, int trackerID) {
    sumsA[trackerID] += currentValues[1] - previousValues[1];
    sumsB[trackerID] += currentValues[0] - previousValues[0];
  }

  @Override
  public double getParameter(int trackerID) {
    return parameters[trackerID];
  }
  
  /**
   * Links each read to lower-indexed reads listed in the pileup at its clamped start position,
   * adding an entry on both sides. The scan stops at the first ID not below i, so it reaches every
   * earlier read only when slots are ordered by ascending read ID.
   */
  private void buildOverlapGraph(int begin, Pileup[] pileupData, ShortRead[] reads) {
    int numReads = reads.length;
    
    @SuppressWarnings("unchecked")
    List<int[]>[] readOverlappingGraph = new List[numReads];
         
    for (int i = 0; i < numReads; i++)
      readOverlappingGraph[i] = new ArrayList<int[]>();
    
    for (int i = 0; i < numReads; i++) {      
      // A read starting before begin uses the first pileup; a start at or beyond the last pileup
      // adds no edges from this read.
      int pileupIndex = reads[i].getAlignmentStart() >= begin ? reads[i].getAlignmentStart() - begin : 0;
      
      if (pileupIndex < pileupData.length) {
        Pileup pileup = pileupData[pileupIndex];
        
        for (int slot = 0; slot < pileup.getReadCount(); slot++) {
          int id = pileup.getShortReadID(slot);
          
          if (id >= i)
            break;
          
          // The newer read's entry stores the older read's ID and the index its reverse entry is
          // about to take in the older read's list.
          int[] tuple = new int[2];
          tuple[0] = id;
          tuple[1] = readOverlappingGraph[id].size();
          readOverlappingGraph[i].add(tuple);
          
          // The older read's entry stores the newer read's ID and the pileup slot where the older
          // read was found.
          tuple = new int[2];
          tuple[0] = i;
          tuple[1] = slot;
          readOverlappingGraph[id].add(tuple);          
        }
      }
    }
    
    overlapGraph = readOverlappingGraph;
  }
  
  private void initReads(int begin, int end, Pileup[] pileupData, ShortRead[] reads) {
    buildOverlapGraph(begin, pileupData, reads);
    
    int length = end - begin;
    
    // Ranges are offsets into pileupData clamped to [0, end - begin], so a read hanging over
    // either edge counts only its inside part.
    readRanges = new int[reads.length][2];
    
    int numReads =  reads.length;       
    parameters = new double[numReads];
    matePairIDs = new int[numReads];
   
    for (int i = 0; i < numReads; i++) {
      readRanges[i][0] = reads[i].getAlignmentStart() - begin;
      readRanges[i][1] = reads[i].getEnd() - begin;      
      matePairIDs[i] = reads[i].getPairedEndReadID();
      
      if (readRanges[i][0] < 0)
        readRanges[i][0] = 0;
      
      if (readRanges[i][1] > length)
        readRanges[i][1] = length;
      
      parameters[i] = 0.5;
    }
    
    
    // init weights in the graph...
    overlapWeights = new double[numReads][];
    
    for (int i = 0; i < numReads; i++) {
      int size = overlapGraph[i].size();
      overlapWeights[i] = new double[size];
      
      for (int j = 0; j < size; j++)
        overlapWeights[i][j] = 0;
    }
    
    // pointer maps a neighbour ID to its index in read i's list and is refilled for each read
    // before use.
    int[] pointer = new int[numReads];
    
    for (int i = 0; i < numReads; i++) {
      int readStart = readRanges[i][0];
      int readEnd = readRanges[i][1];
      
      int j = 0;
      for (int[] tuple : overlapGraph[i]) {
        pointer[tuple[0]] = j++;
      }
      
      // Each shared position adds 1/depth to the edge weight, so two reads sharing 3 positions of
      // depth 2 get weight 1.5.
      for (int position = readStart; position < readEnd; position++) {
        Pileup pileup = pileupData[position];
        
        double inverseDepth = 1.0 / pileup.getReadCount();
        
        for (int slot = 0; slot < pileup.getReadCount(); slot++) {
          int k = pileup.getShortReadID(slot);
          
          if (k != i) {
            overlapWeights[i][pointer[k]] += inverseDepth;
          }
        }        
      }      
    }
    
    sumsA = new double[numReads];
    sumsB = new double[numReads];
    sumsC = new double[numReads];
    residuals = new double[numReads];
    
    for (int i = 0; i < numReads; i++) {
      computeResiduals(i, pileupData);
    }
  }
  
  /**
   * sumsA and sumsB start at zero and change only through accumulate, and sumsC is the sum of
   * 1/depth over the read. The residual is half the read length minus each neighbour's weight
   * times that neighbour's parameter. With all parameters at 0.5, a 10-base read with one
   * neighbour of weight 1.5 has residual 5 - 0.75 = 4.25.
   */
  private void computeResiduals(int readID, Pileup[] pileupData) {
    int readStart = readRanges[readID][0];
    int readEnd = readRanges[readID][1];
    
    int readLength = readEnd - readStart;
    
    double A = 0;
    double B = 0;      
    double C = 0;
    
    for (int position = readStart; position < readEnd; position++) {
      double inverseDepth = 1.0 / pileupData[position].getReadCount();      
      C += inverseDepth;
    }
    
    sumsA[readID] = A;
    sumsB[readID] = B;
    sumsC[readID] = C;   
    
    double D = 0.5 * readLength;
    
    int j = 0;
    for (int[] tuple : overlapGraph[readID]) {
      D -= overlapWeights[readID][j++] * parameters[tuple[0]];
    }
    
    residuals[readID] = D;    
  }
  
  /**
   * Scratch buffer for the A, B, C and D coefficients, cleared and reused by every optimize step.
   */
  private double[] derivatives = new double[4];
  private double[] sumsA;
  private double[] sumsB;
  private double[] sumsC;  
  private double[] residuals;
  
  private List<int[]>[] overlapGraph; // pairs of readID and buffer index
  private double[][] overlapWeights;

  /**
   * Each sweep clears the applied flags, so a read whose mate was already solved in this sweep is
   * skipped.
   */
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
                    
          // The read's and mate's contributions are summed into one equation A/p - B/(1 - p) - C p
          // + D = 0. If neither has positive length, the pair is left unchanged.
          boolean flagI = addReadTerms(derivatives, haplotypeSelectionParameter, i);
          boolean flagJ = addReadTerms(derivatives, haplotypeSelectionParameter, j);
          
          if (flagI || flagJ) {
            double A = derivatives[0];
            double B = derivatives[1];
            double C = derivatives[2];
            double D = derivatives[3];
                    
            
            // With A, B and C non-negative the gradient falls as p rises. A non-positive value
            // near 0 pins p at 1e-20, and a non-negative value at 1 pins it at 1. Otherwise 20
            // bisection steps narrow the root to an interval of about 1e-6.
            double pointA = 1.0e-20;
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
                     
            // Neighbour residuals are shifted before parameters[i] is overwritten, since its old
            // value is read here. It also serves as the mate's old value, because mates are always
            // written together in this class.
            if (flagI)
              updateNeighbors(i, parameters[i], haplotypeSelectionParameter);
                
            if (flagJ)
              updateNeighbors(j, parameters[i], haplotypeSelectionParameter);
            
            
            parameters[i] = haplotypeSelectionParameter;
            applied[i] = true;
            
            if (j >= 0) {                      
              parameters[j] = haplotypeSelectionParameter;
              applied[j] = true;
            }            
          }                        
        }
      }
    }
  }

  /**
   * Writes the new value to the read and its mate, as optimize does. Every neighbour's residual
   * moves by its edge weight times the change, measured from the read's old value for both reads.
   */
  @Override
  public void setParameter(int trackerID, double value) {
    double haplotypeSelectionParameterHat = parameters[trackerID];
    parameters[trackerID] = value;
   
    for (int[] tuple : overlapGraph[trackerID]) {
      int j = tuple[0];
      int k = tuple[1];
      
      residuals[j] -= overlapWeights[j][k] * (value - haplotypeSelectionParameterHat);
    }
  
    int j = matePairIDs[trackerID];
    if (j >= 0) {
      parameters[j] = value;
      
      for (int[] tuple : overlapGraph[j]) {
        int k = tuple[0];
        int l = tuple[1];
        
        residuals[k] -= overlapWeights[k][l] * (value - haplotypeSelectionParameterHat);
      }
    }
  }
  
  /**
   * tuple[1] indexes into neighbour j's own weight list, not into this read's list.
   */
  private void updateNeighbors(int index, double hatValue, double value) {
    for (int[] tuple : overlapGraph[index]) {
      int j = tuple[0];
      int k = tuple[1];
      
      residuals[j] -= overlapWeights[j][k] * (value - hatValue);
    }
  }
  
  
  /**
   * Returns false, adding nothing, for a missing mate (negative index) or a read clipped to zero
   * length. C and D are scaled by 4 times a factor that falls with averageDepth: 0.1 up to 5, 0.01
   * up to 12, 0.001 up to 32 and 0.0001 beyond. At depth 20, for example, C gains 0.004 times
   * sumsC.
   */
  private boolean addReadTerms(double[] abcd, double haplotypeSelectionParameter, int index) {
    if (index < 0)
      return false;
    
    int readStart = readRanges[index][0];
    int readEnd = readRanges[index][1];
    
    int readLength = readEnd - readStart;
        
    if (readLength <= 0)
      return false;
   
    // now must be a accumulated sum
    abcd[0] += sumsA[index];
    abcd[1] += sumsB[index];
    
    double inverseReadLength = 0.01;
 
    if (averageDepth <= 5)
      inverseReadLength *= 10;
    else if (averageDepth <= 12)
      inverseReadLength *= 1;
    else if (averageDepth <= 32)
      inverseReadLength *= 0.1;
    else 
      inverseReadLength *= 0.01;
    
    abcd[2] += 4 * inverseReadLength * sumsC[index];
    abcd[3] += 4 * inverseReadLength * residuals[index];     
          
    return true;
  }

  private int averageDepth;
  private int readCount;
  
  private int[] matePairIDs; 
    
  
  private int[][] readRanges;
  private double[] parameters;
  
  private boolean[] applied;
}
