/*
 * Stand-in for the chart library's series renderer (AChartEngine is not served): the colour and
 * line width drawing uses; the other settings only keep their value.
 */
package chartrenderer;

import java.text.NumberFormat;

public class SeriesRenderer {
    private int color = 0xFF0000FF;
    private float lineWidth = 1;
    private boolean fillPoints;
    private boolean displayValues;
    private NumberFormat valuesFormat;
    private float pointStrokeWidth;
    private Object pointStyle;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    public void setDisplayChartValues(boolean displayValues) { this.displayValues = displayValues; }
    public void setChartValuesFormat(NumberFormat format) { this.valuesFormat = format; }
    public void setPointStrokeWidth(float width) { this.pointStrokeWidth = width; }
    /**
     * Takes any object here, where the library takes its PointStyle enum.
     */
    public void setPointStyle(Object style) { this.pointStyle = style; }
}
