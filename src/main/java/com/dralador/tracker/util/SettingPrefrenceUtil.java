/*
 * Stores a user id and one IpStoreInfo object in the preferences file named by PREF_NAME. The info
 * object is Java-serialized, its bytes are mapped one to one onto characters with ISO-8859-1, and
 * the text is URL-encoded before it is stored; getInfo undoes these steps in reverse order. init
 * must run first, because every method reads the saved application context.
 */
package com.dralador.tracker.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralador.tracker.entity.IpStoreInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SettingPrefrenceUtil {
	private static Context appContext;
    public static final String PREF_NAME="share_data";
    public static final String INFO_KEY="_info";
    public static final String UID_KEY="uid";

	public static void init(Context context){
		 appContext=context.getApplicationContext();
	}
    /**
     * commit writes synchronously and returns whether the write reached storage.
     */
    public static boolean saveUid(String uid){
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(UID_KEY, uid);
        return editor.commit();
    }
    public static String getUid(){
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(UID_KEY, null);
    }
    public static void saveInfo(IpStoreInfo info){
		try {
	    	SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor=sharedPreferences.edit();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ObjectOutputStream oos=new ObjectOutputStream(baos);
			oos.writeObject(info);
			// ISO-8859-1 maps every byte value to exactly one character and back, so the
			// serialized bytes survive the trip through a String.
			String serialized = baos.toString("ISO-8859-1");
			serialized=URLEncoder.encode(serialized,"UTF-8");
			editor.putString(INFO_KEY, serialized);
			oos.close();
			baos.close();
			// Reached only when every step above succeeds. Any exception, such as writeObject
			// failing on an object that cannot be serialized, skips this line, so nothing is
			// stored.
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public static IpStoreInfo getInfo(){
    	try {
    		IpStoreInfo info;
	    	SharedPreferences sharedPreferences=appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    	// A missing key gives an empty string, which decodes to an empty string and makes the
	    	// method return null.
	    	String serialized=sharedPreferences.getString(INFO_KEY, "");
	    	serialized = URLDecoder.decode(serialized, "UTF-8");
	    	if(serialized==null||serialized.equals("")){
	    		return null;
	    	}
	    	ByteArrayInputStream bais=new ByteArrayInputStream(serialized.getBytes("ISO-8859-1"));
	    	ObjectInputStream ois=new ObjectInputStream(bais);
	    	info=(IpStoreInfo) ois.readObject();
	    	ois.close();
	    	bais.close();
	    	return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

    }

}
