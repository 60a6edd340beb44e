/*
 * Contract for objects that report whether they can be dismissed, and dismiss.
 */
package com.mivorio.dev245803.app672575;

public interface Dismissible {
    boolean canDismiss();
    void dismiss();
}
