/*
 * Shows a square QR code in a fragment. onCreateView inflates fragment_tp, binds the annotated
 * view fields through ButterKnife, then builds the code image and puts it into the code image
 * view. The code's content is the app's device id joined to the system device name. Because
 * showQrCode runs inside onCreateView, the image is rebuilt each time the view is recreated. A
 * static helper reports whether an activity can no longer be used.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.ui.activity.yjt.GetSnActivity;

import io.reactivex.disposables.CompositeDisposable;

public class TpFragment extends BaseFragment {

    @BindView(R.id.code_image)
    ImageView mCodeImage;
    @BindView(R.id.ivLoginSuccess)
    ImageView ivLoginSuccess;
    @BindView(R.id.llCodeExpire)
    LinearLayout mCodeExpire;
    @BindView(R.id.rlActivityWechatLogin)
    RelativeLayout rlActivityWechatLogin;

    private CompositeDisposable disposables;
    private Context appContext;
    private Handler handler = new Handler();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tp, container, false);
        // Binding must come before showQrCode, which writes to mCodeImage; that field stays null
        // until ButterKnife fills it.
        ButterKnife.bind(this, view);
        showQrCode();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * 展示二维码
     */
    private void showQrCode() {
        // The two values are joined with the literal separator ",,,;;", so a reader must split on
        // that exact text. getContext() needs the fragment to be attached, which holds during
        // onCreateView.
        String qrCodeMsg = App.getInstance().deviceId + ",,,;;" + Settings.Global.getString(getContext().getContentResolver(),
                Settings.Global.DEVICE_NAME);
        // Width and height both come from the x457 dimension, so the bitmap is square and sized in
        // pixels for the current screen.
        Bitmap qrCodeBitMap = GetSnActivity.create2DCode(
                qrCodeMsg,
                getResources().getDimensionPixelOffset(R.dimen.x457),
                getResources().getDimensionPixelOffset(R.dimen.x457));
        mCodeImage.setImageBitmap(qrCodeBitMap);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns true for null, finishing or destroyed. isDestroyed exists only from API 17
     * (JELLY_BEAN_MR1), so on older devices only null and finishing count.
     */
    public static boolean isActivityDead(Activity activity) {
        if (activity == null) return true;
        if (activity.isFinishing()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
