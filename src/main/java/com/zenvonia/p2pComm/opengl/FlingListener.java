/*
 * Callback interface that GLESMyCamView calls with a gesture's press and release points.
 */
package com.zenvonia.p2pComm.opengl;

public interface FlingListener
{
	boolean onFling(int dwFromX, int dwFromY,int dwToX, int dwToY);
}
