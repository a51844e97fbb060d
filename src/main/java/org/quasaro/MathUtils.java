package org.quasaro;

public class MathUtils {

	//  log(n choose k)
	public static double logChoose(int n, int k) {
		double logValue = 0.0;
		// Sums log((n - i) / (i + 1)) for i below k, so k = 0 gives 0. For n = 4, k = 2 it is
		// log(4/1) + log(3/2) = log 6.
		for (int i = 0; i < k; i++)
			logValue += Math.log(n - i) - Math.log(i + 1);
		return logValue;
	}

	//  log(x + y) = log(x) + log( 1 + exp(log(y) − log(x)) )
	public static double logSumExp(double value1, double value2) {
		// Zero probabilities are passed through, because exp(-inf - -inf) would be NaN.
		if (value1 == Double.NEGATIVE_INFINITY)
			return value2;
		else if (value2 == Double.NEGATIVE_INFINITY)
			return value1;
		else if (value1 > value2)
			return Math.log( 1 + Math.exp(value2 - value1) ) + value1;
		else
			return Math.log( 1 + Math.exp(value1 - value2) ) + value2;	
	}
	
	//  get log cumulative binomial
	public static double logCumulativeBinomial(int n, int k, double p) {
		// The sum starts from the k = 0 term, so the loop adds terms 1..k.
		double logValue = MathUtils.logBinomialPmf(n, 0, p);
		for (int k1 = 1; k1 <= k; k1++)
			logValue = MathUtils.logSumExp(logValue, MathUtils.logBinomialPmf(n, k1, p));
		return logValue;
	}

	//  log of the binomial probability P(X = k)
	public static double logBinomialPmf(int n, int k, double p) {
		double logValue = MathUtils.logChoose(n, k);
		logValue += k * Math.log(p);
		logValue += (n - k) * Math.log(1.0 - p);
		return logValue;
	}
	
	//  sorts values in place and returns the 1-based original positions of the sorted values
	//  (mirrored, if isAscendingOrder is false)
	public static int[] argsort(int[] values, boolean isAscendingOrder) {
		int length = values.length;
		int[] index = new int[length];
		for (int i = 0; i < length; i++)
			index[i] = i + 1;
		
		// An empty array gives right = -1, which returns at once.
		MathUtils.quickSortPaired(values, index, 0, length - 1);
		
		if (isAscendingOrder == false) {
			// Mirrors positions, not order: with length 4, position 1 becomes 4 and 4 becomes 1.
			for (int i = 0; i < length; i++)
				index[i] = length - index[i] + 1;
			return index;
		} else {
			return index;
		}
	}
	
	//  quicksort of values, applying the same swaps to index
	public static void quickSortPaired(int[] values, int[] index, int left, int right) {
		int p, l, r, tmp;
		if (left > right)
			return;
		
		// Scans stop at the pivot value, so l and r stay in range. Equal values may change places,
		// so the order of ties in index is not kept.
		p = values[(left + right) / 2];
		l = left; r = right;
		while (l <= r) {
			while (values[l] < p)
				l++;
			while (values[r] > p)
				r--;

			if (l <= r) {
				tmp = values[l]; values[l] = values[r]; values[r] = tmp;
				tmp = index[l]; index[l] = index[r]; index[r] = tmp;

				l++; r--;
			}
		}

		MathUtils.quickSortPaired(values, index, left, r);
		MathUtils.quickSortPaired(values, index, l, right);
	}
}
