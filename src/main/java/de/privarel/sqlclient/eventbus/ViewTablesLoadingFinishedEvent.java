package de.privarel.sqlclient.eventbus;

/**
 * Event which sends notification to the view that the table data loading has finished
 */
public class ViewTablesLoadingFinishedEvent {
}
