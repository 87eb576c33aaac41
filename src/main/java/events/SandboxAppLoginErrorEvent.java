/*
 * Immutable EventBus event. AppSession posts it in place of PayloadErrorEvent when a sandbox
 * payload request is answered with HTTP 401 or 403.
 */
package events;

public class SandboxAppLoginErrorEvent {
    private final String message;
    private final Throwable throwable;

    public SandboxAppLoginErrorEvent(String message, Throwable throwable) {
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
