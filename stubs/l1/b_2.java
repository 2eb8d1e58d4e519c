/*
 * Stand-in for the chart library's bar chart (AChartEngine is not served): only its type.
 */
package l1;

public class b_2 {
    public enum a_2 { DEFAULT, STACKED }
}
