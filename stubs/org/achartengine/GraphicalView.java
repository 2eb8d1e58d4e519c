/*
 * Stand-in for the chart library's chart view (AChartEngine is not served): draws each series as
 * a simple polyline in its colour inside the renderer's axis ranges; no legend, labels, zoom or
 * pan.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import chartmodel.ChartSeries;
import chartmodel.SeriesDataset;
import chartrenderer.ChartRenderer;

public class GraphicalView extends View {
    private final SeriesDataset dataset;
    private final ChartRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, SeriesDataset dataset, ChartRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        setMinimumHeight(200);
    }

    public SeriesDataset getDataset() { return dataset; }
    public ChartRenderer getRenderer() { return renderer; }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        int[] margins = renderer.getMargins();
        float left = margins[1], top = margins[0];
        float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
        if (width <= 0 || height <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            ChartSeries series = dataset.getSeriesAt(s);
            int count = series.getItemCount();
            if (count == 0) continue;
            double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
            // Unset x bounds fall back to the first and last points' x, while AChartEngine uses
            // the series' minimum and maximum.
            if (Double.isNaN(xMin) || Double.isNaN(xMax)) {
                xMin = series.getX(0);
                xMax = series.getX(count - 1);
            }
            double yMin = renderer.getYAxisMin(series.getScaleNumber()), yMax = renderer.getYAxisMax(series.getScaleNumber());
            double xSpan = xMax > xMin ? xMax - xMin : 1, ySpan = yMax > yMin ? yMax - yMin : 1;
            paint.setColor(s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s).getColor() : 0xFF000000);
            paint.setStrokeWidth(s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s).getLineWidth() : 1);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < count; i++) {
                float x = left + (float) ((series.getX(i) - xMin) / xSpan * width);
                double clipped = Math.max(yMin, Math.min(yMax, series.getY(i)));
                float y = top + height - (float) ((clipped - yMin) / ySpan * height);
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
                else canvas.drawPoint(x, y, paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
