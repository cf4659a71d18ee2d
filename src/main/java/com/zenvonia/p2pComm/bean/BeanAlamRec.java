package com.zenvonia.p2pComm.bean;

/**
 * A stored alarm message: the camera's record ID and the server's message ID.
 */
public class BeanAlamRec {
	/**
	 * getLastAlarmRec fills these from the rec_id and sev_id columns.
	 */
	private final int recId;
	private final int sevId;

	public BeanAlamRec(int recId, int sevId) {
		this.recId = recId;
		this.sevId = sevId;
	}

	public int getRECID() { return recId; }
	public int getSevID() { return sevId; }
}
