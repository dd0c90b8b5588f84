package de.privarel.sqlclient.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter of the table or view list: a search term in the name, the table types and the catalogs
 * (none means all)
 */
public class ViewTableFilterConfiguration implements Configuration {

    private String searchTerm;
    private Set<String> tableTypes;
    private Set<String> catalogNames = new HashSet<>();

    public ViewTableFilterConfiguration(String searchTerm, Set<String> tableTypes) {
        this.searchTerm = searchTerm;
        this.tableTypes = tableTypes;
    }

    public ViewTableFilterConfiguration(ViewTableFilterConfiguration filterConfiguration) {
        this(filterConfiguration.searchTerm, new HashSet<>(filterConfiguration.tableTypes));
        this.catalogNames.addAll(filterConfiguration.catalogNames);
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public ViewTableFilterConfiguration setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        return this;
    }

    public Set<String> getTableTypes() {
        return tableTypes;
    }

    public Set<String> getCatalogNames() {
        return catalogNames;
    }
}
