/*
 * Measures playback while the player is in the playing state. beginHandle starts play timing and,
 * for VOD and shift plays, polls the position to credit clips with the fraction played; endHandle
 * stops play timing and the timers and credits the last segment. Timer callbacks run on their own
 * threads and share lastPosition, currentClip and lastReportTime with the handler, and nothing
 * starts while the play is not opened.
 */
package com.dralador.tracker.core;

import com.dralador.tracker.util.TrackerLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * While playing, three timers run starting now: clip progress for vopl and sfpl every 100 ms,
 * and segment duration and buffer samples every 60 s.
 */
public class PlayingVideoStateHandler extends VideoStateHandler {
	/**
	 * At a 100 ms poll, a forward step below maxClipGap counts as continuous play.
	 */
	private final int progressPollIntervalMs = 100;
	private final int reportIntervalMs = 1000;
	private final int bufferIntervalMs = 1000;
	private Timer clipTimer = null;
	private Timer progressTimer = null;
	private Timer bufferTimer = null;
	private ClipView currentClip = null;
	private double lastPosition = 0.0;
	private Date lastShiftDate = null;
	/**
	 * Largest forward move, in position units, credited as played rather than treated as a jump;
	 * e.g. 0.3 is credited, 2.0 is not.
	 */
	private double maxClipGap = 0.5;
	private Date lastReportTime = new Date();

	public PlayingVideoStateHandler(PlayLogic playLogic) {
		super(playLogic);
		this.begun = false;
		this.ended = false;
	}

	/*
	 * 功能：播放状态开始 参数：state - 播放状态 返回值：无 更改：启动计时器
	 */
	@Override
	public void beginHandle(String state) {
		TrackerLog.info("Info", "Playing状态开始");
		super.beginHandle(state);
		// endHandle checks the same flag before stopping timers and crediting the segment.
		if (!this.playLogic.isOpened()) {
			return;
		}
		this.playLogic.getStatistics().startPlayTiming();
		if (!"lvpl".equals(this.playLogic.getPlayType())
				&& !"adpl".equals(this.playLogic.getPlayType())) {
			// Seeds position and clip so the first poll measures from here, not from 0.
			this.lastPosition = this.playLogic.getPlayPosition();
			this.currentClip = this.playLogic.getStatistics().getClipAtTime(
					this.lastPosition);
			this.clipTimer = new Timer();

			TimerTask clipTask = null;
			if ("vopl".equals(this.playLogic.getPlayType())) {
				clipTask = new TimerTask() {
					@Override
					public void run() {
						try {
							updateClip();
						} catch (Exception e) {
							// A failing VOD clip update cancels all timers, so it does not repeat
							// on every poll.
							stopTimers();
							e.printStackTrace();
						}
					}
				};
			} else if ("sfpl".equals(this.playLogic.getPlayType())) {
				clipTask = new TimerTask() {

					@Override
					public void run() {
						updateShiftClip();
					}
				};
				// If shiftDate is null, the first shift update fills it in.
				this.lastShiftDate = this.playLogic.getStatistics().shiftDate;
			}

			this.clipTimer.schedule(clipTask, 0, progressPollIntervalMs);
		}
		this.lastReportTime = new Date();

		this.progressTimer = new Timer();
		this.progressTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				reportProgress();
			}
		}, 0, 60 * 1000);

		this.bufferTimer = new Timer();
		this.bufferTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				sampleBuffer();
			}
		}, 0, 60 * 1000);
	}

	/*
	 * 功能：报告当前播放位置 参数： 返回值： 更改：更新播放进度日志记录（段）
	 */
	private void reportProgress() {
		Date now = new Date();
		int currentDur = this.playLogic.getDuration();
		// The millisecond gap is divided as a long, so span is whole seconds: 60 999 ms gives
		// 60.0.
		double span = (now.getTime() - this.lastReportTime.getTime()) / 1000;
		this.playLogic.getStatistics().addSegmentDuration(currentDur, span);
		this.lastReportTime = now;
	}

	/*
	 * 功能：抽样统计缓冲码率 参数： 返回值：无 更改：更新缓冲码率相关因子（求和与样本有效值）
	 */
	private void sampleBuffer() {
		this.playLogic.addSample();
	}

	/*
	 * 功能：更新当前录播段片段 参数： 返回值： 更改：更新播放进度日志记录
	 */
	private void updateClip() {
		double position = this.playLogic.getPlayPosition();
		ClipView curClip = this.playLogic.getStatistics().getClipAtTime(
				position);
		if (curClip != null) {
			advanceClips(position, curClip);
			this.currentClip = curClip;
			this.lastPosition = position;
		}
	}

	/*
	 * 功能：更新当前时移段片段 参数： 返回值： 更改：更新播放进度日志记录
	 */
	private void updateShiftClip() {
		Date now = this.playLogic.getShiftDate();
		double position = this.playLogic.getPlayPosition();
		ClipView curClip = this.playLogic.getStatistics().getClipAtTime(
				position);
		if (curClip != null) {
			// With no stored day, the first poll records the day and the starting minute, e.g.
			// position 3723 gives clipOffset 62.
			if (this.lastShiftDate == null) {
				this.playLogic.getStatistics().shiftDate = now;
				this.playLogic.getStatistics().clipOffset = (int) Math
						.floor(this.playLogic.getPlayPosition() / 60);
			} else if (now.getTime() != this.lastShiftDate.getTime()) {
				this.playLogic.sendData(false);
				this.playLogic.getStatistics().initClipViews();
				this.playLogic.getStatistics().shiftDate = now;
			} else {
				advanceClips(position, curClip);
			}
			this.lastShiftDate = now;
			this.currentClip = curClip;
			this.lastPosition = position;
		}
	}

	/*
	 * 功能：片段日志更新 参数： position - 当前播放位置 curClip - 当前段 返回值： 更改：播放段日志更新
	 */
	private void advanceClips(double position, ClipView curClip) {
		double diff = 0.0;
		// Backward moves and jumps of maxClipGap or more, as after a seek, credit nothing.
		if (position > this.lastPosition
				&& position - this.lastPosition < this.maxClipGap) {
			double clipInterval = this.playLogic.getStatistics()
					.getClipInterval();
			if (clipInterval < 0.01) {
				return;
			}
			int count = 1;
			if (this.currentClip == null) {
				return;
			} else if (curClip.getClipId() == this.currentClip.getClipId()) {
				// Within one clip the fraction moved is added, e.g. interval 10 and 12.0 to 12.1
				// adds 0.01.
				curClip.addPlayed((position - this.lastPosition) / clipInterval);
			} else {
				// Crossing clips, interval 10: from 19.8 in clip 1 to 20.1 in clip 2 adds 0.02 to
				// clip 1 and 0.01 to clip 2; clips strictly between get a full 1.0.
				diff = (this.currentClip.getClipId() + count) * clipInterval
						- this.lastPosition;
				this.currentClip.addPlayed(diff / clipInterval);
				diff = position - curClip.getClipId() * clipInterval;
				curClip.addPlayed(diff / clipInterval);
				count = this.currentClip.getClipId() + 1;
				while (count < curClip.getClipId()) {
					ClipView clip = this.playLogic.getStatistics().getClipAt(
							count);
					if (clip != null) {
						clip.addPlayed(1.0);
					}
					count++;
				}
			}
		}
	}

	/*
	 * 功能：播放状态结束 参数：state - 播放状态 返回值：无 更改：停止计时器
	 */
	@Override
	public void endHandle(String state) {
		TrackerLog.info("Info", "Playing状态结束");
		super.endHandle(state);
		if (!this.playLogic.isOpened()) {
			return;
		}
		// The closing segment uses the same whole-second span since the last report, so time after
		// the last minute tick is still credited.
		this.playLogic.getStatistics().stopPlayTiming();
		stopTimers();
		Date now = new Date();
		int currentDur = this.playLogic.getDuration();
		double span = (now.getTime() - this.lastReportTime.getTime()) / 1000;
		this.playLogic.getStatistics().addSegmentDuration(currentDur, span);
		this.lastReportTime = now;
	}

	/*
	 * 功能：停止计时器 参数： 返回值：无 更改：停止计时器
	 */
	private void stopTimers() {
		if (this.clipTimer != null) {
			this.clipTimer.cancel();
			this.clipTimer = null;
		}
		if (this.progressTimer != null) {
			this.progressTimer.cancel();
			this.progressTimer = null;
		}
		if (this.bufferTimer != null) {
			this.bufferTimer.cancel();
			this.bufferTimer = null;
		}
	}

}
