/*
 * Shows the screen reached after a failed plugin update, with a cancel button and a retry button.
 * Inflation wires both buttons to this fragment's onClick. Each click first sends an event tagged
 * with the retry choice constant. Cancel then closes the host activity and notifies listeners,
 * while retry swaps this fragment for a new UpdatingFragment so that the download starts again.
 */
package com.selnorio.plugin.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selnorio.plugin.GamePluginUpdateActivity;
import com.selnorio.plugin.utils.NotificationManager;
import com.selnorio.plugin.utils.PingBackController;
import com.pps.dynamicload.library.R;

/**
 * <p>Title: Fragment展示插件更新失败</p>
 */

public class UpdateFailFragment extends Fragment implements View.OnClickListener{

    private View mView;

    @Override
    public void onClick(View v) {
        // The action is chosen by view id, so only the two buttons bound in initView do anything
        // here.
        int id = v.getId();
        if (id == R.id.update_fail_cancel) {
            PingBackController.getInstance().updateViewCancelBtnClickPB(getActivity(), PingBackController.PB_L_P_CHOICE_UPDATE_RETRY);
            // The host is finished first, and the listeners held by NotificationManager are
            // notified after it.
            getActivity().finish();
            NotificationManager.getInstance().notifyListener();
        } else if (id == R.id.update_fail_retry) {
            PingBackController.getInstance().updateViewUpdateBtnClickPB(getActivity(), PingBackController.PB_L_P_CHOICE_UPDATE_RETRY);
            toUpdatingFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        mView = inflater.inflate(R.layout.update_fail,container,false);
        initView();
        return mView;
    }

    private void initView() {
        Button buttonCancel = mView.findViewById(R.id.update_fail_cancel);
        Button buttonRetry = mView.findViewById(R.id.update_fail_retry);
        buttonCancel.setOnClickListener(this);
        buttonRetry.setOnClickListener(this);
    }

    /**
     * The swap needs the host to be a GamePluginUpdateActivity. Under any other host a retry click
     * only records the event and the screen stays as it is.
     */
    private void toUpdatingFragment() {
        UpdatingFragment updatingFragment = new UpdatingFragment();
        if (getActivity() instanceof GamePluginUpdateActivity) {
            ((GamePluginUpdateActivity) getActivity()).replaceFragment(this, updatingFragment, false);
        }
    }
}
