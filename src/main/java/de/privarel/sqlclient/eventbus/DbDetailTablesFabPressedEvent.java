package de.privarel.sqlclient.eventbus;

/**
 * Event which is fired when the tables-fab is pressed
 */
public class DbDetailTablesFabPressedEvent {}
