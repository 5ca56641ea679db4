/*
 * Uploads analytics records to a tracker service through Retrofit, each record being one
 * pipe-joined string sent under a topic name. Most public reporters check the shared static
 * ipInfoBean: when it is null they first fetch it with getIpInfo, then call the matching Sub
 * method. That method fills in the MAC, the tracker cookie ID, and the area and ISP IDs, joins
 * everything with mergeParameter and enqueues pageAccess. The order reporters skip the IP step,
 * and userPageAccess fetches IP data on every call. No method reads upload responses or failures.
 */
package com.dralador.virtuallauncher.data;

import android.content.Context;
import android.os.Build;

import com.dralador.tracker.Tracker;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.data.bean.IpInfo;
import com.dralador.virtuallauncher.data.intercept.AsyncDataLoadListener;
import com.dralador.virtuallauncher.util.ApkUtil;
import com.dralador.virtuallauncher.util.DeviceUtils;
import com.dralador.virtuallauncher.util.IpUtil;
import com.dralador.virtuallauncher.util.MacKeeper;
import com.dralador.virtuallauncher.util.SharedPreferencesUtils;
import com.dralador.virtuallauncher.util.TimeUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tracker上报
 */
public class TrackerLoader {
	
    /**
     * Groups the service base URLs, the tracker app ID and the topic strings; every upload here
     * passes TRACKER_APP_ID first and one of the topic strings second to pageAccess.
     */
    public interface TrackerInfo {
		/**
		 * ip服务地址
		 */
		String IP_HOST = "http://tracker.vendor.example/ipstore/";

		/**
		 * tracker服务地址
		 */
		String API_TRACKER_URL = "http://tracker.vendor.example/";

		/**
		 * tracker服务地址
		 */
		String API_TRACKER_PAGE_URL = "http://tracker.vendor.example/";

		String API_TRACKER_URL_IPSTORE = "http://tracker.vendor.example/ipstore/";

		/**
		 * 应用Id
		 */
		String TRACKER_APP_ID = "920024";

		/**
		 * 订单上报topic
		 */
		String ORDER_TOPIC = "order_data";

		/**
		 * Lower-case values are stream topics sent as the pageAccess topic argument; the
		 * upper-case values are page, event or record names kept alongside them.
		 */
		String APP_BUTTON_TOPIC = "app_button_record";
		String APP_ERROR_TOPIC = "app_error";
		String APP_INTERFACE_TOPIC = "app_interface";
		String APP_METRiC_TOPIC = "app_metric";
		String APP_PAGE_RECORD_TOPIC = "app_page_record";
		String APP_USER = "WTP_APP_INSTALL";
		String COLUMN_LIST = "COLUMN_LIST";
		String DAY_ACTIVE = "WTP_USER_ACCESS";
		String DETAIL = "DETAIL";
		String FEATURE_SELECT = "FEATURE_SELECT";
		String HOME = "HOME";
		String IMAGE_SHOW = "IMAGE_SHOW";
		String INTRODUCTION = "INTRODUCTION";
		String MESSAGE_SEND_SUCCESS = "WTP_MESSAGE_SEND_SUCCESS";
		String PERSONAL = "PERSONAL";
		String RECOMMEND = "RECOMMEND";
		String SEARCH = "SEARCH";
		String SERIAL_SELECT = "SERIAL_SELECT";
		String SUBJECT = "SUBJECT";
		String SUBJECT_INFO = "SUBJECT_INFO";
		String USER_ACTION_TOPIC = "user_action";
		String USER_PAGE_ACCESS = "user_page_access";
		String USER_PAGE_ACTION_TOPIC = "user_page_action";
		String WATCH_RECORD = "WATCH_RECORD";
	}

    /**
     * Both clients are built when the class is first loaded, from the same ITracker interface but
     * with different base URLs; iIpTracker serves only the IP lookup in getIpInfo.
     */
    public static ITracker iTracker = ServiceGenerator.createService(ITracker.class, TrackerInfo.API_TRACKER_URL);
    public static ITracker iIpTracker = ServiceGenerator.createService(ITracker.class, TrackerInfo.IP_HOST);

    /**
     * Shared cache of the last successful IP lookup. It is written only inside getIpInfo and never
     * reset here. Every Sub method except userPageAccess reads it without a null check, so it must
     * be set before they run.
     */
    public static IpInfo ipInfoBean;

    /**
     * Runs the IP lookup asynchronously and reports it through the listener only when the response
     * has a body and isSuccess() is true. Otherwise, and also when the body check or the listener
     * throws, the listener is never called. Callers then send nothing, and they queue no retry.
     */
    private static void getIpInfo(final AsyncDataLoadListener<IpInfo> listener) {
        iIpTracker.getIpInfo()
                .enqueue(new Callback<IpInfo>() {
                    @Override
                    public void onResponse(Call<IpInfo> call, Response<IpInfo> orignalIpInfoResponse) {
                        try {
                            if (orignalIpInfoResponse != null && orignalIpInfoResponse.body() != null) {
                                IpInfo ipInfo = orignalIpInfoResponse.body();
                                // A body flagged as unsuccessful leaves ipInfoBean unchanged, so
                                // the next reporter call starts another lookup.
                                if (ipInfo != null && ipInfo.isSuccess()) {
                                    ipInfoBean = ipInfo;
                                    // The cache is stored before the listener runs, which lets the
                                    // Sub methods read ipInfoBean inside the callback. The load ID
                                    // is always "0".
                                    listener.onDataLoaded(ipInfo, "0");
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Call<IpInfo> call, Throwable t) {
                    }
                });
    }

	/**
	 * Joins the values with "|" and no trailing separator. For example ("a", "b", "c") gives
	 * "a|b|c" and a single "a" gives "a". A null or empty array returns null, and a null element
	 * is appended as the text "null" by StringBuilder.
	 */
	public static String mergeParameter(String... params) {
		if (params == null || params.length == 0) {
			return null;
		}
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			strBuf.append(params[i]);
			if (i != params.length - 1) {
				strBuf.append("|");
			}
		}
		return strBuf.toString();
	}

    /**
     * Unlike the other reporters, this one ignores any cached ipInfoBean and starts a fresh lookup
     * each time. It sends only if that lookup succeeds, and it also refreshes the cache.
     */
    public static void userPageAccess( final Context context, final String interfaceName) {
        getIpInfo(new AsyncDataLoadListener<IpInfo>() {
            @Override
            public void onDataLoaded(IpInfo data, String loadId) {
                // Assumes a successful IpInfo always carries a non-null result; the ip, area and
                // ISP fields all come from it.
                IpInfo.ResultBean result = data.getResult();
                String eth0_mac = MacKeeper.getMac();
                // The session ID comes from the stored preference under the key "seesion_id", with
                // "" if the key is absent.
                String session_id = (String) SharedPreferencesUtils.getParam(context, "seesion_id", "");
                String ip = result.getIp();
                // Concatenating with "" turns the IDs into text whatever their numeric or object
                // type; a null object becomes "null".
                String areaCode = result.getAreaId() + "";
                String ispId = result.getIspId() + "";
                String mode = DeviceUtils.getModel();
                String systemMode = DeviceUtils.getSystemModel();
                String systemVersion = DeviceUtils.getSystemVersion();
                // Builds eleven fields in fixed order: app ID, MAC, session ID, interfaceName, an
                // empty slot, ip, area, ISP, model, system model and system version. The empty
                // slot still adds a separator, giving "...|name||ip|...".
                String strParms = mergeParameter(TrackerInfo.TRACKER_APP_ID,
                        eth0_mac,
                        session_id,
                        interfaceName,
                        "",
                        ip,
                        areaCode,
                        ispId,
                        mode,
                        systemMode,
                        systemVersion);
                // Echoes the full payload to standard output before each upload; the other
                // reporters do the same.
                System.out.println("msg === " + strParms);
                iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.USER_PAGE_ACCESS, strParms)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                            }
                        });
            }
        });
    }

	/**
	 * Sends an order record straight away with no IP lookup. The payload is the nine arguments in
	 * declared order followed by the tracker cookie ID, ten fields in all.
	 */
	public static void orderDataInfo(String mac, String serialNum, String buyAeraCode,String tags, String serialChangeTag,
									 String orderOrigin, String orderState, String orderType, String orderNum) {
		// Takes the cookie ID from the tracker singleton, created with the app ID and application
		// instance. It serves as the session or buyer ID in every reporter except userPageAccess.
		String session_id = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();

		String strParms = mergeParameter(mac, serialNum,
				buyAeraCode, tags,serialChangeTag, orderOrigin, orderState,
				orderType, orderNum, session_id);
		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.ORDER_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

	/**
	 * A second order format on the same ORDER_TOPIC. Its field order differs from orderDataInfo,
	 * so the service must tell the two apart by field count or layout.
	 */
	public static void orderDataInfo1(String mac, String serialNum, String buyAeraCode, String tags, String serialChangeTag,
									  String buyType, String orderOrigin, String orderState,String orderNum, String orderType) {
		String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
		String version = ApkUtil.getAPPVersionName(App.getInstance());
		String attach2 = "0";
		// Builds fifteen fields: the five order arguments, buyType, orderOrigin and orderState,
		// then the cookie ID, orderNum, orderType, attach2 "0", the fixed platform tag, "0" and
		// the app version name.
		String strParms = mergeParameter(mac, serialNum, buyAeraCode, tags, serialChangeTag, buyType, orderOrigin,
				orderState, buyId, orderNum, orderType, attach2, "YUN_DIAN_SHI", "0", version);
		
		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.ORDER_TOPIC, strParms)
								.enqueue(new Callback<ResponseBody>() {
									@Override
									public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


									}

									@Override
									public void onFailure(Call<ResponseBody> call, Throwable t) {
									}
								});
	}

    /**
     * 用户行为
     *
     * @param clickEvent 事件名称
     */
	public static void userAction(final String clickEvent) {
        // Uses the cached IP data when present. Otherwise it defers the send until a lookup
        // succeeds, and if that lookup fails the event is dropped. Two calls made before the cache
        // fills each start their own lookup.
        if (ipInfoBean != null) {
            userActionSub(clickEvent);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    userActionSub(clickEvent);
                }
            });
        }
    }

    /**
     * Requires ipInfoBean to be non-null, because it reads getResult() directly; call it through
     * userAction unless the cache is known to be set.
     */
    public static void userActionSub(String clickEvent) {
        // Fills an empty MacKeeper value from IpUtil once, and later calls reuse the stored MAC.
        // This runs before the MAC is read below so the payload does not carry an empty MAC.
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        String areaCode = ipInfoBean.getResult().getAreaId() + "";
        String ispId = ipInfoBean.getResult().getIspId() + "";
        String remark = "0";

		// Builds seven fields: cookie ID, MAC, event name, area, ISP, remark "0" and the fixed
		// platform tag.
		String strParms = mergeParameter(buyId, mac, clickEvent, areaCode,
				ispId, remark,
				"YUN_DIAN_SHI");

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.USER_ACTION_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

    /**
     * 用户页面退出行为
     *
     * @param pageName 页面名称
     * @param duration 停留时长
     */
	public static void userPageAction(final String pageName, final long duration) {
        // Same cache-or-fetch gate as userAction; the page name and duration are captured as
        // finals for the deferred send.
        if (ipInfoBean != null) {
            userPageActionSub(pageName, duration);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    userPageActionSub(pageName, duration);
                }
            });
        }
    }

    /**
     * Requires ipInfoBean to be set. The payload holds eight fields: cookie ID, MAC, page name,
     * duration, area, ISP, "0" and the platform tag.
     */
    public static void userPageActionSub(String pageName, long duration) {
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        // The duration is sent as its decimal text in whatever unit the caller used; no conversion
        // happens here.
        String durationTime = duration + "";
        String areaCode = ipInfoBean.getResult().getAreaId() + "";
        String ispId = ipInfoBean.getResult().getIspId() + "";
        String remark = "0";

		String strParms = mergeParameter(buyId, mac, pageName, durationTime, areaCode,
				ispId, remark,
				"YUN_DIAN_SHI");

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.USER_PAGE_ACTION_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

    /**
     * 应用性能参数指标
     *
     * @param loadingTime  执行时间
     * @param metricsTopic 性能指标topic
     */
	public static void loadingTime(long loadingTime, final String metricsTopic) {
        // Same cache-or-fetch gate; loadingTime is effectively final, so the anonymous listener
        // can capture it.
        if (ipInfoBean != null) {
            loadingTimeSub(loadingTime, metricsTopic);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    loadingTimeSub(loadingTime, metricsTopic);
                }
            });
        }
    }

    /**
     * Requires ipInfoBean to be set. The caller's metricsTopic travels inside the payload, while
     * the upload itself always goes to APP_METRiC_TOPIC.
     */
    public static void loadingTimeSub(long loadingTime, String metricsTopic) {
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        String time = loadingTime + "";
        String areaCode = ipInfoBean.getResult().getAreaId() + "";
        String ispId = ipInfoBean.getResult().getIspId() + "";
        // The terminal type is the platform's Build.MODEL string, read directly rather than
        // through DeviceUtils.
        String terminalType = Build.MODEL;
        String remark = "0";

		String strParms = mergeParameter(buyId, mac, metricsTopic, time, areaCode,
				ispId, terminalType, remark,
				"YUN_DIAN_SHI");

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.APP_METRiC_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

    /**
     * 应用接口调用情况
     *
     * @param interfaceName    接口名称
     * @param interfaceTopic   接口topic
     * @param backtrackingFlag 回看标识
     */

	public static void appInterface(final String interfaceName, final String interfaceTopic, final String backtrackingFlag) {
        // Same cache-or-fetch gate; all three strings are captured for the deferred send.
        if (ipInfoBean != null) {
            appInterfaceSub(interfaceName, interfaceTopic, backtrackingFlag);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    appInterfaceSub(interfaceName, interfaceTopic, backtrackingFlag);
                }
            });
        }
    }

    /**
     * Requires ipInfoBean to be set. The caller's interfaceTopic is a payload field, and the
     * upload topic is always APP_INTERFACE_TOPIC.
     */
    public static void appInterfaceSub(String interfaceName, String interfaceTopic, String backtrackingFlag) {
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        String areaCode = ipInfoBean.getResult().getAreaId() + "";
        String ispId = ipInfoBean.getResult().getIspId() + "";
        String remark = "0";

		// Builds eleven fields: cookie ID, MAC, interface name, interface topic, backtracking
		// flag, area, ISP, "0", the platform tag, "0" and the app version name.
		String strParms = mergeParameter(buyId, mac, interfaceName, interfaceTopic, backtrackingFlag, areaCode,
				ispId, remark,
				"YUN_DIAN_SHI", "0", ApkUtil.getAPPVersionName(App.getInstance()));

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.APP_INTERFACE_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

    /**
     * 应用对应界面访问情况
     *
     * @param pageName     进入界面名称
     * @param pageOpenTime 界面打开时间
     * @param pageExitTime 界面退出时间
     */
	public static void appPageRecord(final String pageName, final long pageOpenTime, final long pageExitTime) {
        // Same cache-or-fetch gate. The Sub method does not read the IP data, but the gate still
        // holds the send until a lookup succeeds.
        if (ipInfoBean != null) {
            appPageRecordSub(pageName, pageOpenTime, pageExitTime);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    appPageRecordSub(pageName, pageOpenTime, pageExitTime);
                }
            });
        }
    }

    public static void appPageRecordSub(String pageName, long pageOpenTime, long pageExitTime) {
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        // Both timestamps are formatted as "yyyy-MM-dd HH:mm:ss" text, while the spent time below
        // stays a raw difference.
        String pageopentime = TimeUtils.getDateToString(pageOpenTime, "yyyy-MM-dd HH:mm:ss");
        String pageexittime = TimeUtils.getDateToString(pageExitTime, "yyyy-MM-dd HH:mm:ss");
        String remark = "0";

        // The spent time is exit minus open in the caller's units. For example open 1000 and exit
        // 4500 give "3500", and an exit earlier than the open gives a negative value.
        long spendTime = pageExitTime - pageOpenTime;
        String pagespendtime = spendTime + "";
        String version = ApkUtil.getAPPVersionName(App.getInstance());

		// Builds nine fields: cookie ID, MAC, page name, open time, exit time, spent time, "0",
		// the platform tag and the version name; no area or ISP field is included.
		String strParms = mergeParameter(buyId, mac, pageName, pageopentime, pageexittime, pagespendtime,
				remark,
				"YUN_DIAN_SHI", version);

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.APP_PAGE_RECORD_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}

    /**
     * 用户应用每页面按钮触发情况
     *
     * @param buttonName 按钮名称
     */
	public static void appButtonRecord(final String buttonName) {
        // Same cache-or-fetch gate; the button record is sent only after a successful lookup when
        // the cache is empty.
        if (ipInfoBean != null) {
            appButtonRecordSub(buttonName);
        } else {
            getIpInfo(new AsyncDataLoadListener<IpInfo>() {
                @Override
                public void onDataLoaded(IpInfo data, String loadId) {
                    appButtonRecordSub(buttonName);
                }
            });
        }
    }

    /**
     * Reads no IP data, so unlike the other Sub methods it works even while ipInfoBean is null.
     */
    public static void appButtonRecordSub(String buttonName) {
        if (MacKeeper.getMac().equals("")){
            MacKeeper.setMac(IpUtil.getIptvMacString(App.getInstance().getApplicationContext()));
        }
        String buyId = Tracker.getInstance(TrackerInfo.TRACKER_APP_ID, App.getInstance(), null).getCookieID();
        String mac = MacKeeper.getMac();
        // Start and end times are two separate clock reads formatted to the second, so they
        // usually show the same text.
        String buttonTime = TimeUtils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        String buttonEndTime = TimeUtils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        String remark = "0";
        String version = ApkUtil.getAPPVersionName(App.getInstance());

		// Builds eight fields: cookie ID, MAC, button name, start time, end time, "0", the
		// platform tag and the version name.
		String strParms = mergeParameter(buyId, mac, buttonName, buttonTime, buttonEndTime,
				remark,
				"YUN_DIAN_SHI", version);

		System.out.println("msg === " + strParms);
		iTracker.pageAccess(TrackerInfo.TRACKER_APP_ID, TrackerInfo.APP_BUTTON_TOPIC, strParms)
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
					}
				});
	}
}
