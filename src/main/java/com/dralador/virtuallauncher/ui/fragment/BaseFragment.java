/*
 * Base fragment whose getContext returns the stored activity or, while that is null, the
 * application object from App.getInstance, so callers get a Context without depending on the
 * fragment being attached.
 */
package com.dralador.virtuallauncher.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.util.FragmentKeyeventListener0;

public class BaseFragment extends Fragment {

    private Activity activity;
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    @Override
    public Context getContext() {
        return activity == null ? App.getInstance() : activity;
    }

    private FragmentKeyeventListener0 fragmentKeyeventListener0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


}
