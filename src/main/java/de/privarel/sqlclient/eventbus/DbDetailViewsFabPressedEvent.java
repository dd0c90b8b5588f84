package de.privarel.sqlclient.eventbus;

/**
 * Event which is fired when the views-fab is pressed
 */
public class DbDetailViewsFabPressedEvent {
}
