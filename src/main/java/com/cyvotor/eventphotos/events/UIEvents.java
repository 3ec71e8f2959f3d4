/*
 * Message object that pairs an Event kind with an optional untyped payload. The imageDetailEvent
 * factory builds a START_IMAGE_DETAIL message that carries the asset.
 */
package com.cyvotor.eventphotos.events;

import com.cyvotor.eventphotos.models.EventAsset;

public class UIEvents {

    private Event event;
    private Object payLoad;

    public enum Event {
        UI_REFRESH,
        TEMPLATE_PULLED,
        SELECT_TEMPLATE,
        START_IMAGE_DETAIL,
        ASSET_STATE_UPDATED,
        TOGGLE_BUTTONS,
        CONFIG_MANAGER_INITIALIZED
    }

    public UIEvents(Event event) {
        this.event = event;
    }

    public UIEvents(Event event, Object payLoad) {
        this.event = event;
        this.payLoad = payLoad;
    }

    public static UIEvents imageDetailEvent(EventAsset eventAsset) {
        UIEvents uiEvent = new UIEvents(Event.START_IMAGE_DETAIL);
        uiEvent.payLoad = eventAsset;
        return uiEvent;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Returns null when the single-argument constructor was used. Receivers cast the payload
     * according to getEvent.
     */
    public Object getPayLoad() {
        return payLoad;
    }
}
