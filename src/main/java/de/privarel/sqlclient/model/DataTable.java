package de.privarel.sqlclient.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Temporary data structure to handle a temporary data table from a sql query
 */
public class DataTable {

    private List<List<String>> data = new ArrayList<>();

}
