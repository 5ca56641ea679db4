/*
 * Lets the user supply a device SN in one of two ways and returns it to the caller through
 * setResult under the extra "result". A QR code is fetched from the server for a random uuid made
 * in onCreate. Once it is shown, getResult polls the server with the same uuid every 3 s through
 * handler message 1001 until a scan reports an SN, and a 300 s RxJava timer marks the code expired
 * and stops the polling. Alternatively a typed 12-digit SN is checked and returned with an "R"
 * prefix. An accepted SN from either path is written to lastsn.json before the screen finishes.
 */
package com.dralador.virtuallauncher.ui.activity.yjt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.EwmBean;
import com.dralador.virtuallauncher.data.bean.EwmResultBean;
import com.dralador.virtuallauncher.util.OKHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Response;

public class GetSnActivity extends AppCompatActivity {

    private static String TAG = "GetSnActivity";

    private ImageView codeImage;
    /**
     * Its visibility also serves as the expired state: getResult and dispatchKeyEvent both read it
     * to decide whether to keep polling or to fetch a new code.
     */
    private LinearLayout llCodeExpire;
    private EditText etSn;
    private Button tvSure;

    /**
     * Full path of the file that saveLastConfig overwrites; it is set in onCreate from basePath.
     */
    public String m_lastSn = "";
    public String basePath = "";
    public boolean flag = false;

    /**
     * Last parsed QR reply; its data URL is the text encoded into the bitmap.
     */
    private EwmBean ewmBean;
    /**
     * Identifies this screen's session to both server calls; it is created once in onCreate and
     * reused when an expired code is refreshed.
     */
    private String uuid;

    /**
     * Rendered in the HTTP callback and handed to codeImage when message 1000 is handled.
     */
    private Bitmap bitmap;

    private EwmResultBean ewmResultBean;
    /**
     * Holds the expiry timer, and is disposed and nulled when a new code is fetched, when a result
     * arrives, when the timer fires, or when the screen is destroyed.
     */
    private CompositeDisposable queryExpireDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_sn);

        codeImage = findViewById(R.id.ivCode);
        llCodeExpire = findViewById(R.id.llCodeExpire);
        etSn = findViewById(R.id.et_sn);
        tvSure = findViewById(R.id.tv_sure);

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The length check comes first, so the substring calls below never run on fewer
                // than 12 characters.
                if (etSn.getText().toString().length()!=12) {
                    Toast.makeText(getApplicationContext(),"输入的SN号位数不正确，请确认后重新输入",Toast.LENGTH_SHORT).show();
                }else {

                    Pattern pattern = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
                    Calendar ca = Calendar.getInstance();

                    // After the pattern check, the next branch requires the SN to start with 1,
                    // digits 5-6 to be a month from 01 to 12, and digits 3-6, read as 20yyMM, to
                    // be no later than the current month; Calendar.MONTH is zero-based, hence the
                    // +1. Example: 100230612345 gives month 06 and 202306, which is accepted while
                    // the current year*100+month is at least 202306.
                    if (!pattern.matcher(etSn.getText().toString()).matches()) {
                        Toast.makeText(getApplicationContext(),"输入的SN号格式不正确，请确认后重新输入",Toast.LENGTH_SHORT).show();
                    }else if(!(String.valueOf(etSn.getText().toString().charAt(0)).equals("1") && Integer.parseInt(etSn.getText().toString().substring(5, 7)) <= 12 && Integer.parseInt(etSn.getText().toString().substring(5, 7)) >= 1 && Integer.parseInt("20" + etSn.getText().toString().substring(3,7)) <= (ca.get(Calendar.YEAR) * 100 + ca.get(Calendar.MONTH) + 1 ))){
                        Toast.makeText(getApplicationContext(),"输入的SN号格式不正确，请确认后重新输入",Toast.LENGTH_SHORT).show();
                    }else {
                        // Typed SNs are stored and returned with an "R" prefix, unlike the scanned
                        // ones in getResult, so the caller receives R100230612345 for the example
                        // above.
                        saveLastConfig("R" + etSn.getText().toString());
                        Intent intent = new Intent();
                        intent.putExtra("result","R" + etSn.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
        // Both widgets start out unfocusable so that initial key focus does not land on the input;
        // DPAD down in dispatchKeyEvent makes them focusable again.
        etSn.clearFocus();
        etSn.setFocusable(false);

        etSn.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvSure.clearFocus();
        tvSure.setFocusable(false);

        uuid = UUID.randomUUID().toString();

        // Files live in a yfyOkHttp subdirectory of the app's basePath; the directory is created
        // here so that saveLastConfig can open its file.
        basePath = App.getInstance().basePath + "/yfyOkHttp";
        //设置参数保存地址
        m_lastSn = basePath + "/lastsn.json";

        File file  = new File(basePath);
        if(!file.exists()){
            //创建文件根目录
            file.mkdirs();
        }

        // The first QR code is fetched at once; polling and the expiry timer start only after this
        // request succeeds.
        getEwm();

    }

    /**
     * Requests a QR URL for uuid. On status "200" with a non-empty URL it renders a 276x276 code,
     * posts message 1000 after 100 ms so that mHandler sets the image, restarts polling with
     * message 1001 after 3 s, and replaces any running expiry timer with a new 300 s one. Any
     * other reply, or a network failure, leaves the screen as it is.
     */
    private void getEwm(){
        Log.i(TAG, "start to get ewm" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        OKHttpClient.getInstance().get(App.getEwm, params, new OKHttpClient.MyCallback() {

            @Override
            public void success(Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i(TAG, "received get ewm result= " + responseStr);
                Gson gson = new Gson();
                ewmBean = gson.fromJson(responseStr, EwmBean.class);
                if (ewmBean != null && ewmBean.getStatusCode().equals("200") && ewmBean.getData() != null && ewmBean.getData().getUrl() != null && !ewmBean.getData().getUrl().isEmpty()){
                    bitmap = create2DCode(ewmBean.getData().getUrl(), 276, 276);
                    // Each message is removed before it is sent, so repeated getEwm calls leave at
                    // most one pending image update and one pending poll.
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessageDelayed(1000, 100);
                    mHandler.removeMessages(1001);
                    mHandler.sendEmptyMessageDelayed(1001, 3000);
                    // The old timer is disposed first so that the countdown of an earlier code
                    // cannot expire the new one.
                    if (queryExpireDisposable != null) {
                        queryExpireDisposable.dispose();
                        queryExpireDisposable.clear();
                        queryExpireDisposable = null;
                    }
                    queryExpireDisposable = new CompositeDisposable();
                    queryExpireDisposable.add(getQueryExpireDisposable());
                }

            }
            @Override
            public void failed(IOException e) {
                Log.e(TAG, "get ewm onFailure: " + e.toString());
                e.printStackTrace();
            }
        });
    }

    /**
     * Polls for the scan result. Status "1" with a non-empty SN ends the screen. Any other reply
     * schedules the next poll in 3 s, unless the screen is gone or its code has expired meanwhile.
     * A network failure schedules nothing, so polling stops until getEwm runs again.
     */
    private void getResult() {
        Log.i(TAG, "start to get query result" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        OKHttpClient.getInstance().get(App.getEwmResult, params, new OKHttpClient.MyCallback() {

            @Override
            public void success(Response response) throws IOException {
                String responseStr = response.body().string();
                Log.i(TAG, "received get query result="+responseStr);
                Gson gson = new Gson();
                ewmResultBean = gson.fromJson(responseStr, EwmResultBean.class);
                if (ewmResultBean != null && ewmResultBean.getStatusCode().equals("200") && ewmResultBean.getData() != null && ewmResultBean.getData().getStatus() != null && ewmResultBean.getData().getStatus().equals("1")
                        && ewmResultBean.getData().getSn() != null && !ewmResultBean.getData().getSn().isEmpty()
                ){
                    Log.i(TAG, "onResponse: " + ewmResultBean.getData().getSn());
                    // A scanned SN is stored and returned exactly as the server sent it, with no
                    // prefix.
                    saveLastConfig(ewmResultBean.getData().getSn());
                    // The pending poll and the expiry timer are stopped so that neither runs after
                    // finish.
                    mHandler.removeMessages(1001);
                    if (queryExpireDisposable != null) {
                        queryExpireDisposable.dispose();
                        queryExpireDisposable.clear();
                        queryExpireDisposable = null;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("result",ewmResultBean.getData().getSn());
                    setResult(RESULT_OK, intent);
                    finish();
                }else if (!isDestroyed() && llCodeExpire.getVisibility() != View.VISIBLE) {
                    mHandler.sendEmptyMessageDelayed(1001, 3000);
                }

            }
            @Override
            public void failed(IOException e) {
                Log.e(TAG, "get query result onFailure: " + e.toString());
                e.printStackTrace();
            }
        });
    }

    /**
     *
     * @param content
     *            字符串内容
     * @param widthPix
     *            图片宽度
     * @param heightPix
     *            图片高度
     */


    public static Bitmap create2DCode(String content, int widthPix, int heightPix) {
        // Encodes content as a QR BitMatrix of the requested size, crops the blank border with
        // deleteWhite, and turns the result into an opaque ARGB_8888 bitmap, which can be smaller
        // than widthPix by heightPix after the crop. Any exception during encoding or cropping
        // yields null.
        try {
            // 配置参数
            Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, widthPix, heightPix);
            bitMatrix = deleteWhite(bitMatrix);// 删除白边
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // Set modules become black 0xff000000 and all others white, stored row by row at index
            // y*width+x, which matches the stride of width passed to setPixels.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getEnclosingRectangle gives the left, top, width and height of the set bits; the copy starts
     * at that corner and spans rec[2]+1 by rec[3]+1 cells. Example: set bits starting at (4,4) and
     * spanning 268 cells give a 269x269 matrix.
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }



    /**
     * Created with the default constructor while the activity is built, so messages are handled on
     * the main thread: 1000 hides the expired layout and shows the bitmap, and 1001 runs one poll.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000){
                llCodeExpire.setVisibility(View.GONE);
                codeImage.setImageBitmap(bitmap);
            }else if (msg.what == 1001){
                getResult();
            }
        }
    };


    @Override
    protected void onDestroy() {
        mHandler.removeMessages(1000);
        mHandler.removeMessages(10001);
        // Passing null drops every pending message and callback, so no poll or image update runs
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Disposing here keeps the expiry timer from touching views after the activity is gone.
        if (queryExpireDisposable != null) {
            queryExpireDisposable.dispose();
            queryExpireDisposable.clear();
            queryExpireDisposable = null;
        }
        super.onDestroy();
    }

    /**
     * The interval emits for the first time after 300 s, is scheduled on the io scheduler and is
     * handled on the main thread. Its first tick cancels the pending poll, shows the expired
     * layout and disposes the composite that holds this subscription, so the tick acts only once.
     */
    private Disposable getQueryExpireDisposable() {
        return Observable.interval(300, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        mHandler.removeMessages(1001);
                        llCodeExpire.setVisibility(View.VISIBLE);
                        if (queryExpireDisposable != null) {
                            queryExpireDisposable.dispose();
                            queryExpireDisposable.clear();
                            queryExpireDisposable = null;
                        }
                    }
                });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter or DPAD center fetches a new code only while the expired layout is visible; the
        // new code uses the same uuid.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (llCodeExpire.getVisibility() == View.VISIBLE) {
                getEwm();
            }
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DPAD down makes the input and the button focusable and moves focus to the input.
            etSn.setFocusable(true);
            etSn.setFocusableInTouchMode(true);
            etSn.requestFocus();
            tvSure.setFocusable(true);
        }

        // Every key event, handled here or not, still goes through the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Overwrites the file at m_lastSn with the string's bytes in the platform default charset.
     * Failures are only logged, so callers go on to return the result either way.
     */
    private void saveLastConfig(String lastsn){
        try {
            Log.i(TAG, "start to save last");
            File localConfigFile = new File(m_lastSn);
            FileOutputStream fos = new FileOutputStream(localConfigFile);
            fos.write(lastsn.getBytes());
            fos.flush();
            fos.close();
            Log.i(TAG, "finished saving last");
        }catch (Exception e){
            Log.e(TAG, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }

    private boolean isSoftShowing() {
        int screenHeight = this.getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return screenHeight - rect.bottom != 0;
    }
}
