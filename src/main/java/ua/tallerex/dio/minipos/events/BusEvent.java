package ua.tallerex.dio.minipos.events;

/**
 * An event posted on the EventBus between the pinpad threads and the main thread.
 */
public class BusEvent<T> {

    private final BusEventType event;
    private final T object;

    public BusEvent(BusEventType event, T object) {
        this.event = event;
        this.object = object;
    }

    public BusEventType getEvent() {
        return event;
    }

    public T getObject() {
        return object;
    }
}
