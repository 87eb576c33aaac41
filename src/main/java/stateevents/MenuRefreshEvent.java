package stateevents;

public class MenuRefreshEvent {
}
