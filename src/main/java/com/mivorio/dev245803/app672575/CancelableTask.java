/*
 * Marker type: a TrackInfoTask that adds no methods of its own.
 */
package com.mivorio.dev245803.app672575;

public interface CancelableTask extends TrackInfoTask {
}
