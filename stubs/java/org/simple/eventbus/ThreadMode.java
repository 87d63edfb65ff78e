// Stand-in for AndroidEventBus (not served by any registry): the delivery thread of a subscriber.
package org.simple.eventbus;

public enum ThreadMode {
    /** delivered through the main looper */
    MAIN,
    /** delivered on the posting thread */
    POST,
    /** delivered on a worker thread */
    ASYNC
}
