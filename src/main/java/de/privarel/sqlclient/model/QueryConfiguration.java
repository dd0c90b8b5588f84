package de.privarel.sqlclient.model;

import org.joda.time.DateTime;

/**
 * Saved query of a database configuration
 */
public class QueryConfiguration implements Configuration {

    private String name;
    private String query;
    private DateTime created = DateTime.now();
    private DateTime lastExecution;             // null until the query is run

    public QueryConfiguration() {
    }

    /**
     * Create a new query with the name and the text of an existing one
     * @param queryConfiguration query to copy
     */
    public QueryConfiguration(QueryConfiguration queryConfiguration) {
        this.name = queryConfiguration.name;
        this.query = queryConfiguration.query;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public DateTime getCreated() {
        return created;
    }

    public DateTime getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(DateTime lastExecution) {
        this.lastExecution = lastExecution;
    }
}
