/*
 * Stores user credentials in vfm_user and checks a login against them. createUser writes the
 * password value as given, so it must already be in the form verifyUser compares against:
 * SHA1Convertor.SHA1 of the plain password. The inherited id-mapping and deletion methods do
 * nothing here.
 */
package md.app.virtualfarmmanager.database_utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import md.app.virtualfarmmanager.utils.SHA1Convertor;

public class UserDataSource extends DataSource{


	public UserDataSource(Context context) {
		super(context);
	}
	
	/**
	 * An SQLException from insertOrThrow is caught and ignored, so a rejected row leaves the table
	 * unchanged and the caller gets no signal.
	 */
	public void createUser(int foreignId, String username,String password_enc){
	    ContentValues values = new ContentValues(); 
	    values.put("foreign_id", foreignId);
	    values.put("username", username);
	    values.put("password", password_enc);
	    try{
	    	database.insertOrThrow("vfm_user", null, values);
	    }
	    catch(SQLException e){
	    	
	    }
	}
	
	
	/**
	 * Opens and closes the database itself. It returns the stored foreign_id when the username
	 * exists and the SHA-1 of the password matches the stored value. It returns -1 on an SQLite
	 * error, and 0 in every other case, including a wrong password and a hashing failure.
	 */
	public int verifyUser(String username, String password){
		int result = 0;
		open();
		try {
			Cursor cursor = database.query("vfm_user", new String[]{"foreign_id","password"},
														 "username = ?", new String[]{username}, null, null, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				if(SHA1Convertor.SHA1(password).equals(cursor.getString(1)))
					result = cursor.getInt(0);
			}
			cursor.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		finally{
			close();
		}
		return result;
	}

	@Override
	public void updateForeignId(int localId, int serverId) {
		
	}


	@Override
	public void deleteItem(int localId) {
		
	}


	@Override
	public int getLocalId(int foreignId) {
		// Always 0; no lookup is made.
		return 0;
	}


	@Override
	public int getForeignId(int localId) {
		return 0;
	}


	@Override
	public void markForDeletion(int localId) {
		
	}
}
