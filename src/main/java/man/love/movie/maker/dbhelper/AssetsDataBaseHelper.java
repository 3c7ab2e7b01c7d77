/*
 * Keeps the app's SQLite store of selected images. On first construction it copies a prepared
 * database file from the app's assets into the app's database folder; on later runs it opens that
 * file directly. opendatabase runs onCreate on the opened file: its CREATE TABLE IF NOT EXISTS
 * statements keep tables that already exist and add any that are absent. The other methods add,
 * update, delete and read rows, each through a connection from getWritableDatabase.
 * getAllImageDetail loads the image and crop rows into the shared collections in Utils.
 */
package man.love.movie.maker.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;

public class AssetsDataBaseHelper extends SQLiteOpenHelper {

	/**
	 * This one name serves three roles, so all three must stay in step: the asset that
	 * copydatabase reads, the file under DB_PATH, and the database SQLiteOpenHelper opens.
	 */
	private static String DB_NAME = "imgdata.sqlite";// Database name
	private String DB_PATH = "";
	private static String TABLE_NAME = "imagedetail";
	private static String TABLE_NAME_CROP = "cropdetail";
	private static String TABLE_NAME_IMAGE="instaimage";
	/**
	 * Only opendatabase sets this, so it stays null after a first-run copy; the row methods below
	 * do not use it.
	 */
	public SQLiteDatabase myDataBase;
	private Context mycontext;

	public AssetsDataBaseHelper(Context context) throws IOException {
		super(context, DB_NAME, null, 1);
		this.mycontext = context;
		// The folder where SQLiteOpenHelper keeps DB_NAME. getReadableDatabase below creates the
		// file there, and the copy then overwrites it.
		DB_PATH = mycontext.getDatabasePath(DB_NAME).getParent() + "/";

		// The file's presence alone picks the branch: an existing file is opened in place, and a
		// missing one is copied from assets.
		boolean dbexist = checkdatabase();
		if (dbexist) {
			opendatabase();
		} else {
			createdatabase();
		}
	}

	public void createdatabase() throws IOException {
		boolean dbexist = checkdatabase();
		if (dbexist) {
		} else {
			// Creates the databases folder and an empty file at DB_PATH, so the FileOutputStream
			// in copydatabase has a folder to write into. The connection is closed before the copy
			// overwrites that file.
			this.getReadableDatabase();
			close();
			try {
				copydatabase();
			} catch (IOException e) {
				e.printStackTrace();
				// The IOException is rethrown as an Error, so a failed copy makes the constructor
				// throw an Error rather than its declared IOException.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Reports only whether a file exists at DB_PATH + DB_NAME; its contents are not read.
	 */
	private boolean checkdatabase() {
		boolean  checkdb = false;
		try {
			String myPath = DB_PATH + DB_NAME;
			File dbfile = new File(myPath);
			 checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return checkdb;
	}

	private void copydatabase() throws IOException {

		// Open your local db , as the input stream
		InputStream myinput = mycontext.getAssets().open(DB_NAME);
		String ourfilename = DB_PATH + DB_NAME;

		OutputStream myoutput = new FileOutputStream(ourfilename);
		// Copies in 1024-byte chunks. read returns -1 at the end of the asset, which ends the
		// loop.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myinput.read(buffer)) > 0) {
			myoutput.write(buffer, 0, length);
		}
		myoutput.flush();
		myoutput.close();
		myinput.close();

	}

	public void opendatabase() throws SQLException {
		String mypath = DB_PATH + DB_NAME;
		// Opens the file directly, outside SQLiteOpenHelper's own connection. close shuts both.
		myDataBase = SQLiteDatabase.openDatabase(mypath, null,
				SQLiteDatabase.OPEN_READWRITE);
		onCreate(myDataBase);
	}

	@Override
	public synchronized void close() {
		// myDataBase is null unless opendatabase ran, hence the check before closing it.
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_INSTAIMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_IMAGE
				+ "(imguri VARCHAR)";
		db.execSQL(CREATE_INSTAIMAGE_TABLE);
		
		// getAllImageDetail reads this table by column position (0 indexid, 1 imgid, 2 imguri, 3
		// cropindex, 5 imgpos), so where this statement creates the table, the column order
		// matters.
		String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "(indexid INTEGER,imgid INTEGER,imguri VARCHAR,cropindex INTEGER,isfb BOOL,imgpos INTEGER,isdrop BOOL)";
		db.execSQL(CREATE_IMAGE_TABLE);

		String CREATE_CROP_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME_CROP + "(cropindex INTEGER,imguri VARCHAR)";
		db.execSQL(CREATE_CROP_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addImageDetail(ImageSelect obj) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// indexid is the key that updateRecord and updateImgPos match.
		values.put("indexid", obj.indexId);
		values.put("imgid", obj.imgId);
		values.put("imguri", obj.imgUri);
		values.put("cropindex", obj.cropIndex);
		// isfb and isdrop are always stored as the text "false" here; no method below changes
		// them.
		values.put("isfb", "false");
		values.put("imgpos", obj.imgPos);
		values.put("isdrop", "false");
		// Inserting Row
		db.insert(TABLE_NAME, null, values);
		// Each method opens a connection and closes it before returning, so no connection is
		// shared between calls.
		db.close();
	}

	public void addCropDetail(int cropindex, String imguri) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cropindex", cropindex);
		values.put("imguri", imguri);
		db.insert(TABLE_NAME_CROP, null, values);
		db.close();
	}

	public void getAllImageDetail() {

		String selectQuery = "SELECT  * FROM " + TABLE_NAME
				+ " Order By imgpos";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ImageSelect appObj = new ImageSelect();
				// Values are read as strings and parsed, so a NULL or non-numeric value in these
				// columns throws NumberFormatException.
				appObj.indexId=Integer.parseInt(cursor.getString(0));
				appObj.imgId=Integer.parseInt(cursor.getString(1));
				appObj.imgUri=cursor.getString(2);
				appObj.cropIndex = Integer.parseInt(cursor.getString(3));
				// Column 4 (isfb) and column 6 (isdrop) are not read back into ImageSelect.
				appObj.imgPos = Integer.parseInt(cursor.getString(5));

				// Rows are appended without clearing the list first, so a second call adds every
				// row again.
				Utils.selectImageList.add(appObj);

			} while (cursor.moveToNext());
		}
		cursor.close();

		String selectCropQuery = "SELECT  * FROM " + TABLE_NAME_CROP;
		Cursor cropcursor = db.rawQuery(selectCropQuery, null);

		if (cropcursor.moveToFirst()) {
			do {

				int key = Integer.parseInt(cropcursor.getString(0));
				// Each row gets a fresh one-element set, so when two rows share a cropindex, the
				// row read last replaces the earlier one in Utils.cropSelection.
				Set<String> values = new HashSet<String>();
				values.add(cropcursor.getString(1));
				Utils.cropSelection.put(key, values);
			} while (cropcursor.moveToNext());
		}
		cropcursor.close();
		db.close(); // Closing database connection
	}

	public void updateCropDetail(int cropindex, String imguri) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Every row with this cropindex gets the new imguri, not just one.
		String where = " cropindex = ?";
		String value[] = { String.valueOf(cropindex) };
		ContentValues values = new ContentValues();
		values.put("imguri", imguri);
		db.update(TABLE_NAME_CROP, values, where, value);
		db.close();
	}

	public void updateRecord(int indexid, int cropindex) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = " indexid = ?";
		String value[] = { String.valueOf(indexid) };
		ContentValues values = new ContentValues();
		values.put("cropindex", cropindex);
		// indexid is not unique in the schema, so every row with this indexid is changed.
		db.update(TABLE_NAME, values, where, value);
		db.close();
	}

	public void updateImgPos(int indexid, int imgpos) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = " indexid = ?";
		String value[] = { String.valueOf(indexid) };
		ContentValues values = new ContentValues();
		values.put("imgpos", imgpos);
		db.update(TABLE_NAME, values, where, value);
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only the image and crop tables are emptied; instaimage rows are kept.
		db.delete(TABLE_NAME, null, null);
		db.delete(TABLE_NAME_CROP, null, null);
		db.close();
	}

	public void deleteSingleImage(int cropindex) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = " cropindex = ? ";
		String value[] = { String.valueOf(cropindex) };
		// The same clause and argument work for both tables because each has a cropindex column.
		db.delete(TABLE_NAME, where, value);
		db.delete(TABLE_NAME_CROP, where, value);
		db.close();
	}

	public void deleteSingleImagePos(int pos) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = " imgpos = ? ";
		String value[] = { String.valueOf(pos) };
		// Only imagedetail is touched, so crop rows for the deleted image stay in cropdetail.
		db.delete(TABLE_NAME, where, value);
		db.close();
	}
	
	public void addInstaImageDetail(String imguri) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("imguri",imguri);
		
		// Rows are inserted without a duplicate check; getInstaImage can be called first to test
		// whether the URI is already present.
		db.insert(TABLE_NAME_IMAGE, null, values);
		db.close();
	}
	
	public Boolean getInstaImage(String url) {
		
		 String selectQuery = "SELECT  * FROM " + TABLE_NAME_IMAGE+" where imguri=?";

		  SQLiteDatabase db = this.getWritableDatabase();
		  Cursor cursor = db.rawQuery(selectQuery, new String[] { url });
		  Boolean found=false;
		  // An exact imguri match on one or more rows gives true; no match gives false.
		  if(cursor.getCount()>0)
		  {
			  found=true;
		  }
		  cursor.close();
		  		 
		  return found ;
		}
	
	public void deleteInstaImage(String url) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = " imguri = ? ";
		String value[] = { url };
		// Removes every row whose imguri equals url exactly.
		db.delete(TABLE_NAME_IMAGE, where, value);
		db.close();
	}
}
