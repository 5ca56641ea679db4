/*
 * Lets the user type a URL and, on clicking the confirm view, opens PlayerActivity with the text
 * as the "url" extra. MainActivity forwards key events through FragmentKeyeventListener1; for
 * index 1, the left and right keys move focus between the URL field and the confirm view or step
 * the cursor back. EventBus type 3002 puts focus back into the field, and the subscription lasts
 * from onCreateView to onDestroyView.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dralador.virtuallauncher.MainActivity;
import com.dralador.virtuallauncher.R;
import com.dralador.virtuallauncher.data.bean.MessageEvent;
import com.dralador.virtuallauncher.ui.activity.player.PlayerActivity;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetFragment extends BaseFragment implements FragmentKeyeventListener1 {

    @BindView(R.id.et_url)
    EditText etUrl;
    @BindView(R.id.tv_sure)
    TextView tvSure;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_net, container, false);
        ButterKnife.bind(this, root);
        // initView needs the fields that ButterKnife.bind assigned just above.
        initView();

        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity: after the superclass call, the context is cast and this
        // fragment is registered through setFragmentKeyeventListener1.
        super.onAttach(context);
        ((MainActivity) context).setFragmentKeyeventListener1(this);
    }




    private void initView() {
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(), PlayerActivity.class);
                // The field text is sent exactly as typed, even when it is empty.
                intent.putExtra("url",etUrl.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    /**
     * True when the activity is null, finishing, or, on API 17 and later, destroyed; isDestroyed
     * exists only from API 17, so the version check comes before the call.
     */
    public static boolean isDestroy(Activity activity) {
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isDown=false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * Left key at the start of the URL field posts event 2001 so that focus leaves this fragment.
     */
    @Override
    public boolean onFragmentKeyEvent(KeyEvent event, int index) {
        Log.e("qqqq0", "onFragmentKeyEvent:90011 ");
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only key-down events for index 1 are handled, and the left and right keys are then
            // always consumed, even when neither view has focus.
            if (index == 1) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (tvSure.hasFocus()) {
                            tvSure.clearFocus();

                            etUrl.requestFocus();
                        } else if (etUrl.hasFocus()) {
                            // Example: with the cursor at 5, left moves it to 4; at 0, event 2001
                            // is posted instead.
                            if (etUrl.getSelectionStart() == 0) {
                                EventBus.getDefault().post(new MessageEvent(2001));
                                Log.e("qqqq", "onFragmentKeyEvent:2001");
                            } else {
                                etUrl.setSelection(etUrl.getSelectionStart() - 1);
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right from the field always goes to the confirm view, whatever the
                        // cursor position, so this key never moves the cursor right.
                        if (etUrl.hasFocus()) {
                            etUrl.clearFocus();
                            tvSure.requestFocus();
                        }
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Delivered on the main thread; type 3002 only requests focus for the URL field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.type== 3002){
            etUrl.requestFocus();
        }
    }
}
