package me.ralrarex.classes;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Keeps an activity's saved state in memory instead of in the saved-state bundle. The fragment is
 * retained, so it outlives a configuration change, and it is restored into the new activity by
 * super.onCreate with the bundle popped here. getInstance runs before that, so until then the
 * retained instance is reached through handOver.
 */
public class SavedInstanceFragment extends Fragment {
    private static final String TAG = "SavedInstanceFragment";

    /** The instance whose activity is being recreated, until it attaches to the new one. */
    private static SavedInstanceFragment handOver;

    private Bundle data;

    public SavedInstanceFragment() {
        setRetainInstance(true);
    }

    public static SavedInstanceFragment getInstance(FragmentManager fm) {
        SavedInstanceFragment fragment = (SavedInstanceFragment) fm.findFragmentByTag(TAG);
        if (fragment == null && handOver != null)
            return handOver;
        if (fragment == null) {
            fragment = new SavedInstanceFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    public void pushData(Bundle bundle) {
        data = bundle;
    }

    /**
     * The last pushed state, or null; it is kept, so onCreate and onRestoreInstanceState of one
     * recreation both get it.
     */
    public Bundle popData() {
        return data;
    }

    /** onAttach(Activity), not (Context): the Context one only exists from API 23. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (handOver == this)
            handOver = null;
    }

    @Override
    public void onDetach() {
        if (getActivity() != null && getActivity().isChangingConfigurations())
            handOver = this;
        super.onDetach();
    }
}
