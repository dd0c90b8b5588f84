package de.privarel.sqlclient.eventbus;

/**
 * Event which send start information about the view loading task
 */
public class ViewViewsLoadingEvent {
}
