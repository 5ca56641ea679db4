/*
 * Builds URL query strings of playback and ad statistics from a GeneralStatisticsVideoResult and
 * its VideoInfo, and queues them for posting to every URL that TrackerConfig lists. Each build
 * method appends key=value pairs and passes most values through encodeValue, which turns null or
 * empty into "-" and URL-encodes the rest as UTF-8. When an app id is present, sendToAll runs on
 * the cached executor and starts one postData task per configured URL, and then serialNumber is
 * advanced. The statistics query is queued whenever an app id is present, while the ad query is
 * queued only if it also differs from url outside its sn value. After every enabled statistics
 * build, resetBuffers is called and loadOffset is zeroed, whether or not anything was sent.
 */
package com.dralador.tracker.core;

import android.util.Log;

import com.dralador.tracker.Tracker;
import com.dralador.tracker.config.TrackerConfig;
import com.dralador.tracker.entity.ActionInfo;
import com.dralador.tracker.entity.NewInfo;
import com.dralador.tracker.entity.VideoInfo;
import com.dralador.tracker.entity.VodMetaInfo;
import com.dralador.tracker.provider.NewInfoProvider;
import com.dralador.tracker.util.NetUtil;
import com.dralador.tracker.util.StringCompresser;
import com.dralador.tracker.util.ThreadManager;
import com.dralador.tracker.util.TrackerLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DataSender {
  private static final String TAG = "DataSender";
  /**
   * Twenty symbols that buildClipString uses to write one view's played seconds as one character.
   * Index n stands for n seconds, so the values 0 to 19 map directly and anything at or above 20
   * is clamped to the last entry.
   */
  private static final String[] DIGITS = new String[] {
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J"
  };

  /**
   * Earlier query that isSameData compares against and that buildStatisticsUrl searches for its
   * old pt value. Only the constructor sets it, and both build methods return it unchanged when
   * statistics are disabled.
   */
  private String url = null;
  //cv 字段长度超过 200 时置为 true
  public boolean tooLong = false;
  public DataSender(String url) {
    this.url = url;
  }

  /**
   * When statistics are disabled it returns the stored url untouched. Otherwise it builds a query
   * that starts with "?" and returns it whether or not it was queued.
   */
  public String buildStatisticsUrl(final GeneralStatisticsVideoResult statistics, Boolean couldSend) {
    if (!statistics.isEnabled()) {
      return this.url;
    }

    // Becomes true only when an app id is appended, and it gates the send at the end.
    boolean isValid = false;

    TrackerLog.info("Info","prepare to data send...");

    StringBuilder sb = new StringBuilder();

    sb.append("?");
    //版本号
    sb.append("ver=" + encodeValue(TrackerConfig.getApiVersion()));
    sb.append("&");

    TrackerLog.info("Info","app id is:" + statistics.getAppId());
    if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
      sb.append("appid=" + encodeValue(statistics.getAppId()));
      sb.append("&");
      isValid = true;
    }

    String playmode = statistics.getPlayMode();

    // Needs a non-null videoInfo, whose title is sent under the key cmd.
    sb.append("cmd=" + encodeValue(statistics.videoInfo.title));
    sb.append("&");
    //服务器定时采样率
    sb.append("sr=" + formatDecimal(TrackerConfig.getSampleRate(), 2));
    sb.append("&");
    //数据包编号
    sb.append("sn=" + encodeValue(statistics.serialNumber + ""));
    sb.append("&");
    TrackerLog.info("Info","serialNumber = " + statistics.serialNumber);
    sb.append("uid=" + encodeValue(statistics.getCookieId()));
    sb.append("&");

    sb.append("pid=" + encodeValue(statistics.getPlayId()));
    sb.append("&");

    // vopl adds both the clip string and vr, the share of views with positive played seconds. sfpl
    // adds only the clip string, and other modes send neither.
    if ("vopl".equals(statistics.getPlayMode())) {
      String clipString = buildClipString(statistics);
      // The length is checked before URL encoding, so an offset "3~" plus 198 compressed
      // characters makes 200 and does not set the flag. Nothing in this class clears the flag
      // again.
      if (clipString.length () > 200) { this.tooLong = true; }
      sb.append("cv=" + encodeValue(clipString));
      sb.append("&");

      sb.append("vr=" + encodeValue(String.valueOf(getPositiveRatio(statistics))));
      sb.append("&");
    } else if ("sfpl".equals(statistics.getPlayMode())) {
      String clipString = buildClipString(statistics);
      if (clipString.length () > 200) { this.tooLong = true; }
      sb.append("cv=" + encodeValue(clipString));
      sb.append("&");
    }

    //加载时长
    sb.append("lt=" + statistics.getLoadingTime() / 1000);
    sb.append("&");
    TrackerLog.info("Info","LoadingTime = " + statistics.getLoadingTime());

    sb.append("ff=" + encodeValue(String.valueOf(getQualityLevel(statistics))));
    sb.append("&");

    sb.append("tpt=" + encodeValue(String.valueOf(statistics.sessionSeconds)));
    sb.append("&");

    // Stall count and total stall duration are sent only when an app id is present.
    if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
      sb.append("st=" + encodeValue(String.valueOf(statistics.getBufferCount())));
      sb.append("&");

      sb.append("sd=" + encodeValue(String.valueOf(statistics.getTotalBufferDuration())));
      sb.append("&");
    }

    if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
      // rst is the buffer count at the configured send interval step, and that count is then
      // passed back in as the argument that gives rsd.
      int rsSegments = statistics.getBufferCountAt(TrackerConfig.getSendIntervalStep());
      sb.append("rst=" + rsSegments);
      sb.append("&");
      sb.append("rsd=" + statistics.getBufferDurationAt(rsSegments));
      sb.append("&");
    }

    sb.append("b=" + (statistics.ended ? "1" : "0"));
    sb.append("&");

    sb.append("tz=" + encodeValue(String.valueOf(statistics.utcOffsetHours)));
    sb.append("&");

    VideoInfo videoInfo = statistics.videoInfo;

    //videoId
    sb.append("vd=" + encodeValue(videoInfo.videoId));
    sb.append("&");

    sb.append("von=" + encodeValue(videoInfo.genre));
    sb.append("&");

    //n
    sb.append("n=" + encodeValue(videoInfo.genre));
    sb.append("&");

    //频道
    sb.append("ch=");
    sb.append("&");

    //海外频道
    sb.append("wch=");
    sb.append("&");

    //标签
    sb.append("tg="+encodeValue(
        videoInfo.categoryPath == null ? null : videoInfo.categoryPath.replace('/', '~')));
    sb.append("&");

    sb.append("pc=" + encodeValue(String.valueOf(statistics.playedCount)));
    sb.append("&");

    //cdn
    sb.append("cdn=" + encodeValue(videoInfo.region));
    sb.append("&");

    /**
     * 播放时长
     */
    int playTime = Math.round(statistics.getPlayDuration());
    sb.append("pt=" + encodeValue(String.valueOf(playTime)));
    sb.append("&");

    //与上次 url 中 pt 的差值
    int realPlayTime = 0;
    // url is split on "&", and only a pair whose key is exactly "pt" supplies the old value, so
    // "rpt" is passed over. For example, url with pt=40 and a playTime of 55 gives rpt=15. With no
    // url or no pt pair, rpt stays 0.
    if (this.url != null && !"".equals(this.url)) {
      String[] params = this.url.split("&");
      for (int i = 0; i < params.length; i++) {
        if (params[i].contains("pt")) {
          String[] keyValue = params[i].split("=");
          if (keyValue[0].equals("pt")) {
            realPlayTime = playTime - Integer.valueOf(keyValue[1]);
            break;
          }
        }
      }
    }

    sb.append("rpt=" + encodeValue(String.valueOf(realPlayTime)));
    sb.append("&");

    // Meta fields are added only when meta info exists. In vopl mode it is cast to VodMetaInfo,
    // and dr is its duration rounded to an int.
    if (statistics.getMetaInfo() != null) {
      if (statistics.getPlayMode().equals("vopl")) {
        VodMetaInfo vodMetaInfo = (VodMetaInfo) statistics.getMetaInfo();
        int duration = (int)Math.round(vodMetaInfo.duration);
        sb.append("dr=" + encodeValue(String.valueOf(duration)));
        sb.append("&");
      }
      //构造r字段
      if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
        // With the flag set, r is the encoded segment durations. Otherwise it is
        // "index!playDuration~" written unencoded, so index 2 and a duration of 30.5 give
        // "2!30.5~".
        if (statistics.getMetaInfo().getFlag()) {
          sb.append("r="+ encodeValue(statistics.getSegmentDurations()));
        } else {
          sb.append("r="+ statistics.getMetaInfo().getIndex() + "!" + statistics.getPlayDuration() + "~");
        }

        sb.append("&");
      }

      //cr
      if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
        // With the flag set, cr carries statistics.duration, and otherwise the meta index.
        if (statistics.getMetaInfo().getFlag()) {
          sb.append("cr="+ statistics.duration);
        } else {
          sb.append("cr="+ statistics.getMetaInfo().getIndex());
        }

        sb.append("&");
      }

      //af
      sb.append("&");
      // The average value is formatted with two decimals, so 3.456 becomes "3.46".
      sb.append("af=" + formatDecimal(statistics.getAverageValue(), 2));
      sb.append("&");
    }

    //platform
    sb.append("pf=" + encodeValue(statistics.platform));
    sb.append("&");

    //platform version
    sb.append("os=" + encodeValue(statistics.platformVersion));
    sb.append("&");

    //码流类型
    sb.append("bs=" + encodeValue(statistics.mediaType));
    sb.append("&");

    //频道名称
    sb.append("vurl=" + encodeValue(videoInfo.channelName));
    sb.append("&");

    sb.append("at=" + encodeValue(android.os.Build.MODEL));
    sb.append("&");

    sb.append("deep=" + "1");

    // NewInfoProvider supplies the new-user flag, area, IP, ISP and package name, sent as nu, a,
    // ip, isp and s.
    final NewInfo net = NewInfoProvider.getInfo();
    sb.append("&");
    sb.append("nu" + "=" + encodeValue(net.newUser));
    sb.append("&");
    sb.append("a" + "=" + encodeValue(net.areaId));
    sb.append("&");
    sb.append("ip" + "=" + encodeValue(net.ip));
    sb.append("&");
    sb.append("isp" + "=" + encodeValue(net.ispId));
    sb.append("&");
    sb.append("s" + "=" + encodeValue(net.packageName));
    sb.append("&");

    sb.append("m=" +  encodeValue(Tracker.ipAddress)
    );

    //如果videoInfo不为null则拼接
    if (statistics != null && statistics.videoInfo !=null) {
      sb.append("&");
      sb.append("e" + "=" + encodeValue(statistics.videoInfo.sequence));
      sb.append("&");
      sb.append("p" + "=" + encodeValue(statistics.videoInfo.pageNo
      ));
      //等于默认值10时不发送该字段
      if (statistics.videoInfo.pageSize != 10) {
        sb.append("&");
        sb.append("dm" + "=" + encodeValue(statistics.videoInfo.pageSize
        ));
      }
    }
    //设备型号
    sb.append("&");
    sb.append("dt" + "=" + encodeValue(android.os.Build.MODEL

    ));

    sb.append("&");
    sb.append("md" + "=" + encodeValue(statistics.videoInfo.totalCount
    ));
    sb.append("&");
    sb.append("o" + "=" + encodeValue(statistics.videoInfo.type
    ));
    sb.append("&");
    sb.append("cid" + "=" + encodeValue(statistics.videoInfo.productId
    ));
    sb.append("&");
    sb.append("tcid" + "=" + encodeValue(statistics.videoInfo.contentId
    ));
    sb.append("&");
    // opid falls back to "0" when channelId is null or empty.
    if (statistics.videoInfo.channelId != null && !statistics.videoInfo.channelId.equals("")) {
      sb.append("opid" + "=" + encodeValue(statistics.videoInfo.channelId
      ));
    } else {
      sb.append("opid" + "=" + encodeValue("0"
      ));
    }

    sb.append("&");
    // Carries serviceId under cv, so in vopl and sfpl modes the query holds two cv pairs.
    sb.append("cv" + "=" + encodeValue(
        statistics.videoInfo.serviceId));

    TrackerLog.info("Info","profileCount=" + (isValid ? 1 : 0));
    //判断是否可以发送
    if ((isValid) && !isSendDisabled()) {
      TrackerLog.info("Info","ready to send data...");
      if (!isSameData(url, sb.toString()) || (statistics.getAppId() != null && !statistics.getAppId().equals(""))) {
        // The finished query is copied into a final local so that the task posts exactly this
        // string. sendToAll then starts further tasks of its own.
        final String data = sb.toString();
        ThreadManager.getCachedExecutor().execute(new Runnable() {
          @Override public void run() {
            DataSender.this.sendToAll(data);
          }
        });
        // sn is taken from serialNumber, so advancing it only after queueing a send gives the next
        // query the next sequence number.
        statistics.serialNumber ++;
      }
    }

    // Runs after every enabled build, whether or not a send was queued.
    statistics.resetBuffers();
    statistics.loadOffset = 0;

    Log.e(TAG, "SendGeneralStatistics: " + sb.toString());
    return sb.toString();
  }

  /**
   * 拼接广告统计参数
   */
  public String buildAdUrl(final GeneralStatisticsVideoResult statistics, Boolean couldSend) {
    // Compared with the statistics query, this one has no sr, tpt, stall, rpt, r or cr fields. It
    // adds pp from getSource and on from contentType, and sends tg without replacing slashes. It
    // resets nothing, and only serialNumber advances when a send is queued.
    if (!statistics.isEnabled()) {
      return this.url;
    }

    boolean isValid = false;

    StringBuilder sb = new StringBuilder();

    sb.append("?");

    //版本号
    sb.append("ver=" + encodeValue(TrackerConfig.getApiVersion()));
    sb.append("&");

    TrackerLog.info("Info","app id:" + statistics.getAppId());
    if (statistics.getAppId() != null && !statistics.getAppId().equals("")) {
      sb.append("appid=" + encodeValue(statistics.getAppId()));
      sb.append("&");
      isValid = true;
    }

    sb.append("cmd=" + encodeValue(statistics.videoInfo.title));
    sb.append("&");
    //数据包编号
    sb.append("sn=" + encodeValue(statistics.serialNumber + ""));
    sb.append("&");
    sb.append("uid=" + encodeValue(statistics.getCookieId()));
    sb.append("&");

    sb.append("pid=" + encodeValue(statistics.getPlayId()));
    sb.append("&");

    sb.append("pp=" + encodeValue(statistics.getSource()));
    sb.append("&");

    // Unlike the statistics query, lt here is the raw loading time, not divided by 1000.
    sb.append("lt=" + statistics.getLoadingTime());
    sb.append("&");

    sb.append("ff=" + encodeValue(
        String.valueOf(getQualityLevel(statistics))));
    sb.append("&");

    //videoId
    sb.append("vd=" + encodeValue(statistics.videoInfo.videoId));
    sb.append("&");

    sb.append("on=" + encodeValue(statistics.videoInfo.contentType));
    sb.append("&");

    sb.append("tg=" + encodeValue(statistics.videoInfo.categoryPath));
    sb.append("&");

    sb.append("vurl=" + encodeValue(statistics.videoInfo.channelName));
    sb.append("&");

    sb.append("m=" + encodeValue(Tracker.ipAddress));
    sb.append("&");
    sb.append("at=" + encodeValue(android.os.Build.MODEL));
    sb.append("&");

    // Starts as "-", the same placeholder that encodeValue would give for a null region.
    String cdn = "-";
    if (statistics != null && statistics.videoInfo != null) {
      cdn = statistics.videoInfo.region;
    }
    sb.append("cdn=" + encodeValue(cdn));
    sb.append("&");

    if (statistics.getMetaInfo() != null) {
      // Meta info is cast to VodMetaInfo whatever the play mode, and dr is the raw duration,
      // neither rounded nor encoded.
      VodMetaInfo vodMetaInfo = (VodMetaInfo) statistics.getMetaInfo();
      sb.append("dr=" + vodMetaInfo.duration);
    }

    //如果videoInfo不为null则拼接
    if (statistics != null && statistics.videoInfo !=null) {
      sb.append("&");
      sb.append("e" + "=" + encodeValue(statistics.videoInfo.sequence));
      sb.append("&");
      sb.append("p" + "=" + encodeValue(statistics.videoInfo.pageNo
      ));
      //等于默认值10时不发送该字段
      if (statistics.videoInfo.pageSize != 10) {
        sb.append("&");
        sb.append("dm" + "=" + encodeValue(statistics.videoInfo.pageSize
        ));
      }
    }
    //设备型号
    sb.append("&");
    sb.append("dt" + "=" + encodeValue(android.os.Build.MODEL

    ));

    sb.append("&");
    sb.append("md" + "=" + encodeValue(statistics.videoInfo.totalCount
    ));
    sb.append("&");
    sb.append("o" + "=" + encodeValue(statistics.videoInfo.type
    ));
    sb.append("&");
    sb.append("cid" + "=" + encodeValue(statistics.videoInfo.productId
    ));
    sb.append("&");
    sb.append("tcid" + "=" + encodeValue(statistics.videoInfo.contentId
    ));
    sb.append("&");
    if (statistics.videoInfo.channelId != null && !statistics.videoInfo.channelId.equals("")) {
      sb.append("opid" + "=" + encodeValue(statistics.videoInfo.channelId
      ));
    } else {
      sb.append("opid" + "=" + encodeValue("0"
      ));
    }

    sb.append("&");

    sb.append("cv" + "=" + encodeValue(
        statistics.videoInfo.serviceId));

    //判断是否可以发送
    if (isValid && !isSendDisabled()) {
      TrackerLog.info("Info","ready to send data...");
      // Unlike the statistics query, the ad query is queued only when it differs from url outside
      // its sn value.
      if (!isSameData(url, sb.toString())) {
        final String data = sb.toString();
        ThreadManager.getCachedExecutor().execute(new Runnable() {
          @Override public void run() {
            DataSender.this.sendToAll(data);
          }
        });
        statistics.serialNumber ++;
      }
    }

    Log.e(TAG, "SendAdInfo: " + sb.toString());
    return sb.toString();

  }

  private Boolean isSendDisabled() {
    return false;
  }

  /**
   * Compares two queries while ignoring the sn value. The head is everything before "sn=", and the
   * tail starts at the first "&" after it. For example, "?ver=1&sn=4&uid=a" and
   * "?ver=1&sn=5&uid=a" share the head "?ver=1&" and the tail "&uid=a", so they count as the same.
   * Both strings need "sn=" followed by an "&", as the build methods produce, and a null on either
   * side counts as different.
   */
  private Boolean isSameData(String url, String data) {
    if (url == null || data == null) {
      TrackerLog.info("Info","no data to send");
      return false;
    }

    int oldSnIndex = url.indexOf("sn=");
    int newSnIndex = data.indexOf("sn=");

    String oldHead = url.substring(0, oldSnIndex);
    String newHead = data.substring(0, newSnIndex);

    int oldTailIndex = url.indexOf("&", oldSnIndex);
    int newTailIndex = data.indexOf("&", newSnIndex);

    String oldTail = url.substring(oldTailIndex);
    String newTail = data.substring(newTailIndex);

    if (newHead.equals(oldHead) && newTail.equals(oldTail)) {
      TrackerLog.info("Info","no new data to send");
      return true;
    }

    TrackerLog.info("Info","new data to send");
    return false;
  }

  /**
   * Null or "" becomes "-", which stays "-" after encoding. Other objects are encoded through
   * toString, so a page number 3 becomes "3". If encoding throws, the "-" placeholder is returned.
   */
  private String urlEncode(final Object val) {
    String output = "-";
    Object temp = val;

    if (val == null || "".equals(val)) {
      temp = output;
    }

    try {
      output = URLEncoder.encode(temp.toString(), "UTF-8");
    }catch (UnsupportedEncodingException e) {
      TrackerLog.error("Error",e.getLocalizedMessage());
    }

    return output;
  }
  private String encodeValue(final Object val) {
    return urlEncode(val);
  }

  /**
   * Each URL from TrackerConfig.getUrls receives the same query in its own executor task.
   */
  private void sendToAll(final String data) {
    TrackerLog.info("begin send data: ",data);
    for(final String url : TrackerConfig.getUrls()) {
      ThreadManager.getCachedExecutor().execute(new Runnable() {
        @Override public void run() {
          postData(url, data);
        }
      });
    }

  }

  private void postData(final String url, final String data) {
    NetUtil.sendData(url, data);
  }

  /**
   * Writes each entry as "key!value~" in the HashMap's iteration order, so {a=1} gives "a!1~" and
   * an empty map gives "".
   */
  private String joinStringMap(HashMap<String,String> stringMap) {
    String result = "";
    for (String key: stringMap.keySet()) {
      result += key + "!" + stringMap.get(key) + "~";
    }

    return result;
  }

  /**
   * Each action becomes seven fields joined by "!" and ended by "~". The position is divided by
   * 1000 and written with two decimals, and a zero position is written as "0".
   */
  private String actionsToString(ArrayList<ActionInfo> actions) {
    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < actions.size(); i++) {
      ActionInfo info = actions.get(i);
      String second = "0";
      if (info.getPosition() != 0) {
        second = formatDecimal(info.getPosition() / 1000, 2);
      }

      String str = info.getFirstKey() + "!"  + info.getSecondKey() + "!"
          + info.getThirdKey() + "!" + info.getSequenceNo() + "!"
          + info.getType() + "!" + second + "!"
          + info.getSendCount() + "~";
      sb.append(str);
    }

    return sb.toString();
  }

  /**
   * The pattern is "#0." followed by one zero per decimal, so a point of 2 gives "#0.00". With
   * that pattern 3.14159 becomes "3.14" and 0.5 becomes "0.50".
   */
  private String formatDecimal(final double value, final int point) {
    DecimalFormat decimalFormat=new DecimalFormat();
    String p = "#0.";
    for( int i = 0; i < point; i ++) {
      p += "0";
    }

    decimalFormat.applyPattern(p);
    return decimalFormat.format(value);
  }

  /**
   * Writes each entry as "key!value~" with one decimal, so {3=2.46} gives "3!2.5~".
   */
  private String formatFloatMap(HashMap<Integer, Double> map) {
    String result = "";
    for (Integer key: map.keySet()) {
      DecimalFormat df = new DecimalFormat();
      df.applyPattern("#0.0");

      String value = df.format(map.get(key));
      result += key + "!" + value + "~";
    }

    return result;
  }


  /**
   * loadStatus 0 gives 0 and 1 gives 2. Any other status starts at 1 and adds 4 and 8 as flags,
   * giving 1, 5, 9 or 13.
   */
  private int getQualityLevel(final GeneralStatisticsVideoResult statistics) {
    int status = statistics.loadStatus;
    // Both thresholds below are compared in whole seconds.
    int seconds = statistics.getLoadingTime() / 1000;
    if (status == 0) {
      return 0;
    }

    if (status == 1) {
      return 2;
    }

    int result = 1;
    if (seconds > TrackerConfig.getIntervalSettingsB()) {
      result += 4;
    }

    if (seconds > TrackerConfig.getDefaultSendInterval()) {
      result += 8;
    }

    return result;
  }


  /**
   * Encodes each view's played seconds as one DIGITS character, compresses that string with
   * StringCompresser, and puts the offset and "~" in front. When there are no views the result is
   * "0~0", uncompressed. vopl uses offset 0, and other modes start from clipOffset.
   */
  private String buildClipString(final GeneralStatisticsVideoResult statistics) {
    ClipView[] views = statistics.getClipViews();
    if (views == null || views.length == 0) {
      return "0~0";
    }

    int offset = 0;
    if ("vopl".equals(statistics.getPlayMode())) {
      offset = 0;
    } else {
      offset = statistics.clipOffset;
    }

    String result = "";
    int length = views.length;
    int digitCount = DIGITS.length;
    int startIndex = 0;
    // In sfpl mode, leading views with no positive seconds are skipped and each one adds 1 to
    // offset. With no positive view all are skipped, and no clip characters follow. Empty slots,
    // which getClipAtTime leaves when it grows the array, count as unplayed.
    if ("sfpl".equals(statistics.getPlayMode())) {
      int index = 0;
      while (true) {
        if (index < length && (views[index] == null || views[index].getPlayedSeconds() <=0)) {
          offset ++;
          index ++;
        } else {
          startIndex = index;
          break;
        }
      }
    }

    // Example in sfpl with clipOffset 2 and views of 0, 3 and 25 seconds: the first view is
    // skipped and offset becomes 3. The characters are "3" and then "J", because 25 is clamped to
    // 19, giving "3~" plus the compressed "3J".
    for (int i = startIndex; i < length; i++) {
      int seconds = views[i] == null ? 0 : views[i].getPlayedSeconds();
      if (seconds < 0) {
        seconds = 0;
      } else if (seconds >= digitCount) {
        seconds = digitCount -1;
      }

      result += DIGITS[seconds];
    }

    TrackerLog.debug("cv" ,result);
    return String.valueOf(offset) + "~" + StringCompresser.compress(result);
  }

  /**
   * The fraction of views with positive played seconds, so 3 of 4 gives 0.75, and no views gives
   * 0. Every slot must be non-null here.
   */
  private double getPositiveRatio(final GeneralStatisticsVideoResult statistics) {
    ClipView[] views = statistics.getClipViews();
    if (views == null || views.length == 0) {
      return 0;
    }

    int positives = 0;
    int length = views.length;
    for (int i = 0; i < length; i++) {
      if (views[i].getPlayedSeconds() > 0) {
        positives ++;
      }
    }

    return positives * 1.0 /  length;
  }
}
