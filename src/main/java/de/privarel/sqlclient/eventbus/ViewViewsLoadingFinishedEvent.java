package de.privarel.sqlclient.eventbus;

/**
 * Loading views has finished
 */
public class ViewViewsLoadingFinishedEvent {
}
