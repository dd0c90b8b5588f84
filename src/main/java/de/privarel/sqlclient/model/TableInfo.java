/*
 * Holds the five text values of one listed table or view; none is checked or defaulted, so any
 * value a connector never sets stays null.
 */
package de.privarel.sqlclient.model;

/**
 * Table or view of a database as listed by a connector; the setters return the object so they
 * can be chained
 */
public class TableInfo {

    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * The connector's own type string; the tests expect TABLE from PostgreSQL, BASE TABLE from
     * MariaDB and VIEW for views.
     */
    private String type;
    private String comment;

    public String getCatalogName() {
        return catalogName;
    }

    public TableInfo setCatalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public TableInfo setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    public String getName() {
        return name;
    }

    public TableInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public TableInfo setType(String type) {
        this.type = type;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public TableInfo setComment(String comment) {
        this.comment = comment;
        return this;
    }
}
