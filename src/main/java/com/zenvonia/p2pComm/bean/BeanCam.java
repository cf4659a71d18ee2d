/*
 * Holds one camera as the database stores it, with DbManager copying each field to and from a
 * column of the cams table. Only the ID, password, thumbnail path and the two flags can change
 * after construction.
 */
package com.zenvonia.p2pComm.bean;

/**
 * A stored camera: its P2P UID and login, its name and type, and the path of its thumbnail. ID 0
 * means not stored yet.
 */
public class BeanCam {
	/**
	 * Set from the row ID by DbManager.addCam and getCams; updateCam finds the row by this value.
	 */
	private int id = 0;
	private String uid;
	private String name;
	private String user;
	private String pwd;
	private int camType;
	/**
	 * Starts empty rather than null, so it can be stored in image_path before a thumbnail exists.
	 */
	private String imagePath = "";
	/**
	 * Stored in the need_update_name column as 1 or 0.
	 */
	private boolean needUpdateCamName = false;
	/**
	 * Defaults to on for a new camera and is stored in the enable_push column as 1 or 0.
	 */
	private boolean deviceEnablePush = true;

	public BeanCam(String uid, String name, String user, String pwd, int camType) {
		this.uid = uid;
		this.name = name;
		this.user = user;
		this.pwd = pwd;
		this.camType = camType;
	}

	public int getID() { return id; }
	public void setID(int id) { this.id = id; }
	public String getUID() { return uid; }
	public String getName() { return name; }
	public String getUser() { return user; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public int getCamType() { return camType; }
	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
	public boolean isNeedUpdateCamName() { return needUpdateCamName; }
	public void setNeedUpdateCamName(boolean need) { needUpdateCamName = need; }
	public boolean isDeviceEnablePush() { return deviceEnablePush; }
	public void setDeviceEnablePush(boolean enable) { deviceEnablePush = enable; }
}
