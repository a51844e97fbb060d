/*
 * Splits reads into connected blocks, where two reads join when they share a pileup or are mates.
 * assignBlocks builds a per-read adjacency list from the pileups. labelComponents then runs an
 * iterative depth-first search and writes a block number, counting from 1, for each read.
 */
package org.renvelin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.calnoria.Pileup;
import org.calnoria.ShortRead;

public class ReadBlockFinder {
  public ReadBlockFinder() {
    
  }
  
  public int[] assignBlocks(List<Pileup> pileupDataList, ShortRead[] shortReads) {    
    int numReads = shortReads.length;
    
    int[] blockIDs = new int[numReads];
    
    @SuppressWarnings("unchecked")
    List<Integer>[] readGraph = new List[numReads];
    
    for (int i = 0; i < numReads; i++) {
      blockIDs[i] = 0;      
      readGraph[i] = new ArrayList<Integer>();
    }

    for (Pileup pileupData : pileupDataList) {     
      int depth = pileupData.getReadCount();
      
      for (int slot = 0; slot < depth; slot++) {        
        int i = pileupData.getShortReadID(slot);
        
        for (int other = 0; other < depth; other++) {            
          int j = pileupData.getShortReadID(other);
          
          // An ID is appended only when it exceeds the list's last entry, so each list stays
          // strictly ascending without duplicates. An ID at or below the tail is not added, and
          // the read's own ID can appear in its list.
          int k = readGraph[i].size() == 0 ? -1 : readGraph[i].get(readGraph[i].size() - 1);
          
          if (k < j) {
            readGraph[i].add(j);
          }
        }                
      }      
    }
    
    int[] matePairIDs = new int[numReads];
    
    for (int i = 0; i < numReads; i++) {
      matePairIDs[i] = shortReads[i].getPairedEndReadID();      
    }
    
    labelComponents(readGraph, matePairIDs, blockIDs);
    
    return blockIDs;
  }

  /**
   * Nonzero entries of blockIDs count as already labelled, and a mate ID of -1 means no mate.
   * Example: reads 0 and 1 overlap, read 2 is the mate of 1 and read 3 stands alone, giving
   * {1,1,1,2}.
   */
  public void labelComponents(List<Integer>[] readGraph, int matePairIDs[], int[] blockIDs) {
    int[] nodeStack = new int [blockIDs.length];
    @SuppressWarnings("unchecked")
    Iterator<Integer>[] edgeStack = new Iterator[blockIDs.length];
    boolean[] mateStack = new boolean [blockIDs.length];
    
    int componentID = 1;
    for (int i = 0; i < blockIDs.length; i++) {
      if (blockIDs[i] == 0) {
        int stackPointer = 0;
        
        nodeStack[stackPointer] = i;
        edgeStack[stackPointer] = readGraph[i].iterator();
        mateStack[stackPointer] = false;
        
        blockIDs[i] = componentID; 
           
        while (stackPointer >= 0) {
          int node = nodeStack[stackPointer];          

          // When a frame runs out of edges, an unlabelled mate replaces that frame rather than
          // being pushed, and the flag stops the mate's own mate from being followed back. The
          // stack grows only when a node is newly labelled, so it never exceeds the read count.
          if (!edgeStack[stackPointer].hasNext()) {
            if (mateStack[stackPointer]) {
              stackPointer--;
              continue;
            }

            int nextNode = matePairIDs[node];
            
            if (nextNode == -1) {
              stackPointer--;
              continue;
            }
            
            if (blockIDs[nextNode] == 0) {
              blockIDs[nextNode] = componentID;
              nodeStack[stackPointer] = nextNode;
              edgeStack[stackPointer] = readGraph[nextNode].iterator();
              mateStack[stackPointer] = true;              
            } else
              stackPointer--;                        
            
          } else {
            int nextNode = edgeStack[stackPointer].next();
            
            if (blockIDs[nextNode] == 0) {
              blockIDs[nextNode] = componentID;
              stackPointer++;
              nodeStack[stackPointer] = nextNode;
              edgeStack[stackPointer] = readGraph[nextNode].iterator();
              mateStack[stackPointer] = false;
            }
          }
        }
        
        componentID++;
      }
    }
  }
  
}
