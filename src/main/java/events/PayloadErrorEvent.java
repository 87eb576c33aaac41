/*
 * Immutable EventBus event. AppSession posts it with a message and the Volley error when a payload
 * load or a logout fails.
 */
package events;

public class PayloadErrorEvent {
    private final String message;
    private final Throwable throwable;

    public PayloadErrorEvent(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
