/*
 * Gesture states for GLESMyCamView: idle, one-finger pan, two-finger zoom.
 */
package com.zenvonia.p2pComm.opengl;

enum TouchMode {
    NONE, DRAG, ZOOM
}
