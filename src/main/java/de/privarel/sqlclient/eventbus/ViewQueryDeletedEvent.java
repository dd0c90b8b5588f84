package de.privarel.sqlclient.eventbus;

/**
 * Event that is fired after the user deleted a query
 */
public class ViewQueryDeletedEvent {
}
