package com.garletia.common.agent.stats;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * The statistics the agent samples on the server chosen by RemoteContext.
 */
public interface StatisticsService {

    /**
     * Returns the names of the statistics on offer.
     */
    Set<String> list();

    /**
     * Returns the samples of the statistic provider, shaped by the chart's request parameters.
     */
    DefaultTableXYDataset getDataset(String provider, Map<String, String> params);

    /**
     * Returns the latest value of each named statistic that has one.
     */
    Map<String, Long> getRecentValues(List<String> providers);
}
