package pro.renbevia.model.eventBus;

/**
 * The page's data for the customer's second display, posted on EventBus.
 */
public class DualDisplayDataEvent {
    private final String json;

    public DualDisplayDataEvent(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
