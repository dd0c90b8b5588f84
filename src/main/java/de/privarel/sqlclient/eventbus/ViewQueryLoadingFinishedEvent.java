package de.privarel.sqlclient.eventbus;

/**
 * Event which is send after the loading of query data has finished
 */
public class ViewQueryLoadingFinishedEvent {

    private int dbConfigurationPosition;
    private int queryConfigurationPosition;

    public ViewQueryLoadingFinishedEvent(int dbConfigurationPosition, int queryConfigurationPosition) {
        this.dbConfigurationPosition = dbConfigurationPosition;
        this.queryConfigurationPosition = queryConfigurationPosition;
    }

    public int getDbConfigurationPosition() {
        return dbConfigurationPosition;
    }

    public void setDbConfigurationPosition(int dbConfigurationPosition) {
        this.dbConfigurationPosition = dbConfigurationPosition;
    }

    public int getQueryConfigurationPosition() {
        return queryConfigurationPosition;
    }

    public void setQueryConfigurationPosition(int queryConfigurationPosition) {
        this.queryConfigurationPosition = queryConfigurationPosition;
    }
}
