/*
 * Stand-in for the chart library's point styles (AChartEngine is not served).
 */
package l1;

public enum e_2 { POINT, CIRCLE }
