package de.privarel.sqlclient.eventbus;

/**
 * Event that dispatches the change of a query
 */
public class QueryChangedEvent {
}
