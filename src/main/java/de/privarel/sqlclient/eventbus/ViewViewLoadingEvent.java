package de.privarel.sqlclient.eventbus;

/**
 * Event which sends information about a view that is to be loaded
 */
public class ViewViewLoadingEvent {

    private int dbConfigurationPosition;
    private int tablePosition;

    public ViewViewLoadingEvent(int dbConfigurationPosition, int tablePosition) {
        this.dbConfigurationPosition = dbConfigurationPosition;
        this.tablePosition = tablePosition;
    }

    public int getDbConfigurationPosition() {
        return dbConfigurationPosition;
    }

    public int getTablePosition() {
        return tablePosition;
    }
}
