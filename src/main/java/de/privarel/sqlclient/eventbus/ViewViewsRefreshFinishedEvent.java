package de.privarel.sqlclient.eventbus;

/**
 * Event which is send after the refresh task finished loading data from database.
 */
public class ViewViewsRefreshFinishedEvent {

    private int dbConfigurationPosition;
    private int tablePosition;

    public ViewViewsRefreshFinishedEvent(int dbConfigurationPosition, int tablePosition) {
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
