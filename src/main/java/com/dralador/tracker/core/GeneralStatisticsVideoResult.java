/*
 * Collects per-play statistics for one video session: play timing, buffering stalls, user actions,
 * event counts, ad status and a per-clip view array over the timeline. The constructor's play mode
 * decides how clips work: "vopl" derives the clip length from the duration in metaInfo, "sfpl"
 * uses fixed 60-second clips with a sliding clipOffset, and "lvpl" has no clips. Callers set
 * metaInfo before initClipViews, and initClipViews before getClipAtTime. Timing runs through
 * startPlayTiming and stopPlayTiming, which add milliseconds to accumulatedPlayTime.
 * pendingActions and the buffer clear in reset are guarded by lock.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.entity.ActionInfo;
import com.dralador.tracker.entity.MetaInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.tools.StopWatch;
import com.dralador.tracker.util.TrackerLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeneralStatisticsVideoResult {
	private final int maxHistorySeconds = 60;

	// {{ 片段统计视图
	private double clipInterval = -1;
	private MetaInfo metaInfo = null;
	private ClipView[] clipViews = null;

	/**
	 * Clip index, in absolute clipInterval units, held by clipViews[0] in "sfpl" mode;
	 * getClipAtTime lowers it when playback moves before the first clip.
	 */
	public Date shiftDate = null;
	public int clipOffset = 0;
	// }}

	// {{ 计时信息
	private Date playStartTime = null;
	/**
	 * Milliseconds of finished play spans; getPlayDuration divides by 1000 to report seconds.
	 */
	private double accumulatedPlayTime = 0;
	private Boolean playing = false;
	// }}

	// {{ 缓冲信息
	private ArrayList bufferDurations = null;
	private ArrayList bufferTimes = null;
	// }}

	private String cookieId = null;
	private int scale = 0;
	private String playId = null;
	private String source = null;
	private String appId = null;

	private HashMap segmentDurations = null;
	private ArrayList<ActionInfo> actions = null;
	/**
	 * Keyed by sequence number; only touched under lock, and merged into the result of
	 * getAllActions with elapsed time as position.
	 */
	private HashMap pendingActions = null;
	private HashMap eventCounts = null;
	public Boolean ended = false;

	public VideoInfo videoInfo = null;
	public int loadOffset = 0;

	public int serialNumber = 0;
	public int sessionSeconds = 0;

	public int loadStatus = -1;

	public String programId = null;
	public String channelId = null;
	public String serviceId = null;
	public int utcOffsetHours = 0;
	public String platform = null;

	public double duration = 0;
	public double sumValue = 0;
	public int valueCount = 0;

	public String ispName = "-";

	public String platformVersion = null;
	public String mediaType = null;
	public int playedCount = 1;
	
	private String playMode = "vopl";
	
	public ArrayList advStatusInfos = null;

	
	
	private StopWatch stopWatch=null;
	
	public GeneralStatisticsVideoResult(String playMode) {
		bufferDurations = new ArrayList();
		bufferTimes = new ArrayList();
		playing = false;
		playStartTime = new Date();
		accumulatedPlayTime = 0;
		clipInterval = -1;
		segmentDurations = new HashMap();
		actions = new ArrayList();
		pendingActions = new HashMap();
		eventCounts = new HashMap();
		advStatusInfos = new ArrayList();
		metaInfo = null;
		this.playMode = playMode;
		
		// Only "sfpl" gets an interval here; "vopl" sets it later in initClipViews.
		if("sfpl".equals(playMode)){
			clipInterval = 1 * 60;
		}

		stopWatch=new StopWatch();
	}

	

	public AdvStatusInfo getAdvStatusInfo(String advId) {
		if (advStatusInfos == null) {
			return null;
		}

		for (AdvStatusInfo info : (ArrayList<AdvStatusInfo>) advStatusInfos) {
			// Matches by reference first, so a null advId finds an entry whose advId is also null.
			if (info.advId == advId || (advId != null && advId.equals(info.advId))) {
				return info;
			}
		}

		return null;
	}

	public ClipView getClipAtTime(double playTime) {


		if ("lvpl".equals(playMode)) {
			
			return null;
		}
		
		if ("vopl".equals(playMode)) {
			// For example, a duration of 600 with 200 clips gives 3-second clips, so playTime 7.5
			// falls in clip 2.
			int clipIndex = (int) Math.floor(playTime / clipInterval);
			// clipIndex equal to the length is let through on purpose and handled just below.
			if (clipIndex < 0 || clipIndex > clipViews.length) {
				return null;
			}

			// A position one past the last clip is accepted only within 10 seconds of the duration,
			// which initClipViews treats as the total length. Such a position maps to the last
			// clip.
			if (clipIndex == clipViews.length) {
				double totalTime = ((VodMetaInfo) metaInfo).duration;
				if (totalTime == 0) {
					return null;
				}

				if (Math.abs(playTime - totalTime) < 10) {
					return clipViews[clipIndex - 1];
				}
			} else {
				return clipViews[clipIndex];
			}

			return null;

		}

		if ("sfpl".equals(playMode)) {
			
			// For example, with clipInterval 60 and clipOffset 0, playTime 1900 gives clipIndex 31
			// and fixedIndex 31, which is past the initial 30 slots.
			int clipIndex=(int) Math.floor(playTime / clipInterval);		
			int fixedIndex=clipIndex-clipOffset;

			if(fixedIndex>=0 && fixedIndex<clipViews.length){
				return clipViews[fixedIndex];
			}
			
			// Playback moved before the first stored clip: the existing views are shifted right by
			// the gap and clipOffset becomes this clipIndex, so the requested clip sits at slot 0.
			// The slots opened at the front are not filled with ClipView objects here.
			if(fixedIndex<0){
				int offset=Math.abs(fixedIndex);
				int length=clipViews.length+offset;
				ClipView[] newViews=new ClipView[length];
				
				for(int newIndex=offset;newIndex<length;newIndex++){
					int oldIndex=newIndex-offset;
					if(oldIndex<clipViews.length){
						newViews[newIndex]=clipViews[oldIndex];
					}
					else{
						break;
					}
				}
				
				clipViews=newViews;
				clipOffset=clipIndex;
				
				return clipViews[0];
			}
			
			// Growth is capped at 1440 clips, 24 hours at 60 seconds each. The new array has
			// fixedIndex+30 slots and keeps old views at their indexes. The added slots are not
			// filled with ClipView objects here.
			if(clipIndex<24*60){
				ClipView[] newClipViews=new ClipView[fixedIndex+30];
				for(int i=0;i<clipViews.length;i++){
					newClipViews[i]=clipViews[i];
				}

				clipViews=newClipViews;
				
				return clipViews[fixedIndex];
			}			
			
			return null;
						
		}
		

		return null;
	}

	public ClipView getClipAt(int clipIndex) {
		if (clipViews == null || clipIndex < 0 || clipIndex >= clipViews.length) {
			return null;
		}

		return clipViews[clipIndex];
	}

	public String getPlayMode() {
		return playMode;
	}

	public String getPlayId() {
		return this.playId;
	}

	public void setPlayId(String value) {
		this.playId = value;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getCookieId() {
		return this.cookieId;
	}

	public void setScale(int num) {
		this.scale =num;
	}

	public int getScale() {
		return this.scale;
	}

	public void setCookieId(String value) {
		this.cookieId = value;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String value) {
		this.appId = value;
	}

	public double getClipInterval() {
		return clipInterval;
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(MetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	/**
	 * Sums durations per segment index; a repeated index adds to the stored value instead of
	 * replacing it.
	 */
	public void addSegmentDuration(int index, double duration) {
		if (segmentDurations.containsKey(index)) {
			segmentDurations.put(index, (Double) segmentDurations.get(index) + duration);
		} else {
			segmentDurations.put(index, duration);
		}
	}

	public HashMap getSegmentDurations() {
		return segmentDurations;
	}

	public void putPendingAction(int sequenceNo, ActionInfo info) {

		synchronized (lock) {
			pendingActions.put(sequenceNo, info);
		}
	}

	public void removePendingAction(int sequenceNo) {
		synchronized (lock) {
			pendingActions.remove(sequenceNo);
		}
	}

	public void recordAction(ActionInfo info, long position) {
		recordAction(info.getFirstKey(), info.getSecondKey(), info.getThirdKey(), info.getSequenceNo(), position);
	}

	public void recordAction(String firstKey, String secondKey, String thirdKey, int sequenceNo, long position)
	{

		ActionInfo info = new ActionInfo(firstKey, secondKey, thirdKey, sequenceNo, position);

		// A matching entry is replaced by the new one, moved to the end, with sendCount one higher
		// and positions summed. For example, positions 120 and 30 give 150.
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i).matches(info)) {
				info.setSendCount(actions.get(i).getSendCount() + 1);
				info.setPosition(actions.get(i).getPosition() + position);

				actions.remove(i);
				actions.add(info);

				return;
			}
		}

		actions.add(info);
	}

	public void recordAction(String firstKey, String secondKey, String thirdKey, int sequenceNo)
	{
		ActionInfo info = new ActionInfo(firstKey, secondKey, thirdKey, sequenceNo);

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i).matches(info)) {

				info.setSendCount(actions.get(i).getSendCount() + 1);

				actions.remove(i);
				actions.add(info);

				return;
			}
		}

		actions.add(info);
	}

	public ArrayList getAllActions() {
		// Works on a copy so that merging pending entries leaves actions unchanged. The pending
		// ActionInfo objects themselves get their position and sendCount overwritten.
		ArrayList result = new ArrayList(actions);

		synchronized (lock) {
			// 返回已记录的操作和pending列表中一样属性的操作合并起来的数组，以position作为播放时间传回
			Iterator iter = pendingActions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				ActionInfo info = (ActionInfo) entry.getValue();
				// Milliseconds from the action's own time to now become its position.
				long timeSpan = new Date().getTime() - info.getTime().getTime();
				info.setPosition(timeSpan);

				boolean found = false;
				for (int i = 0; i < result.size(); i++) {
					if (((ActionInfo) result.get(i)).matches(info)) {
						found = true;

						info.setSendCount(((ActionInfo) result.get(i)).getSendCount() + 1);
						info.setPosition(((ActionInfo) result.get(i)).getPosition() + timeSpan);

						result.remove(i);
						result.add(info);

						break;
					}
				}

				if (found == false) {
					result.add(info);
				}
			}

			return result;
		}
	}

	public void countEvent(String event) {
		// Any exception from the counting is swallowed, so a bad stored value leaves the count as
		// it was.
		try {
			if (eventCounts.containsKey(event)) {
				int count = ((Integer) eventCounts.get(event)).intValue();
				count++;
				eventCounts.put(event, count);
			} else {
				eventCounts.put(event, 1);
			}
		} catch (Exception e) {

		}
	}

	public HashMap getEventCounts() {
		return eventCounts;
	}

	public void addBufferDuration(double duration) {
		bufferDurations.add(duration);
		bufferTimes.add(new Date());
	}

	public void extendLastBuffer(double duration) {
		if (bufferDurations == null) {
			return;
		}

		// With no recorded stall there is nothing to extend. bufferTimes keeps the first stall's
		// time.
		if (bufferDurations.size() > 0) {
			int index=bufferDurations.size() - 1;
			double lastDuration=(Double)bufferDurations.get(index);
			double newValue=duration+lastDuration;
			bufferDurations.set(index,newValue);
		}
	}

	public ArrayList getBufferDurations() {
		return bufferDurations;
	}

	public int getBufferCount() {
		return FluencyInfoProvider.countEntries(bufferDurations);
	}

	public int getBufferCountAt(int minutes) {
		return FluencyInfoProvider.countRecent(bufferTimes,minutes);
	}

	
	
	public int getBufferDurationAt(int count){
		return (int)Math.ceil(FluencyInfoProvider.sumRecent(bufferDurations,count));
	}
	
	//获取总的卡顿时间
	public int getTotalBufferDuration(){
		return (int)Math.ceil(FluencyInfoProvider.sumValues(bufferDurations));
	}
	
	/**
	 * Fresh lists replace the old ones, so lists handed out earlier by getBufferDurations stop
	 * tracking new stalls.
	 */
	public void resetBuffers() {
		bufferDurations=null;
		bufferTimes=null;
		bufferDurations=new ArrayList();
		bufferTimes=new ArrayList();
	}

	public int getFluencyScore() {
		
		return FluencyInfoProvider.getFluencyScore(bufferDurations, getPlayDuration());
	}

	public int getStickScore(int minute)
	{
		
		int recentCount=FluencyInfoProvider.countRecent(bufferTimes, minute);
		int playDuration = getPlayDuration();
		// The window is capped at the play time so far. For example, minute 5 with 200 seconds
		// played gives 200, not 300.
		double validDuration=(minute*60)>=playDuration?playDuration:(minute*60);
				
		return FluencyInfoProvider.getStickScore(bufferDurations,recentCount,validDuration);
	}

	public ClipView[] getClipViews() {
		return clipViews;
	}

	
	
	/**
	 * Builds clipViews once. "vopl" splits the duration into 50, 100 or 200 clips by length. "sfpl"
	 * starts with 30 clips that getClipAtTime grows.
	 */
	public void initClipViews() {
		
		if ("lvpl".equals(playMode)) {
			return;
		}
		
		if("vopl".equals(playMode)){
			if (metaInfo == null) {
				TrackerLog.error("Error", "metaData should not be NULL");
				return;
			}
			
			double totalTime = ((VodMetaInfo) metaInfo).duration;	
			// A second call leaves existing views untouched; reset nulls clipViews first so the
			// call rebuilds them.
			if(clipViews!=null){
				return;
			}

			// The floor keeps clipInterval above zero, so later divisions in getClipAtTime stay
			// finite.
			if (totalTime < 0.1) {
				totalTime = 0.1;
			}
	
			int clipCount = 50;
	
			// For example, 300 seconds is not under 5*60, so it gets 100 clips of 3 seconds each.
			if (totalTime < 5 * 60) {
				clipCount = 50;
			} else if (totalTime < 10 * 60) {
				clipCount = 100;
			} else {
				clipCount = 200;
			}
	
			clipInterval = totalTime / clipCount;
			clipViews =new ClipView[clipCount];
	
			for (int i = 0; i < clipCount; i++) {
				clipViews[i] = new ClipView(i);
			}
		}
		
		if("sfpl".equals(playMode)){

			int clipCount=30;			
			clipViews=new ClipView[clipCount];
			for(int index=0;index<clipCount;index++){
				clipViews[index]=new ClipView(index);
			}
			
		}
		
	}

	
	
		
	/**
	 * Guards pendingActions and the buffer clear in reset.
	 */
	private Object lock = new Object();

	public void startPlayTiming() {
		// A second start while playing is ignored, so the running span is not restarted.
		if (playing) {
			return;
		}

		playing = true;
		playStartTime = new Date();
		stopWatch.reset();
		stopWatch.start();
		
		TrackerLog.info("Info", "开始播放计时");
	}

	public void stopPlayTiming() {

		if (!playing) {
			return;
		}

		Date stopTime = new Date();
		stopWatch.stop();
		// The wall-clock span is checked against the stopwatch. A negative span (clock set back)
		// or one differing from the stopwatch by more than 100% of it is replaced by the stopwatch
		// value. For example, 5000 against 2000 gives 3000/2000 = 1.5, so 2000 is used.
		double timeSpan = stopTime.getTime() - playStartTime.getTime();
		
		if(timeSpan<0){
			timeSpan=stopWatch.getElapsed();
		}
		else{			
			double watchTime=stopWatch.getElapsed();
			if(Math.abs(timeSpan-watchTime)/stopWatch.getElapsed()>1)
			{
				timeSpan=stopWatch.getElapsed();
			}
		}
		
		accumulatedPlayTime += timeSpan;

		playing = false;

		TrackerLog.info("Info", "结束播放计时");
	}

	public int getPlayDuration() {
		if (!playing) {
			TrackerLog.info("Info", "获取播放时长，目前状态不是Playing");
			return (int) Math.round(accumulatedPlayTime / 1000);
		} else {
			TrackerLog.info("Info", "获取播放时长，目前状态：Playing");
			Date nowTime = new Date();
			// The running span gets the same wall-clock check as in stopPlayTiming, is added to
			// the finished spans, and the sum is rounded to whole seconds.
			double playTime = nowTime.getTime() - playStartTime.getTime();
			double watchTime=stopWatch.getElapsed();

					
			if(playTime<0){
				playTime=watchTime;
			}
			else{			
				if(Math.abs(playTime-watchTime)/watchTime >1)
				{
					playTime=watchTime;
				}
			}
			playTime+=accumulatedPlayTime;
			
			
			return (int) Math.round(playTime / 1000);
		}

	}

	public void reset() {

		serialNumber = 0;
		synchronized (lock) {
			bufferDurations.clear();
		}
		bufferTimes.clear();
		synchronized (lock) {
			pendingActions.clear();
		}
		actions.clear();
		eventCounts.clear();
		loadOffset = 0;
		segmentDurations.clear();
		sumValue = 0;
		valueCount = 0;
		
		advStatusInfos.clear();

		// While playing, timing is stopped and restarted around the zeroing, so the span already
		// running is dropped rather than carried into the new total.
		if (playing) {
			stopPlayTiming();
			accumulatedPlayTime = 0;
			startPlayTiming();
		} else {
			accumulatedPlayTime = 0;
		}

		// Views are rebuilt only if they had been built; an uninitialised result stays without
		// views.
		if (clipViews != null) {
			clipViews = null;
			initClipViews();
		}

	}

	/**
	 * While loadStatus is -1 and loadStartTime is set, the milliseconds since loadStartTime are added to
	 * loadOffset.
	 */
	public int getLoadingTime(){
		
		
		if(loadStatus==-1){
		
			if(loadStartTime!=null){
				Date now = new Date();
				return loadOffset + ((int) (now.getTime() - loadStartTime.getTime()));
			}
			else{
				return loadOffset;
			}
		}				
		else
		{
			return loadOffset;
		}
	}

	/**
	 * Returns 1 as soon as any ad entry is not completed, else 0.
	 */
	public int hasUnfinishedAdv() {
		int count = advStatusInfos.size();

		for (int i = 0; i < count; i++) {
			if (((AdvStatusInfo) advStatusInfos.get(i)).completed == false) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Gives the videoId of the first uncompleted ad, or "-" when all are completed or the list is
	 * empty.
	 */
	public String getUnfinishedAdvName() {
		int count = advStatusInfos.size();

		for (int i = 0; i < count; i++) {
			if (((AdvStatusInfo) advStatusInfos.get(i)).completed == false) {
				return ((AdvStatusInfo) advStatusInfos.get(i)).video.videoId;
			}
		}

		return "-";
	}

	public double getAverageValue() {

		if (valueCount > 0) {
			return sumValue / valueCount;
		}
		return 0;
	}

	// 字段格式：来源~影片分类~专辑~标签~导演~演员~语言~区域~年份~简介~
	public String toInfoString() {
		// A missing videoInfo yields ten dashes, the same shape as ten empty fields.
		if (videoInfo == null) {
			return "-~-~-~-~-~-~-~-~-~-~";
		}

		String result = "";

		result += valueOrDash(videoInfo.sourceName) + "~";
		result += valueOrDash(videoInfo.categoryName) + "~";
		result += valueOrDash(videoInfo.albumName) + "~";
		result += valueOrDash(videoInfo.tagName) + "~";
		result += valueOrDash(videoInfo.directorName) + "~";
		result += valueOrDash(videoInfo.actorName) + "~";
		result += valueOrDash(videoInfo.language) + "~";
		result += valueOrDash(videoInfo.area) + "~";
		result += valueOrDash(videoInfo.year) + "~";
		result += valueOrDash(videoInfo.summary) + "~";

		return result;
	}

	private String valueOrDash(String value) {
		if (value == null || value.isEmpty())
			return "-";
		return value;

	}

	public Date loadStartTime=null;

	
	
	private boolean enabled = true;

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
