package org.quasaro;

public class ArrayUtils {

	public static void clear(double[] values) {
		for (int i = 0; i < values.length; i++)
			values[i] = 0.0;
	}

	public static void clear(double[][] values) {
		for (double[] row : values)
			clear(row);
	}

	//  scale values to sum 1
	public static void normalize(double[] values) {
		normalizeFirst(values, values.length);
	}

	//  scale the first n values to sum 1
	public static void normalizeFirst(double[] values, int n) {
		double sum = 0.0;
		for (int i = 0; i < n; i++)
			sum += values[i];
		for (int i = 0; i < n; i++)
			values[i] /= sum;
	}

	//  the first n values are logs: replace them with linear values that sum to 1
	public static void normalizeLogValues(double[] values, int n) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++)
			max = Math.max(max, values[i]);
		for (int i = 0; i < n; i++)
			values[i] = Math.exp(values[i] - max);
		normalizeFirst(values, n);
	}

	//  log matrix to linear values, the largest being 1
	public static void rescaleLogMatrix(double[][] matrix, int rows, int cols) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				max = Math.max(max, matrix[i][j]);
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				matrix[i][j] = Math.exp(matrix[i][j] - max);
	}

	//  log matrix to linear values that sum to 1
	public static void normalizeLogMatrix(double[][] matrix, int rows, int cols) {
		rescaleLogMatrix(matrix, rows, cols);
		double sum = 0.0;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				sum += matrix[i][j];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				matrix[i][j] /= sum;
	}

	public static void printArray(double[] values) {
		StringBuilder line = new StringBuilder();
		for (double value : values)
			line.append(value).append('\t');
		System.err.println(line.toString().trim());
	}

	public static void printMatrix(double[][] matrix) {
		for (double[] row : matrix)
			printArray(row);
	}
}
