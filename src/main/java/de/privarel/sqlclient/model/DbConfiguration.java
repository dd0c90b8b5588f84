package de.privarel.sqlclient.model;

import de.privarel.sqlclient.model.dbconnector.DbConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Configuration object which handles all sql database settings
 */
public class DbConfiguration implements Configuration {

    private DbConnector dbConnector;

    private String                       name;
    private String                       hostUrl;
    private int                          port               = -1;
    private String                       user;
    private String                       password;
    private boolean                      savePassword       = true;
    private String                       catalogName;
    private boolean                      ssl                = false;
    private String                       optionalParameters;

    private List<QueryConfiguration> queryConfigurationList = new ArrayList<>();

    private transient List<TableInfo> tableInfoList            = new ArrayList<>();
    private transient List<TableInfo> filteredTableList        = new ArrayList<>();
    private transient List<TableInfo> filteredViewList         = new ArrayList<>();

    private ViewTableFilterConfiguration tableFilterConfiguration;
    private ViewTableSortConfiguration tableSortConfiguration;

    private ViewTableFilterConfiguration viewFilterConfiguration;
    private ViewTableSortConfiguration viewSortConfiguration;

    private transient DateTime           lastTableInfoUpdate;          // Date and time of the last table refresh from the source db, null if not checked before

    public DbConfiguration() {
        Set<String> filterSet = new HashSet<>();
        filterSet.add("TABLE");
        filterSet.add("BASE TABLE");

        // Sort by 100 (unsorted), order 201 (ascending)
        tableFilterConfiguration = new ViewTableFilterConfiguration(null, filterSet);
        tableSortConfiguration = new ViewTableSortConfiguration(100, 201);

        Set<String> viewFilterSet = new HashSet<>();
        viewFilterSet.add("VIEW");

        viewFilterConfiguration = new ViewTableFilterConfiguration(null, viewFilterSet);
        viewSortConfiguration = new ViewTableSortConfiguration(100, 201);
    }

    /**
     * Create new instance with values of existing database configuration
     * @param dbConfiguration configuration to clone
     */
    public DbConfiguration(DbConfiguration dbConfiguration) {
        this.dbConnector = dbConfiguration.getDbConnector();
        this.name = dbConfiguration.name;
        this.hostUrl = dbConfiguration.hostUrl;
        this.port = dbConfiguration.port;
        this.user = dbConfiguration.user;
        this.password = dbConfiguration.password;
        this.savePassword = dbConfiguration.savePassword;
        this.catalogName = dbConfiguration.catalogName;
        this.ssl = dbConfiguration.ssl;
        this.optionalParameters = dbConfiguration.optionalParameters;
        this.queryConfigurationList = dbConfiguration.queryConfigurationList;
        this.tableInfoList = dbConfiguration.tableInfoList;
        this.lastTableInfoUpdate = dbConfiguration.lastTableInfoUpdate;
        this.filteredTableList = dbConfiguration.filteredTableList;
        this.filteredViewList = dbConfiguration.filteredViewList;

        this.tableFilterConfiguration = new ViewTableFilterConfiguration(dbConfiguration.tableFilterConfiguration);
        this.tableSortConfiguration = new ViewTableSortConfiguration(dbConfiguration.tableSortConfiguration);
        this.viewFilterConfiguration = new ViewTableFilterConfiguration(dbConfiguration.viewFilterConfiguration);
        this.viewSortConfiguration = new ViewTableSortConfiguration(dbConfiguration.viewSortConfiguration);
    }

    public DbConnector getDbConnector() {
        return dbConnector;
    }

    public void setDbConnector(DbConnector dbConnector) {
        this.dbConnector = dbConnector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return PasswordManager.getPassword(this.password);
    }

    public void setPassword(String password) {
        this.password = PasswordManager.getEncryptedPassword(password);
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;

        if (this.tableFilterConfiguration != null) {
            this.tableFilterConfiguration.getCatalogNames().clear();

            if (catalogName != null) {
                if (!catalogName.trim().isEmpty()) {
                    this.tableFilterConfiguration.getCatalogNames().add(catalogName);
                }
            }
        }

        if (this.viewFilterConfiguration != null) {
            this.viewFilterConfiguration.getCatalogNames().clear();

            if (catalogName != null) {
                if (!catalogName.trim().isEmpty()) {
                    this.viewFilterConfiguration.getCatalogNames().add(catalogName);
                }
            }
        }
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getOptionalParameters() {
        return optionalParameters;
    }

    public void setOptionalParameters(String optionalParameters) {
        this.optionalParameters = optionalParameters;
    }

    /**
     * Add a new query for this database
     * @param queryConfiguration new query configuration
     * @return position of the new query in the list
     */
    public int addQueryConfiguration(QueryConfiguration queryConfiguration) {
        queryConfigurationList.add(queryConfiguration);
        ConfigurationManager.getInstance().save();

        return queryConfigurationList.size() - 1;
    }

    /**
     * Add a new query for this database for insertion to a specific position
     * @param position new position in the list
     * @param queryConfiguration new query configuration
     * @return position of the new query in the list (always equals the input)
     */
    public int addQueryConfiguration(int position, QueryConfiguration queryConfiguration) {
        queryConfigurationList.add(position, queryConfiguration);
        ConfigurationManager.getInstance().save();

        return position;
    }

    /**
     * Remove a single query for this database
     * @param queryConfiguration query configuration to remove
     */
    public void removeQueryConfiguration(QueryConfiguration queryConfiguration) {
        queryConfigurationList.remove(queryConfiguration);
        ConfigurationManager.getInstance().save();
    }

    /**
     * Remove a single query for this database
     * @param position query position to remove
     */
    public void removeQueryConfiguration(int position) {
        queryConfigurationList.remove(position);
        ConfigurationManager.getInstance().save();
    }

    /**
     * Get a single query for this database
     * @param position position of the query
     * @return query configuration
     */
    public QueryConfiguration getQueryConfiguration(int position) {
        return position < queryConfigurationList.size() && position >= 0 ? queryConfigurationList.get(position) : null;
    }

    /**
     * Get list of all queries for this database
     * @return list of queries
     */
    public List<QueryConfiguration> getQueryConfigurationList() {
        return queryConfigurationList;
    }

    /**
     * Get table info list from db configuration
     * @return table info list
     */
    public List<TableInfo> getTableInfoList() {
        return tableInfoList;
    }

    public void setTableInfoList(List<TableInfo> tableInfoList) {
        this.tableInfoList = tableInfoList;
    }

    public DateTime getLastTableInfoUpdate() {
        return lastTableInfoUpdate;
    }

    public void setLastTableInfoUpdate(DateTime lastTableInfoUpdate) {
        this.lastTableInfoUpdate = lastTableInfoUpdate;
    }

    public List<TableInfo> getFilteredViewList() {
        return filteredViewList;
    }

    public List<TableInfo> getFilteredTableList() {
        return filteredTableList;
    }

    /**
     * Update the filtered table list after filter configuration has been changed from the view
     *
     * @param filterConfiguration filter configuration
     * @param sortConfiguration sort configuration
     */
    public void updateFilteredTableList(ViewTableFilterConfiguration filterConfiguration, ViewTableSortConfiguration sortConfiguration) {
        if (filterConfiguration != null) {
            this.tableFilterConfiguration = filterConfiguration;
        }

        if (sortConfiguration != null) {
            this.tableSortConfiguration = sortConfiguration;
        }
        ConfigurationManager.getInstance().save();

        updateFilteredList(this.tableFilterConfiguration, this.tableSortConfiguration, this.filteredTableList);
    }

    /**
     * Update the filtered view list after filter configuration has been changed from the view
     *
     * @param filterConfiguration filter configuration
     * @param sortConfiguration sort configuration
     */
    public void updateFilteredViewList(ViewTableFilterConfiguration filterConfiguration, ViewTableSortConfiguration sortConfiguration) {
        if (filterConfiguration != null) {
            this.viewFilterConfiguration = filterConfiguration;
        }

        if (sortConfiguration != null) {
            this.viewSortConfiguration = sortConfiguration;
        }
        ConfigurationManager.getInstance().save();

        updateFilteredList(viewFilterConfiguration, viewSortConfiguration, this.filteredViewList);
    }

    private void updateFilteredList(ViewTableFilterConfiguration filterConfiguration,
                                            final ViewTableSortConfiguration sortConfiguration,
                                            List<TableInfo> filteredList) {

        Set<String> VALID_OTHER_TYPES = new HashSet<>();

        filteredList.clear();

        for (TableInfo tableInfo : tableInfoList) {
            if (!filterConfiguration.getTableTypes().contains(tableInfo.getType())) {
                if (!filterConfiguration.getTableTypes().contains("OTHER") || VALID_OTHER_TYPES.contains(tableInfo.getType())) {
                    continue;
                }
            }

            if (filterConfiguration.getSearchTerm() != null &&
                    !tableInfo.getName().toLowerCase().contains(filterConfiguration.getSearchTerm().toLowerCase())) {
                continue;
            }

            if (filterConfiguration.getCatalogNames() == null) {
                continue;
            } else if (filterConfiguration.getCatalogNames().size() == 0) {
                filteredList.add(tableInfo);
            } else if (filterConfiguration.getCatalogNames().contains(tableInfo.getCatalogName())) {
                filteredList.add(tableInfo);
            }
        }

        // 100: unsorted, 101: by name, 102: by catalog, 103: by type; order 201: ascending
        if (sortConfiguration.getSortBy() != 100) {
            Collections.sort(filteredList, new Comparator<TableInfo>() {
                @Override
                public int compare(TableInfo lhs, TableInfo rhs) {
                    switch (sortConfiguration.getSortBy()) {
                        case 101:
                            if (sortConfiguration.getSortOrder() == 201) {
                                return lhs.getName().compareToIgnoreCase(rhs.getName());
                            } else {
                                return rhs.getName().compareToIgnoreCase(lhs.getName());
                            }
                        case 102:
                            if (sortConfiguration.getSortOrder() == 201) {
                                return lhs.getCatalogName().compareToIgnoreCase(rhs.getCatalogName());
                            } else {
                                return rhs.getCatalogName().compareToIgnoreCase(lhs.getCatalogName());
                            }
                        case 103:
                            if (sortConfiguration.getSortOrder() == 201) {
                                return lhs.getType().compareToIgnoreCase(rhs.getType());
                            } else {
                                return rhs.getType().compareToIgnoreCase(lhs.getType());
                            }
                        default:
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }
            });
        }
    }

    public ViewTableFilterConfiguration getTableFilterConfiguration() {
        return tableFilterConfiguration;
    }

    public ViewTableSortConfiguration getTableSortConfiguration() {
        return tableSortConfiguration;
    }

    public ViewTableFilterConfiguration getViewFilterConfiguration() {
        return viewFilterConfiguration;
    }

    public ViewTableSortConfiguration getViewSortConfiguration() {
        return viewSortConfiguration;
    }
}
