package de.privarel.sqlclient.eventbus;

/**
 * Event which sends start information about the query loading task
 */
public class ViewQueryLoadingEvent {

    private int dbConfigurationPosition;
    private int queryConfigurationPosition;

    public ViewQueryLoadingEvent(int dbConfigurationPosition, int queryConfigurationPosition) {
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
