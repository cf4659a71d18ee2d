/*
 * A single no-argument notification hook that implementers supply through onEvent.
 */
package com.zenvonia.p2pComm.opengl;

public interface Callback {
    void onEvent();
}
