/*
 * A dialog fragment that, on attaching to an activity, passes that activity's application context
 * to MRGServiceImpl.setAppContext.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.app.Activity;
import android.app.DialogFragment;

import ru.pelraro.mrgservice.internal.MRGServiceImpl;

public class AdsBaseFragment extends DialogFragment {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MRGServiceImpl.setAppContext(activity.getApplicationContext());
    }

}
