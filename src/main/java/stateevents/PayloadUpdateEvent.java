package stateevents;

public class PayloadUpdateEvent {
}
