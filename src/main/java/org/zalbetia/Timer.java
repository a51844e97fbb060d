/*
 * Accumulates elapsed milliseconds passed in by callers and the peak used heap seen at each
 * recordMemoryUsage call, then prints both in seconds and gigabytes.
 */
package org.zalbetia;

import java.io.PrintStream;

public class Timer {
	private long elapsedMillis;
	private long[] laps = new long[3];
	private long peakMemory;
	
	public Timer() {
		this.reset();
	}

	public void reset() {
		this.elapsedMillis = 0;
		this.peakMemory = 0;
		for (int i = 0; i < laps.length; i++)
			laps[i] = 0;
	}

	public void printReport(PrintStream printStream) {
        printStream.println("Elapsed time: " + String.format("%.2f", this.elapsedMillis * 0.001) + " [s], memory usage: " + 
        		String.format("%.2f", this.peakMemory / (1024.0 * 1024.0 * 1024.0)) + " [GB]");
	}
	
	// keep the peak of the used heap memory
	public void recordMemoryUsage() {
		// Used heap is the allocated heap minus its free part.
		long currentMemoryUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		if (this.peakMemory < currentMemoryUsage)
			this.peakMemory = currentMemoryUsage;
	}
	
	public void addElapsed(long elapsedTime) {
		this.elapsedMillis += elapsedTime;
	}
	
	public long[] getLaps() {
		return this.laps;
	}
}
