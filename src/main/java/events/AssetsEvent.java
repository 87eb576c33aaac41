/*
 * Carries no data; AppSession posts it on the EventBus after each successful payload load.
 */
package events;

public class AssetsEvent {
}
