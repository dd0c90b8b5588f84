package de.privarel.sqlclient.eventbus;

/**
 * Event that is fired when the query name changes
 */
public class QueryNameChangedEvent {

    private String name;

    public QueryNameChangedEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
