/*
 * Keeps one SQLiteOpenHelper over a version-1 database with three tables: cams, alarm_recs and
 * media_recs. Beans are mapped to rows by hand. Each insert writes the new row ID back into the
 * bean, and later updates and deletes find the row by that ID. Queries that build beans close
 * their cursor themselves; queryMediaRecs returns its cursor open.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: cameras, alarm records and media records.
 */
public class DbManager extends SQLiteOpenHelper {
	/**
	 * Shared helper; getInstance replaces it whenever a different application context is passed.
	 */
	private static DbManager instance = null;
	private final Context context;

	public static synchronized DbManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new helper is built when the application context changes, so a helper never outlives
		// the context it was made with.
		if (instance == null || instance.context != app) instance = new DbManager(app);
		return instance;
	}

	private DbManager(Context context) {
		// Version 1 with an empty onUpgrade, so raising the version would leave the existing
		// tables as they are.
		super(context, "p2pcam.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names here must match those used by camValues, getCams and
		// BeanMediaRec.ReadMediaRecFromDB.
		db.execSQL("CREATE TABLE cams (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, name TEXT, user TEXT, pwd TEXT,"
				+ " type INTEGER, image_path TEXT, need_update_name INTEGER, enable_push INTEGER)");
		db.execSQL("CREATE TABLE alarm_recs (_id INTEGER PRIMARY KEY AUTOINCREMENT, cam_id INTEGER, rec_id INTEGER, sev_id INTEGER)");
		db.execSQL("CREATE TABLE media_recs (_id INTEGER PRIMARY KEY AUTOINCREMENT, cam_id INTEGER, type INTEGER, name TEXT,"
				+ " path TEXT, finished INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Booleans are stored as 1 or 0, and getCams reads any non-zero value as true.
	 */
	private static ContentValues camValues(BeanCam cam) {
		ContentValues v = new ContentValues();
		v.put("uid", cam.getUID());
		v.put("name", cam.getName());
		v.put("user", cam.getUser());
		v.put("pwd", cam.getPwd());
		v.put("type", cam.getCamType());
		v.put("image_path", cam.getImagePath());
		v.put("need_update_name", cam.isNeedUpdateCamName() ? 1 : 0);
		v.put("enable_push", cam.isDeviceEnablePush() ? 1 : 0);
		return v;
	}

	/** Stores a new camera and gives it its ID. */
	public void addCam(BeanCam cam) {
		// insert returns the new row ID, or -1 on failure, and that value becomes the bean's ID
		// either way.
		cam.setID((int) getWritableDatabase().insert("cams", null, camValues(cam)));
	}

	public void updateCam(BeanCam cam) {
		// Rewrites every column of the row whose _id equals the bean's ID; a bean with ID 0
		// matches no row.
		getWritableDatabase().update("cams", camValues(cam), "_id=?", new String[] {String.valueOf(cam.getID())});
	}

	public List getCams() {
		List cams = new ArrayList();
		// Ordered by _id, so cameras come back in the order they were added, and the service
		// registers them in that order.
		Cursor cur = getReadableDatabase().query("cams", null, null, null, null, null, "_id");
		while (cur.moveToNext()) {
			BeanCam cam = new BeanCam(cur.getString(cur.getColumnIndexOrThrow("uid")), cur.getString(cur.getColumnIndexOrThrow("name")),
					cur.getString(cur.getColumnIndexOrThrow("user")), cur.getString(cur.getColumnIndexOrThrow("pwd")),
					cur.getInt(cur.getColumnIndexOrThrow("type")));
			cam.setID(cur.getInt(cur.getColumnIndexOrThrow("_id")));
			cam.setImagePath(cur.getString(cur.getColumnIndexOrThrow("image_path")));
			cam.setNeedUpdateCamName(cur.getInt(cur.getColumnIndexOrThrow("need_update_name")) != 0);
			cam.setDeviceEnablePush(cur.getInt(cur.getColumnIndexOrThrow("enable_push")) != 0);
			cams.add(cam);
		}
		cur.close();
		return cams;
	}

	/** The newest alarm record of the camera, or null. */
	public BeanAlamRec getLastAlarmRec(int camId) {
		// Sorting by _id descending with a limit of "1" returns only the newest row for that
		// camera.
		Cursor cur = getReadableDatabase().query("alarm_recs", null, "cam_id=?", new String[] {String.valueOf(camId)},
				null, null, "_id DESC", "1");
		BeanAlamRec rec = null;
		if (cur.moveToFirst())
			rec = new BeanAlamRec(cur.getInt(cur.getColumnIndexOrThrow("rec_id")), cur.getInt(cur.getColumnIndexOrThrow("sev_id")));
		cur.close();
		return rec;
	}

	public void addMediaRec(BeanMediaRec rec) {
		ContentValues v = new ContentValues();
		v.put("cam_id", rec.getCamID());
		v.put("type", rec.getType());
		v.put("name", rec.getName());
		v.put("path", rec.getPath());
		v.put("finished", rec.isFinished() ? 1 : 0);
		// The ID written back here is what setMediaRecFinished and deleteMediaRec later use to
		// find the row.
		rec.setID((int) getWritableDatabase().insert("media_recs", null, v));
	}

	public void setMediaRecFinished(BeanMediaRec rec) {
		ContentValues v = new ContentValues();
		v.put("finished", 1);
		// Only the finished column changes, so the path and name stay as they were inserted.
		getWritableDatabase().update("media_recs", v, "_id=?", new String[] {String.valueOf(rec.getID())});
	}

	public void deleteMediaRec(BeanMediaRec rec) {
		getWritableDatabase().delete("media_recs", "_id=?", new String[] {String.valueOf(rec.getID())});
	}

	/** The media records of one type and camera, finished (1) or not (0), oldest first. */
	public Cursor queryMediaRecs(int type, int camId, int finished) {
		// The caller owns the cursor and must close it; for example, (2, camId, 0) lists that
		// camera's unfinished downloads.
		return getReadableDatabase().query("media_recs", null, "type=? AND cam_id=? AND finished=?",
				new String[] {String.valueOf(type), String.valueOf(camId), String.valueOf(finished)}, null, null, "_id");
	}
}
