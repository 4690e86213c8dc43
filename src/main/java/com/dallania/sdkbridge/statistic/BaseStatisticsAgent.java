/*
 * Returns itself as the statistics agent and leaves all logging to subclasses.
 */
package com.dallania.sdkbridge.statistic;

public abstract class BaseStatisticsAgent implements IStatisticsAgent {

    @Override
    public IStatisticsAgent getStatisticsAgent() {
        return this;
    }
}
