package walkthrough;

public class WalkthroughEvent {
    /**
     * Whether walkthroughs may be shown. Set once a WalkthroughEvent has been received.
     */
    public static boolean enabled;
}
