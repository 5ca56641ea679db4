/*
 * Fetches rich IP information with an HTTP GET and stores it in the shared Constants.ipStore.
 * doGet reads the whole body into one string and parses it as JSON. Only when its "success" flag
 * is true does update parse the "result" field, itself JSON text, and fill a new IpStoreInfo.
 */
package com.dralador.tracker.core;

import android.util.Log;

import com.dralador.tracker.entity.IpStoreInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GeographyProvider {

	private static final String TAG="GeographyProvider";

	public GeographyProvider() {

	}
	
	private static final String RICH_INFO_URL="http://tracker.example/ipstore/getRichInfo";
	
	public static boolean fetchRichInfo(){
		return doGet(RICH_INFO_URL);
	}
	
	private static void update(JSONObject jsonObject) {

		try {
			String resultString=jsonObject.getString("result");
			// Constants.ipStore is replaced before any field is read, so a missing key leaves the
			// new object with only the fields read before it.
			Constants.ipStore=new IpStoreInfo();
			JSONObject result=new JSONObject(resultString);
			Constants.ipStore.setIp(result.getString("ip"));
			Constants.ipStore.setAreaId(result.getInt("areaId"));
			Constants.ipStore.setIspId(result.getInt("ispId"));
			Constants.ipStore.setCity(result.getString("city"));
			Constants.ipStore.setIsp(result.getString("isp"));
			Constants.ipStore.setNationality(result.getString("nationality"));
			Constants.ipStore.setProvince(result.getString("province"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static boolean doGet(String url) {

		boolean success = false;

		String result = "";
		BufferedReader in = null;


		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 建立实际的连接
			connection.connect();

			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			System.out.println("发送GET请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输入流
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		try {
			Log.d(TAG,"=>doGet result="+ result);
			JSONObject jsonObject = new JSONObject(result);
			boolean ret = jsonObject.getBoolean("success");
			// success turns true even if update hits a JSONException inside, since update catches
			// it itself.
			if (ret == true) {
				update(jsonObject);
				success=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return success;
	}

}
