package com.garletia.common.charts;

import com.garletia.common.remoting.RemoteContext;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.mule.galaxy.ee.common.dto.ChartDefinition;

/**
 * Draws one statistic as a line chart with JFreeChart and encodes it as PNG. The parameters:
 * "statistic" names it, "server" the server it is read from, or "aggregate" the group chart whose
 * servers are summed; "unit" (a ChartDefinition.Unit) picks the axis format; "width", "height"
 * (pixels, 400 by 200 by default), "title" and "color" (hex, e.g. "#3366cc") are optional.
 */
public class ChartRendererImpl extends AbstractChartRenderer {

    public byte[] render(Map<String, String> params) throws IOException {
        RemoteContext.setServerId(params.get("server"));
        JFreeChart chart = ChartFactory.createXYLineChart(params.get("title"), null, null,
            getDataset(params.get("statistic"), params), PlotOrientation.VERTICAL, false, false, false);
        XYPlot plot = chart.getXYPlot();
        plot.getDomainAxis().setTickLabelsVisible(false);
        plot.getRenderer().setSeriesPaint(0, new Color(toIntHex(params.get("color"), 0x3366cc)));

        NumberAxis axis = (NumberAxis) plot.getRangeAxis();
        String unit = params.get("unit");
        if (ChartDefinition.Unit.BYTES.name().equals(unit)) {
            axis.setStandardTickUnits(byteUnits);
        } else if (ChartDefinition.Unit.PERCENTAGE.name().equals(unit)) {
            axis.setStandardTickUnits(percentageUnits);
            axis.setRange(0, 100);
        } else if (ChartDefinition.Unit.TIME.name().equals(unit)) {
            axis.setStandardTickUnits(timeUnits);
        }

        return ChartUtilities.encodeAsPNG(chart.createBufferedImage(
            toInt(params.get("width"), 400), toInt(params.get("height"), 200)));
    }

    private static int toInt(String num, int defaultValue) {
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
