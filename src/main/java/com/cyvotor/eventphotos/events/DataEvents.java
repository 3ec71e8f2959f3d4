package com.cyvotor.eventphotos.events;

/**
 * Message about data with an Event type and an optional untyped payload. Receivers cast the
 * payload according to the event type.
 */
public class DataEvents {

    private Event event;
    private Object data;

    public enum Event {
        NOTIFICATION_RECEIVED,
        INITIALIZE_COMPLETE
    }

    /**
     * The payload stays null.
     */
    public DataEvents(Event event) {
        this.event = event;
    }

    public DataEvents(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
