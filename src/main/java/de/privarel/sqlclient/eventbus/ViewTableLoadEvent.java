package de.privarel.sqlclient.eventbus;

/**
 * Event which send information about the view table loading task
 */
public class ViewTableLoadEvent {

    private int dbConfigurationPosition;
    private int tablePosition;

    public ViewTableLoadEvent(int dbConfigurationPosition, int tablePosition) {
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
