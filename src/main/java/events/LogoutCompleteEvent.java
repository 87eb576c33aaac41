/*
 * Carries no data; posted after a logout's payload reload succeeds.
 */
package events;

public class LogoutCompleteEvent {
}
