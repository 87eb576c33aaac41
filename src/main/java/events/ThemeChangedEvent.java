/*
 * Carries no data; AppSession posts it after each successful payload load.
 */
package events;

public class ThemeChangedEvent {
}
