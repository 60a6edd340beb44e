/*
 * Minimal task contract: a single cancel method that takes an interrupt flag.
 */
package com.mivorio.dev245803.app672575;

public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
