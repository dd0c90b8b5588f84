package de.privarel.sqlclient.eventbus;

/**
 * Event which is fired when the SQL-fab is pressed
 */
public class DbDetailSqlFabPressedEvent {}
