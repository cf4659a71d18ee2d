package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

/**
 * A stored media file of a camera: its type (2 for a recording downloaded from the SD card), the
 * name it has on the camera, its local path, and whether it is complete.
 */
public class BeanMediaRec {
	/**
	 * Stays 0 until addMediaRec or the database read sets it. setMediaRecFinished and
	 * deleteMediaRec match rows by this ID.
	 */
	private int id = 0;
	private final int camId;
	private final int type;
	private final String name;
	private final String path;
	/**
	 * setFinished changes only this object. DbManager.setMediaRecFinished writes the column.
	 */
	private boolean finished;

	public BeanMediaRec(int camId, int type, String name, String path, boolean finished) {
		this.camId = camId;
		this.type = type;
		this.name = name;
		this.path = path;
		this.finished = finished;
	}

	/**
	 * Column names follow media_recs. Any nonzero finished value reads as true.
	 */
	public static BeanMediaRec ReadMediaRecFromDB(Cursor cur) {
		BeanMediaRec rec = new BeanMediaRec(cur.getInt(cur.getColumnIndexOrThrow("cam_id")),
				cur.getInt(cur.getColumnIndexOrThrow("type")), cur.getString(cur.getColumnIndexOrThrow("name")),
				cur.getString(cur.getColumnIndexOrThrow("path")), cur.getInt(cur.getColumnIndexOrThrow("finished")) != 0);
		rec.setID(cur.getInt(cur.getColumnIndexOrThrow("_id")));
		return rec;
	}

	public int getID() { return id; }
	public void setID(int id) { this.id = id; }
	public int getCamID() { return camId; }
	public int getType() { return type; }
	public String getName() { return name; }
	public String getPath() { return path; }
	public boolean isFinished() { return finished; }
	public void setFinished(boolean finished) { this.finished = finished; }
}
