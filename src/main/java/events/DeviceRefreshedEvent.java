/*
 * Carries no data; posted after a device returned by the API replaces the payload's device.
 */
package events;

public class DeviceRefreshedEvent {
}
