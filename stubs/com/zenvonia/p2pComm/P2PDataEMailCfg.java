/*
 * Stand-in for a data class of the camera's native P2P SDK (see nvcP2PComm): e-mail settings.
 */
package com.zenvonia.p2pComm;

public class P2PDataEMailCfg {
}
