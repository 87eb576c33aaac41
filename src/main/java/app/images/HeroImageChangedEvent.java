/*
 * An empty marker event, posted after images/hero.png is downloaded again.
 */
package app.images;

public class HeroImageChangedEvent {
}
