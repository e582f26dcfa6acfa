/*
 * Bus class with no state and no members beyond its empty constructor.
 */
package rxbus;

/**
 * The application's event bus (FMSApplication.getRxBus()); nothing posts to it yet.
 */
public class RxBus {
    public RxBus() {
    }
}
