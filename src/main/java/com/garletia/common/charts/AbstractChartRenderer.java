/*
 * Base class for chart renderers that turn single-valued request parameters into encoded image
 * bytes through the abstract render method. The constructor fills three TickUnits sets
 * (percentage, bytes, milliseconds), each paired with its label format, for subclasses to use on
 * their axes. getDataset picks the data source per request: the aggregate service when an
 * "aggregate" parameter is present, otherwise the plain statistics service. Both services arrive
 * through setters and must be set before getDataset is called.
 */
package com.garletia.common.charts;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.charts.format.ByteFormat;
import com.garletia.common.charts.format.PercentageFormat;
import com.garletia.common.charts.format.TimeFormat;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.mule.galaxy.NotFoundException;

public abstract class AbstractChartRenderer {

    protected final NumberFormat percentageFormat = new PercentageFormat();
    protected final TickUnits percentageUnits = new TickUnits();
    
    protected final NumberFormat byteFormat = new ByteFormat();
    protected final TickUnits byteUnits = new TickUnits();
    /**
     * Bounds the byte tick loop: log2(64e9) is about 35.9, which rounds to 36, so i runs 1..35 and
     * adds the 35 units 1, 2, 4 ... 2^34 (about 17.2e9) bytes.
     */
    protected static final double MAX_BYTE_SIZE = 64e9d;  // 64 gigabytes
    
    protected final NumberFormat timeFormat = new TimeFormat();
    protected final TickUnits timeUnits = new TickUnits();
    /**
     * Bounds the seconds loop: toSeconds(30000) is 30, giving units of 1000 to 30000 ms in 1000 ms
     * steps.
     */
    protected static final long MAX_TIME_MILLIS = 30000; // 30 seconds
    
    private StatisticsService statisticsService;
    
    private AggregateStatisticsService aggregateStatisticsService;
    
    public AbstractChartRenderer() {
        // Percentage ticks are fixed at quarter steps, so an axis using them is labelled only at
        // 25, 50, 75 or 100 units.
        percentageUnits.add(new NumberTickUnit(25,percentageFormat));
        percentageUnits.add(new NumberTickUnit(50,percentageFormat));
        percentageUnits.add(new NumberTickUnit(75,percentageFormat));
        percentageUnits.add(new NumberTickUnit(100,percentageFormat));

        long bytes = 1; // bytes
        // powers of two up to about MAX_BYTE_SIZE
        for(int i=1;i<Math.round(Math.log(MAX_BYTE_SIZE) / Math.log(2)) ;i++) {
            byteUnits.add(new NumberTickUnit(bytes,byteFormat));
            // bytes is a long, so doubling up to 2^34 cannot overflow.
            bytes = 2*bytes;
        }
        
        // time millis from 1 to 9000
        for (int i = 1; i < 10; i++) {
            // Each pass adds one unit per decade, e.g. i = 3 adds 3, 30, 300 and 3000 ms, for 36
            // units over the nine passes.
            timeUnits.add(new NumberTickUnit(i, timeFormat));
            timeUnits.add(new NumberTickUnit(i * 10, timeFormat));
            timeUnits.add(new NumberTickUnit(i * 100, timeFormat));
            timeUnits.add(new NumberTickUnit(i * 1000, timeFormat));            
        }
        
        // seconds to 30 sec
        for (int i = 1; i <= TimeUnit.MILLISECONDS.toSeconds(MAX_TIME_MILLIS); i++) {
            timeUnits.add(new NumberTickUnit(TimeUnit.SECONDS.toMillis(i), timeFormat));
        }        
    }
    
    protected DefaultTableXYDataset getDataset(String provider, Map<String, String> params) {
        // Only the key's presence is tested, so "aggregate=" with an empty value still takes this
        // branch and passes "" as the chart id.
        if (params.containsKey("aggregate")) {
            try {
                return aggregateStatisticsService.getDataset(params.get("aggregate"), provider, params);
            } catch (NotFoundException e) {
                // The checked lookup failure is rethrown unchecked because this method declares no
                // exceptions.
                throw new RuntimeException(e);
            }
        } else {
            return statisticsService.getDataset(provider, params);
        }
    }
    
    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    public void setStatisticsService(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }
    
    /**
     * Receives the map produced by sanitizeHttpRequestMap; the controller writes the returned
     * bytes as a PNG response.
     */
    public abstract byte[] render(Map<String,String> params) throws IOException;

    public void setAggregateStatisticsService(AggregateStatisticsService aggregateStatisticsService) {
        this.aggregateStatisticsService = aggregateStatisticsService;
    }
    
    /**
     * Returns the first value for each parameter in the provided map.
     */
    public Map<String,String> sanitizeHttpRequestMap(Map<String, String[]> requestMap) {
        Map<String,String> params = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : requestMap.entrySet()) {
            String[] value = entry.getValue();
            // A parameter with no values maps to "", and any values after the first are dropped.
            params.put(entry.getKey(),value.length==0?"":value[0]);
        }
        return params;
    }
    
    /**
     * Converts string to int, for the string represented in hexadecimal.
     */
    protected static int toIntHex(String num,int defaultValue) {
        try {
            // The leading "#" is optional, so "#ff0000" and "ff0000" both parse to 16711680.
            if (num != null && num.startsWith("#")) {
                num = num.substring(1);
            }
            // Both null and text that is not hex or does not fit in an int, such as "ffffffff",
            // make parseInt throw NumberFormatException, and the method then returns defaultValue.
            return Integer.parseInt(num,16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
