/*
 * Callback pair: onReady when loading succeeds, onError with a message and a cause otherwise.
 */
package listeners;

public interface LoadListener {
    void onReady();

    void onError(String message, Throwable tr);
}
