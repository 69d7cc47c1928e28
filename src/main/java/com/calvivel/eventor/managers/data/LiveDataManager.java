package com.calvivel.eventor.managers.data;

/**
 * A manager that shares one live query of an event's items among its listeners.
 */
public interface LiveDataManager {
    void registerLiveDataListener(LiveDataListener dataListener, String eventId);

    void removeLiveDataListener(LiveDataListener dataListener);
}
