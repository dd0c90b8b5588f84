package de.privarel.sqlclient.eventbus;

import com.squareup.otto.Bus;

/**
 * The one Otto bus through which the activities and fragments exchange their events
 */
public class EventBus extends Bus {

    private static EventBus singleton = new EventBus();

    public static EventBus getInstance() {
        return singleton;
    }

    /**
     * Unregister an object; one that is not registered, such as an activity that finished in
     * onCreate before registering, is ignored
     * @param object registered object
     */
    @Override
    public void unregister(Object object) {
        try {
            super.unregister(object);
        } catch (IllegalArgumentException notRegistered) {
            // nothing to unregister
        }
    }
}
