package de.privarel.sqlclient.model;

/**
 * Sorting of the table or view list: sortBy 100 (unsorted), 101 (name), 102 (catalog) or
 * 103 (type); sortOrder 201 (ascending) or 202 (descending)
 */
public class ViewTableSortConfiguration implements Configuration {

    private int sortBy;
    private int sortOrder;

    public ViewTableSortConfiguration(int sortBy, int sortOrder) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    public ViewTableSortConfiguration(ViewTableSortConfiguration sortConfiguration) {
        this(sortConfiguration.sortBy, sortConfiguration.sortOrder);
    }

    public int getSortBy() {
        return sortBy;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
