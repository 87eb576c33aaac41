/*
 * Event type with no fields: only its type tells listeners what happened.
 */
package events;

public class DataRefreshEvent {
}
