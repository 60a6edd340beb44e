package com.mivorio.dev245803.app672575;

/** Told when a SlideInNotification is dismissed; nothing implements or calls it yet. */
public interface DismissListener {
}
