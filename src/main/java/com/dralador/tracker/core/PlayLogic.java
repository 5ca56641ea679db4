/*
 * Tracks one playback session and records player events in a single GeneralStatisticsVideoResult
 * built by initStatistics, which DataSender turns into report URLs. The public event methods
 * update that object: load timing, actions, errors, ad statuses, clip views and samples. State
 * changes go through changeState, which switches VideoStateHandler instances only once openSuccess
 * has set opened; a state requested earlier is kept in pendingState and replayed at open.
 * beginLoading starts a one-minute Timer that calls sendPeriodically, which resets the session
 * after 24 hours and then calls sendData. stopTracking does a final forced send, cancels the timer
 * and sets closed, after which sendData builds nothing.
 */
package com.dralador.tracker.core;

import android.content.Context;

import com.dralador.tracker.Tracker;
import com.dralador.tracker.config.TrackerConfig;
import com.dralador.tracker.entity.ActionInfo;
import com.dralador.tracker.entity.MetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.provider.IInfoProvider;
import com.dralador.tracker.provider.IShiftInfoProvider;
import com.dralador.tracker.provider.IVodInfoProvider;
import com.dralador.tracker.store.CookieStore;
import com.dralador.tracker.util.HashMapSerialize;
import com.dralador.tracker.util.TrackerLog;
import com.dralador.tracker.util.UniqueIDGenerator;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PlayLogic {

	/**
	 * Minimum gap between non-forced sends in sendData.
	 */
	protected final int shortIntervalMs = 5000;
	/**
	 * Gap after which sendData passes providerStop true to buildStatisticsUrl.
	 */
	protected final int longIntervalMs = 30000;
	protected GeneralStatisticsVideoResult statisticsResult = null;
	protected VideoInfo videoInfo = null;
	protected int playedCount = 0;
	/**
	 * Name of the current handler's state; switchState compares each requested state against it.
	 */
	protected String state = null;
	protected VideoStateHandler stateHandler = null;
	protected Timer sendTimer = null;
	protected TimerTask sendTask = null;
	protected String playId = null;
	protected String source = null;
	protected String trackerKey = null;
	protected String domain = null;
	protected MetaInfo metaInfo = null;
	protected int loadTimeAtOpen = -1;
	protected IInfoProvider infoProvider = null;
	/**
	 * Latest state passed to changeState; openSuccess replays it when it arrived before open.
	 */
	protected String pendingState = null;
	protected Date lastSendTime = null;
	protected Date lastLongSendTime = null;
	/**
	 * Set by openSuccess and cleared by stopTracking; while false, changeState only records
	 * pendingState and the playing handler starts no timers.
	 */
	protected Boolean opened = false;
	/**
	 * Value given to stopTracking; only ad plays forward it, to buildAdUrl.
	 */
	protected Boolean sendFlag = false;
	protected Boolean closed = false;
	/**
	 * Last URL built by DataSender; it is handed to the next DataSender, and resetPlayer clears
	 * it.
	 */
	protected String sendUrl = null;
	/**
	 * Compared against vopl, adpl, sfpl and lvpl to pick the provider interface, clip tracking and
	 * URL building; other values fall through to the default branches.
	 */
	protected String playType = "vopl";
	private Boolean videoInfoSet = false;
	/**
	 * 1 while active, 0 after setActive(false); non-forced sends return early while it is 0.
	 */
	private int activeFlag = 1;
	/**
	 * Session start, used for the 24-hour reset and for sessionSeconds.
	 */
	private Date startTime = null;
	/**
	 * Events opened by beginEvent, keyed by their integer id until endEvent removes them.
	 */
	private HashMap actions = null;
	private int nextActionId = 1;
	/**
	 * Holds the context weakly; each use calls get() at that moment.
	 */
	private WeakReference<Context> contextRef;

	public PlayLogic(String playId, String source, String trackerKey,
			VideoInfo videoInfo, IInfoProvider infoProvider, String type,
			Context context) {
		contextRef = new WeakReference<Context>(context);
		this.playId = playId;
		this.source = source;
		this.trackerKey = trackerKey;
		// The cookie store domain is the tracker key itself.
		this.domain = trackerKey;
		this.opened = false;
		this.videoInfo = videoInfo;
		this.infoProvider = infoProvider;
		this.state = "initialized";
		// The initial handler is begun here, before open; the first switchState ends it.
		this.stateHandler = new InitialVideoStateHandler(this);
		this.stateHandler.beginHandle("initialized");
		// Backdating both send clocks by their interval lets the first non-forced send and the
		// first providerStop flag fire at once instead of after 5 s or 30 s.
		this.lastSendTime = new Date();
		this.lastSendTime.setTime(this.lastSendTime.getTime() - shortIntervalMs);
		this.lastLongSendTime = new Date();
		this.lastLongSendTime.setTime(this.lastLongSendTime.getTime() - longIntervalMs);

		this.playType = type;
		this.actions = new HashMap();
		this.startTime = new Date();

		TrackerLog.info("Info", this.playId + " is " + this.playType);

		// Runs last because it reads playType, playId, source, trackerKey and videoInfo, all set
		// above.
		initStatistics();
	}

	/*
	 * 功能：设置视频信息。只能设置一次，且视频ID须与原视频ID一致。
	 * 参数：pVideoInfo - 视频信息 返回值：无 更改：更新统计结果中的视频信息
	 */
	public void setVideoInfo(VideoInfo pVideoInfo) {
		// Each failed check only logs and returns, leaving videoInfoSet false so a later call can
		// try again; only a non-null info whose videoId equals the constructor's is accepted, and
		// only once.
		if (!videoInfoSet) {
			if (pVideoInfo == null) {
				TrackerLog.error("Error",
						"[CPlayLogic.setVideoInfo] Parameter pVideoInfo should not be NULL");
				return;
			}
			if (pVideoInfo.videoId == null) {
				TrackerLog.error("Error",
						"[CPlayLogic.setVideoInfo] pVideoInfo->lpszVideoID should not be NULL.");
				return;
			}
			if (statisticsResult.videoInfo.videoId == null) {
				TrackerLog.error("Error",
						"[CPlayLogic.SetVideoInfo] Original VideoID should not be NULL.");
				return;
			}
			if (!pVideoInfo.videoId.equals(statisticsResult.videoInfo.videoId)) {
				TrackerLog.error("Error",
						"[CPlayLogic.setVideoInfo] VideoID conflicts.");
				return;
			}
			// Replaces only the statistics copy; the videoInfo field keeps the constructor's
			// object, which updatePlayedCount and the seeking handler still read.
			this.statisticsResult.videoInfo = pVideoInfo;
			this.videoInfoSet = true;
			return;
		} else {
			TrackerLog
					.error("Error",
							"[CPlayLogic.setVideoInfo] VideoInfo cannot be set more than once.");
			return;
		}
	}

	/*
	 * 功能：更新当前视频总播放次数 参数：无 返回值：当前视频总播放次数 更改：当前视频播放次数加1
	 */
	public int updatePlayedCount() {
		// Play counts persist in CookieStore as one serialized map from videoId to count, so
		// replays of a video build on stored counts. Only the first call per instance touches
		// storage; later calls, including the one from resetPlayer, return the cached value.
		if (this.playedCount == 0) {
			HashMap playCountMap = null;
			int count = 0;
			String pcString = CookieStore.getInstance(this.domain,
					contextRef.get()).get("OTVTRACKERPlayedCountKey");
			if (pcString == null) {
				playCountMap = new HashMap();
				playCountMap.put(this.videoInfo.videoId, 1);
				this.playedCount = 1;
				CookieStore.getInstance(this.domain, contextRef.get()).put(
						"OTVTRACKERPlayedCountKey",
						HashMapSerialize.serialize(playCountMap));
				return this.playedCount;
			} else {
				playCountMap = HashMapSerialize.deserialize(pcString);
				if (playCountMap.containsKey(this.videoInfo.videoId)) {
					// Example: a stored 3 for this video makes playedCount 4 and stores 4.
					this.playedCount = (int) playCountMap
							.get(this.videoInfo.videoId) + 1;
					playCountMap.put(this.videoInfo.videoId, this.playedCount);
				} else {
					int mapSize = playCountMap.size();
					// When a new video arrives and 40 or more entries are stored, one existing
					// entry is removed before the new one is added.
					if (mapSize >= 40) {
						// 记录过多时随机删除一条
						double tmp = Math.random() * mapSize;
						// tmp lies in [0, mapSize), so count ends in 0..mapSize-1; e.g. size 40
						// and tmp 12.7 skips 12 keys and removes the 13th in the map's iteration
						// order.
						count = (int) Math.floor(tmp);
						if (count == mapSize) {
							count--;
						}
						for (Object key : playCountMap.keySet()) {
							if (count > 0) {
								count--;
								continue;
							}
							// The break right after remove ends the for-each before its iterator
							// advances again, so the HashMap's fail-fast check is not hit.
							playCountMap.remove(key);
							break;
						}
					}
					playCountMap.put(this.videoInfo.videoId, 1);
					this.playedCount = 1;
				}
				CookieStore.getInstance(this.domain, contextRef.get()).put(
						"OTVTRACKERPlayedCountKey",
						HashMapSerialize.serialize(playCountMap));
			}
			TrackerLog
					.info("PlayedCount", "PlayedCount:" + this.playedCount);
		} else {
			TrackerLog
					.info("PlayedCount", "PlayedCount:" + this.playedCount);
		}
		return this.playedCount;
	}

	/*
	 * 功能：获取当前播放位置 参数： 返回值：当前播放位置，无法获取时返回-1 更改：无
	 */
	public double getPlayPosition() {
		// The provider must implement the interface matching playType or the cast throws. Shift
		// plays give the shift time's clock time in seconds, e.g. 01:02:03 gives 3723; live plays
		// and a missing provider give -1.
		if (this.infoProvider != null) {
			if ("vopl".equals(this.playType)
					|| "adpl".equals(this.playType)) {
				// position
				return ((IVodInfoProvider) infoProvider).getPosition();
			} else if ("sfpl".equals(this.playType)) {
				Date time = ((IShiftInfoProvider) this.infoProvider)
						.getShiftTime();
				return time.getHours() * 3600 + time.getMinutes() * 60
						+ time.getSeconds();
			}
		}
		return -1;
	}

	/*
	 * 功能：获取当前片段的时长 参数： 返回值：当前片段的时长 更改：无
	 */
	public int getDuration() {
		// Uses the provider's duration, truncated to int, when the meta flag is set and a provider
		// exists; otherwise the meta index. setMetaInfo must have run first.
		if(metaInfo.getFlag()){
			if(infoProvider!=null){
				return (int) infoProvider.getDuration();
			}
		}
		return metaInfo.getIndex();
	}

	/*
	 * 功能：获取视频总时长。 参数： 返回值：VOD/广告：视频总时长；其他：-1 更改：无
	 */
	public double getTotalDuration() {
		// For these play types metaInfo must be a VodMetaInfo.
		if("vopl".equals(this.playType) || "adpl".equals(this.playType)) {
			return ((VodMetaInfo)metaInfo).duration;
		}
		return -1;
	}

	public Date getShiftDate() {
		if("sfpl".equals(this.playType)){
			Date time = ((IShiftInfoProvider) this.infoProvider)
			.getShiftTime();
			// Keeps only the calendar day of the shift time, so updateShiftClip can detect a
			// change of day by comparing these dates.
			return new Date(time.getYear(), time.getMonth(), time.getDate());
		}
		return null;
	}

	/*
	 * 功能：接收开始加载事件。 参数：无 返回值：无 更改：记录加载开始时间，启动发送计时器
	 */
	public void beginLoading() {
		// Calling this again replaces the running send timer.
		this.statisticsResult.loadStartTime = new Date();
		TrackerLog.info("Info", "beginLoading准备初始化数据发送");
		startSendTimer(); // 初始化播放日志发送计时器
	}

	/*
	 * 功能：设置视频元数据 参数：pMetaInfo - 视频元数据 返回值：无 更改：更改当前存储视频元数据的值
	 */
	public void setMetaInfo(MetaInfo pMetaInfo) {
		this.metaInfo = pMetaInfo;
		this.statisticsResult.setMetaInfo(this.metaInfo);
		// Clip views are rebuilt only for VOD and shift plays, the two types the playing handler
		// tracks clips for.
		if ("vopl".equals(this.playType)
				|| "sfpl".equals(this.playType)) {
			this.statisticsResult.initClipViews();
		}
	}

	/*
	 * 功能：设置programId。 参数：val - programId 返回值：无 更改：更新统计结果的programId
	 */
	public void setSourceUrl(String val) {
		// Despite its name it writes programId, overriding the page-derived default from
		// initStatistics.
		this.statisticsResult.programId = val;
	}

	/*
	 * 功能：设置serviceId。 参数：val - serviceId 返回值：无 更改：更新统计结果的serviceId
	 */
	public void setDomain(String val) {
		// Overrides the page-derived serviceId chosen in initStatistics.
		this.statisticsResult.serviceId = val;
	}

	/*
	 * 功能：接收播放初始化完成事件。 参数：无 返回值：无 更改：对播放状态进行更改，如更改为暂停、播放等
	 */
	public void openSuccess() {
		if (!this.opened) {
			this.opened = true;

			// Loading time up to open becomes loadOffset, and loadStatus 0 marks the open as done;
			// a second call only logs.
			this.loadTimeAtOpen = this.getStatistics().getLoadingTime();
			this.statisticsResult.loadStatus = 0;
			this.statisticsResult.loadOffset = this.loadTimeAtOpen;
			
			TrackerLog.info("Info", "opensuccess init timer");
			// A state requested before open is replayed now that isOpened is true; changeState
			// sets pendingState to the same value.
			if (this.pendingState != null && !this.pendingState.isEmpty()) {
				this.changeState(this.pendingState);
				TrackerLog.info("Info", "openSuccess into state:"
						+ this.pendingState);
			}
		} else {
			TrackerLog
					.info("Info",
							"openSuccess function should not be executed more than once.");
		}
	}

	/*
	 * 功能：接收播放结束事件。 参数：无 返回值：无 更改：停止播放统计
	 */
	public void onPlayStopped() {
		int loadingTime = this.getStatistics().getLoadingTime();
		if (loadingTime > 0) {
			// loadOffset is only overwritten by a positive loading time. loadStatus is set before
			// the final forced send so that send carries it.
			this.statisticsResult.loadOffset = loadingTime;
		}
		this.statisticsResult.loadStatus = 1;
		// stopTracking(false) makes the final forced send with sendFlag false, then closes the
		// session.
		this.stopTracking(false);
	}

	/*
	 * 功能：跟踪事件 参数：actionName - 播放过程中触发的事件（如点赞、关注、分享等）名称 category -
	 * 事件类型（如娱乐、综艺、电影等）名称 label - 事件标签（如郭德纲等）名称 value - 事件相关值（如在播放中的第几秒点赞等）
	 * 返回值：成功返回true 更改：增加了一个事件
	 */
	public Boolean traceEvent(String actionName, String category, String label,
			int value) {
		// Null strings log and fail; strings over 32 characters fail without a log, e.g. a
		// 33-character label returns false.
		if (actionName == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.traceEvent] Parameter actionName should not be NULL");
			return false;
		}
		if (category == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.traceEvent] Parameter category should not be NULL");
			return false;
		}
		if (label == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.traceEvent] Parameter label should not be NULL");
			return false;
		}
		if (actionName.length() > 32 || category.length() > 32
				|| label.length() > 32) {
			return false;
		}
		this.statisticsResult.recordAction(actionName, category, label, value);
		return true;
	}

	/*
	 * 功能：开始跟踪一个事件 参数： actionName - 播放过程中触发的事件（如点赞、关注、分享等）名称 category -
	 * 事件类型（如娱乐、综艺、电影等）名称 label - 事件标签（如郭德纲等）名称 value - 事件相关值（如在播放中的第几秒点赞等）
	 * 返回值：正整数表示事件ID，负数表示失败 更改：记录事件开始跟踪时间
	 */
	public int beginEvent(String actionName, String category, String label,
			int value) {
		// Same null and 32-character rules as traceEvent, reported as -1.
		if (actionName == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.beginEvent] Parameter actionName should not be NULL");
			return -1;
		}
		if (category == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.beginEvent] Parameter category should not be NULL");
			return -1;
		}
		if (label == null) {
			TrackerLog
					.error("Error",
							"[CPlayLogic.beginEvent] Parameter label should not be NULL");
			return -1;
		}
		if (actionName.length() > 32 || category.length() > 32
				|| label.length() > 32) {
			return -1;
		}
		ActionInfo ai = new ActionInfo(actionName, category, label, value);
		// endEvent measures the event's length from this start time.
		ai.setTime(new Date());
		// Registered both here, for endEvent's lookup, and as pending in the statistics.
		this.actions.put(this.nextActionId, ai);
		this.statisticsResult.putPendingAction(this.nextActionId, ai);
		// Ids start at 1 and the post-increment returns the current id before advancing, so ids
		// are never reused within an instance.
		return this.nextActionId++;
	}

	/*
	 * 功能：结束事件跟踪 参数：actionId - 某一个事件ID 返回值：成功返回true 更改：记录事件结束时间，计算关注时长
	 */
	public boolean endEvent(int actionId) {
		// Unknown or already ended ids return false. Example: an event begun 2500 ms ago is
		// recorded with distance 2500.
		ActionInfo ai = (ActionInfo) this.actions.get(actionId);
		if (ai != null) {
			long distance = new Date().getTime() - ai.getTime().getTime();
			this.statisticsResult.recordAction(ai, distance);
			this.actions.remove(actionId);
			this.statisticsResult.removePendingAction(actionId);
			return true;
		} else {
			return false;
		}
		
	}

	/*
	 * 功能：发生错误 参数：errorName - 错误名称 返回值：成功返回true 更改：记录错误发生信息
	 */
	public boolean onError(String errorName) {
		// Same null and 32-character limits as the event methods; each accepted name is counted by
		// countEvent.
		if (errorName == null) {
			TrackerLog.error("Error",
					"[CPlayLogic.onError] Parameter errorName should not be NULL");
			return false;
		}
		if (errorName.length() > 32) {
			return false;
		}
		this.statisticsResult.countEvent(errorName);
		return true;
	}

	/*
	 * 功能：定时发送视频日志计时器初始化 参数：无 返回值：无 更改：初始化计时器
	 */
	private void startSendTimer() {
		// Cancelling any earlier timer first keeps one periodic sender per instance.
		if (this.sendTimer != null) {
			this.sendTimer.cancel();
			this.sendTimer = null;
		}
		this.sendTimer = new Timer();
		this.sendTask = new TimerTask() {
			@Override
			public void run() {
				sendPeriodically();
			}
		};

		// Delay 0 and period 60 000 ms: the first run is immediate, then one per minute on the
		// Timer's background thread; sendPeriodically and sendData are synchronized on this
		// instance.
		this.sendTimer.schedule(this.sendTask, 0, 60 * 1000);
	}

	/*
	 * 功能：视频日志初始化 参数：无 返回值：无 更改：视频日志统计参数初始化
	 */
	private void initStatistics() {

		this.statisticsResult = new GeneralStatisticsVideoResult(this.playType);
		Tracker tracker = Tracker.getInstance(this.trackerKey,
				contextRef.get(), "");
		this.statisticsResult.setCookieId(tracker.getCookieID());
		this.statisticsResult.setAppId(this.trackerKey);
		// resetPlayer sets the stored playId again when it replaces playId.
		this.statisticsResult.setPlayId(this.playId);
		this.statisticsResult.setSource(this.source);

		HostingPageInfoProvider pip = new HostingPageInfoProvider(
				contextRef.get());
		// Empty, null or "-" count as unset: serviceId then takes the hosting page class name and
		// programId takes the channel id.
		if ("".equals(this.statisticsResult.serviceId)
				|| this.statisticsResult.serviceId == null
				|| "-".equals(this.statisticsResult.serviceId)) {
			this.statisticsResult.serviceId = pip.getPageClassName();
		}
		this.statisticsResult.channelId = pip.getClassName();
		if ("".equals(this.statisticsResult.programId)
				|| this.statisticsResult.programId == null
				|| "-".equals(this.statisticsResult.programId)) {
			this.statisticsResult.programId = this.statisticsResult.channelId;
		}
		this.statisticsResult.platformVersion = Tracker.getPlatformVersion();
		this.statisticsResult.mediaType = Tracker.getPlaceholder();
		this.statisticsResult.platform = Tracker.getPlatform();
		this.statisticsResult.utcOffsetHours = TimeZoneProvider.getUtcOffsetHours();
		TrackerLog.info("Info",
				"TimeZone is " + this.statisticsResult.utcOffsetHours);
		this.statisticsResult.videoInfo = this.videoInfo;
		// Runs last because updatePlayedCount reads videoInfo and the cookie store.
		this.statisticsResult.playedCount = this.updatePlayedCount();
	}

	/*
	 * 功能：定时发送视频日志 参数：无 返回值：无 更改：定时发送视频日志到服务端
	 */
	private synchronized void sendPeriodically() {
		Date now = new Date();
		// After 24 hours (86 400 000 ms) since startTime, resetPlayer starts a fresh playId and
		// statistics before this send.
		if (this.startTime != null
				&& (now.getTime() - this.startTime.getTime()) > 24 * 60 * 60 * 1000) {
			this.resetPlayer();
		}
		TrackerLog.info("Info", "开始非强制性发送数据");
		this.sendData(false);
	}

	/*
	 * 功能：视频日志发送 参数：pForce - 是否强制发送 返回值：无 更改：记录视频日志发送情况
	 */
	public synchronized void sendData(Boolean pForce) {
		TrackerLog.info("Info", "以强制值为 " + pForce + "发送数据");
		// do/while(false) lets each check break to the single exit; the inactive case returns
		// directly with the same effect.
		do {
			if (statisticsResult == null) {
				break;
			}
			TrackerLog.info("Info", "统计信息存在");

			Date now = new Date();
			// Inactivity blocks only non-forced sends; setActive(false) and stopTracking use
			// forced sends.
			if (pForce == false && this.activeFlag != 1) {
				return;
			}
			if (this.closed) {
				break;
			}
			Boolean allowShortSpan = false;
			// Non-forced sends are limited to one per 5 s, e.g. one 3 s after the last is skipped;
			// a forced send always passes and also resets lastSendTime.
			if (pForce) {
				allowShortSpan = true;
			} else {
				Long timeSpan = now.getTime() - this.lastSendTime.getTime();
				if (timeSpan >= this.shortIntervalMs) {
					allowShortSpan = true;
				}
			}
			if (allowShortSpan == false) {
				break;
			}
			this.lastSendTime = now;
			this.logStatistics();
			// Ad plays build an ad URL carrying sendFlag; other types first fill ended, duration
			// and sessionSeconds.
			if ("adpl".equals(this.playType) == true) {
				DataSender ds = new DataSender(this.sendUrl);
				this.sendUrl = ds.buildAdUrl(this.statisticsResult,
						this.sendFlag);
			} else {
				BounceInfoProvider bip = new BounceInfoProvider();
				// ended stays true for play types with no bounce rule below.
				Boolean isEnd = true;
				if ("vopl".equals(this.playType)) {
					isEnd = bip.isBounce(
							this.statisticsResult.getClipViews(),
							this.statisticsResult.getPlayDuration());
				} else if ("lvpl".equals(this.playType)) {
					isEnd = bip.isShortSession(this.statisticsResult.getPlayDuration());
				} else if ("sfpl".equals(this.playType)) {
					isEnd = bip
							.isShortSessionPrimitive(this.statisticsResult.getPlayDuration());
				}
				this.statisticsResult.ended = isEnd;
				// Duration comes from the provider when present, else the meta index, else 0.
				if(this.infoProvider != null)
					this.statisticsResult.duration = this.infoProvider.getDuration();
				else
				{
					if(this.statisticsResult.getMetaInfo() != null)
						this.statisticsResult.duration = this.statisticsResult.getMetaInfo().getIndex();
					else
						this.statisticsResult.duration = 0.0;
						
				}
				// Counts from startTime, so it restarts after resetPlayer.
				this.statisticsResult.sessionSeconds = (int) (now.getTime() - this.startTime
						.getTime()) / 1000;
				TrackerLog.info("Info", "数据获取过程结束，构造URL，并等待发送");
				Boolean providerStop = false;
				// Example with sends 10 s apart: providerStop comes out true, false, false, true.
				if (now.getTime() - this.lastLongSendTime.getTime() >= this.longIntervalMs) {
					providerStop = true;
					this.lastLongSendTime = now;
				}
				DataSender ds = new DataSender(this.sendUrl);
				this.sendUrl = ds.buildStatisticsUrl(this.statisticsResult, providerStop);
				// When DataSender reports tooLong, the session is reset so the next URL starts
				// from a new playId and no previous URL.
				if(ds.tooLong){
					resetPlayer();
				}
			}
		} while (false);
	}

	/*
	 * 功能：记录视频日志 参数：无 返回值：无 更改：记录视频日志并输出
	 */
	private void logStatistics() {
		// Runs only with a registered listener; it posts the current statistics as readable lines
		// and changes nothing.
		if (Tracker.logPostListener == null) {
			return;
		}
		Tracker.OnLogPost listener = Tracker.logPostListener;
		if (this.statisticsResult.getAppId() != null) {
			listener.onLogPost("App ID AND  Profile ID:"
					+ this.statisticsResult.getAppId());
		}
		VideoInfo vi = this.statisticsResult.videoInfo;
		listener.onLogPost("采样率:" +
		TrackerConfig.getSampleRate());
		listener.onLogPost("视频原始名称:" + vi.contentType);
		listener.onLogPost("视频名称:" + vi.genre);
		listener.onLogPost("频道名称:" + vi.quality);
		listener.onLogPost("网站栏目:" + vi.subcategoryPath);
		listener.onLogPost("专题:" + vi.serviceName);
		listener.onLogPost("标签:" + vi.categoryPath);
		listener.onLogPost("CDN:" + vi.region);
		if (this.statisticsResult.getAppId() != null
				&& this.statisticsResult.getMetaInfo() != null) {
			// The meta index line is posted only when the meta flag is false.
			if (!this.statisticsResult.getMetaInfo().getFlag()) {
				listener.onLogPost("比特率"
						+ this.statisticsResult.getMetaInfo().getIndex());
			}
			listener.onLogPost("帧率："
					+ this.statisticsResult.getMetaInfo().getCount());
		}
		listener.onLogPost("播放次数:" + this.statisticsResult.playedCount);
		listener.onLogPost("加载时间:" + this.statisticsResult.getLoadingTime());
		listener.onLogPost("播放长度:"
				+ Math.round(this.statisticsResult.getPlayDuration()));
		listener.onLogPost("是否播放失败:"
				+ (this.statisticsResult.loadStatus == 0));
		listener.onLogPost("缓冲次数:" + this.statisticsResult.getBufferCount());
		listener.onLogPost("缓冲时长:"
				+ this.statisticsResult.getTotalBufferDuration());
	}

	/*
	 * 功能：停止跟踪 参数：pSend - 发送标志 返回值：无 更改：停止视频日志跟踪，强制发送数据
	 */
	public synchronized void stopTracking(Boolean pSend) {
		// After the first call, closed makes this return at once. The forced send runs before
		// closed is set, because sendData skips closed sessions.
		if (this.closed) {
			return;
		}
		this.sendFlag = pSend;
		// Clearing opened makes later changeState calls only record pendingState.
		this.opened = false;
		this.sendData(true);
		if (this.sendTimer != null) {
			this.sendTimer.cancel();
			this.sendTimer = null;
		}
		if (this.sendTask != null) {
			this.sendTask.cancel();
			this.sendTask = null;
		}
		this.closed = true;
	}

	/*
	 * 功能：更改播放状态 参数：pNewState - 播放器新状态 返回值：无 更改：更改播放状态
	 */
	public void changeState(String pNewState) {
		// The request is always recorded, so a state given before openSuccess is replayed there.
		this.pendingState = pNewState;
		if (this.isOpened()) {
			this.switchState(pNewState);
		}
	}

	/*
	 * 功能：切换播放状态 参数：pState - 播放器新状态 返回值：无 更改：切换播放状态
	 */
	private void switchState(String pState) {
		// Repeating the current state is ignored, and buffering during a seek is dropped, so the
		// seek event is not ended by a buffer notice.
		if (this.state.equals(pState)) {
			return;
		}
		if ("seeking".equals(this.state)
				&& "buffering".equals(pState)) {
			return;
		}
		// The new handler is created first; the old one then ends and the new one begins with the
		// target state, so one state's timers and events stop before the next state's start.
		VideoStateHandler newHandler = VideoStateHandler.create(this, pState);
		this.stateHandler.endHandle(pState);
		this.stateHandler = newHandler;
		this.stateHandler.beginHandle(pState);
		this.state = pState;
	}

	/*
	 * 功能：获取是否已播放状态 参数： 返回值：判断是否已经开始播放 更改：无
	 */
	public Boolean isOpened() {
		return this.opened;
	}

	/*
	 * 功能：获取统计结果 参数： 返回值：统计结果 更改：无
	 */
	public GeneralStatisticsVideoResult getStatistics() {
		return this.statisticsResult;
	}

	/*
	 * 功能：获取发送数据URL 参数： 返回值：发送数据URL 更改：无
	 */
	public String getSendUrl() {
		return this.sendUrl;
	}

	/*
	 * 功能：获取播放类型 参数： 返回值：获取播放类型 更改：无
	 */
	public String getPlayType() {
		return this.playType;
	}

	/*
	 * 功能：增加广告状态信息 参数：pAdvInfo - 一段广告的状态信息 返回值：无 更改：无
	 */
	public synchronized void addAdvStatus(AdvStatusInfo pAdvInfo) {
		// Each added ad status triggers a throttled non-forced send.
		this.statisticsResult.advStatusInfos.add(pAdvInfo);
		this.sendData(false);
	}

	/*
	 * 功能：更新广告状态信息 参数：pAdvID - 某一段广告的ID completed - 广告播放完成情况 返回值：成功或失败 更改：更新广告播放状态信息
	 */
	public boolean updateAdvStatus(String pAdvID, Boolean completed) {
		int len = this.statisticsResult.advStatusInfos.size();
		int i = 0;
		for (i = 0; i < len; ++i) {
			String advId = ((AdvStatusInfo) this.statisticsResult.advStatusInfos.get(i)).advId;
			// The reference test also lets a null id match a null advId; only the first match is
			// updated and sent.
			if (advId == pAdvID || (pAdvID != null && pAdvID.equals(advId))) {
				((AdvStatusInfo) this.statisticsResult.advStatusInfos.get(i)).completed = completed;
				this.sendData(false);
				return true;
			}
		}
		return false;
	}

	/*
	 * 功能：抽样统计缓冲码率 参数：无 返回值：无 更改：更新缓冲码率相关因子（求和与样本有效值）
	 */
	public void addSample() {
		if (this.infoProvider != null) {
			Double value = this.infoProvider.getStartOffset();
			// Only positive start offsets are added, so sumValue and valueCount cover positive
			// samples only; e.g. 2.0, 0 and 4.0 give sum 6.0 over count 2.
			if (value > 0) {
				this.statisticsResult.sumValue += value;
				this.statisticsResult.valueCount++;
			}
		}
	}

	/*
	 * 功能：统计跟踪激活或停止 参数：active - 激活或停止 返回值：无 更改：更新激活与否标志
	 */
	public synchronized void setActive(boolean active) {
		if (active) {
			this.activeFlag = 1;
			// While loadStatus is -1, neither openSuccess nor onPlayStopped has set it, so
			// reactivating restarts the load clock.
			if (this.statisticsResult.loadStatus == -1) {
				this.statisticsResult.loadStartTime = new Date();
			}
		} else {
			this.activeFlag = 0;
			// The time elapsed since loadStartTime is folded into loadOffset, e.g. 1200 plus 800 ms
			// gives 2000. Reactivating restarts loadStartTime.
			if (this.statisticsResult.loadStatus == -1) {
				Date now = new Date();
				int timeSpan = (int) (now.getTime() - this.statisticsResult.loadStartTime
						.getTime());
				timeSpan += this.statisticsResult.loadOffset;
				this.statisticsResult.loadStartTime = null;
				this.statisticsResult.loadOffset = timeSpan;
			}
			// Deactivation forces the send, since activeFlag 0 would block a non-forced one.
			this.sendData(true);
		}
	}

	/*
	 * 功能：重置播放器 参数：无 返回值：无 更改：重置日志对象
	 */
	private void resetPlayer() {
		TrackerLog.info("Info", "重置播放器");
		String newPlayId = UniqueIDGenerator.generate();
		// The new ID also replaces the one stored via setPlayId. playedCount is refreshed before the
		// reset.
		this.playId = newPlayId;
		statisticsResult.setPlayId(newPlayId);
		// Restarting startTime also restarts the 24-hour check and sessionSeconds.
		startTime = new Date();
		this.statisticsResult.playedCount = this
				.updatePlayedCount();
		this.statisticsResult.reset();
		// lastSendTime = now holds off non-forced sends for the next 5 s.
		this.sendUrl = null;
		this.lastSendTime = new Date();
	}
	
	/*
	 * 功能：缓冲开始 参数：无 返回值：无 更改：通知统计结果缓冲开始
	 */
	public void onBuffering() {
		statisticsResult.enable();
	}
	
	/*
	 * 功能：缓冲结束 参数：无 返回值：无 更改：通知统计结果缓冲结束
	 */
	public void onBufferingEnd() {
		statisticsResult.disable();
	}
}
