/*
 * Base for per-read parameter fitters: it keeps a visited flag per read, with markRead flagging
 * the read's mate as well. It also declares the hooks for getting, setting, accumulating and
 * optimising each read's parameter.
 */
package org.renvelin;

public abstract class ReadStateTracker {

  private double stepSize = 0.001;
  private double threshold = 0.001;
  
  public ReadStateTracker(int numReads) {
    visited = new boolean [numReads];
    reset();
  }
  
  public void reset() {
    for (int i = 0; i < visited.length; i++) {
      visited[i] = false;
    }    
  }
  
  /**
   * A negative mate ID means the read has no mate.
   */
  public void markRead(int id) {
    visited[id] = true;
    
    int matePairID = getMatePair(id);
    if (matePairID >= 0) 
      visited[matePairID] = true;      
    
  }
  
  public boolean isMarked(int id) {
    return visited[id];
  }
  
  public abstract void accumulate(double[] currentValues, double[] previousValues, int readID);
  public abstract double getParameter(int readID);
  public abstract void optimize(int numIter);
  public abstract void setParameter(int readID, double value);
  public abstract int getMatePair(int readID);
  
  private boolean[] visited;
}
