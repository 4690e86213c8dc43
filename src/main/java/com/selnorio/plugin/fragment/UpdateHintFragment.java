/*
 * Presents the update prompt, showing the target plugin version, the currently installed version,
 * a cancel button and an update button. onCreateView inflates the layout, binds the views, fills
 * both version texts from the host activity's bundle and records that the prompt was shown. Each
 * click sends an event tagged with the first-update choice constant. Cancel then closes the host
 * and notifies listeners, and update hands over to UpdatingFragment. The bundle value
 * plugin_version is formatted as x.y.z, and the letter v is removed from versionName.
 */
package com.selnorio.plugin.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnorio.plugin.GamePluginUpdateActivity;
import com.selnorio.plugin.utils.NotificationManager;
import com.selnorio.plugin.utils.PingBackController;
import com.pps.dynamicload.library.R;

/**
 * <p>Title: Fragment展示插件更新信息</p>
 */

public class UpdateHintFragment extends Fragment implements View.OnClickListener {

    private View mView;
    private TextView currentVersion;
    /**
     * Holds the target version text, and gets its value from plugin_version after formatting.
     */
    private TextView tartgetVersion;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_cancel) {
            PingBackController.getInstance().updateViewCancelBtnClickPB(getActivity(), PingBackController.PB_L_P_CHOICE_FIRST_UPDATE);
            getActivity().finish();
            NotificationManager.getInstance().notifyListener();
        } else if (id == R.id.button_ensure) {
            PingBackController.getInstance().updateViewUpdateBtnClickPB(getActivity(), PingBackController.PB_L_P_CHOICE_FIRST_UPDATE);
            toUpdatingFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.update_hint, container, false);
        initView();
        // The cast assumes the host is a GamePluginUpdateActivity. When its bundle is null, both
        // version texts keep their layout defaults.
        Bundle bundle = ((GamePluginUpdateActivity) getActivity()).getBundle();
        if (bundle != null) {
            tartgetVersion.setText(getVerName(bundle.getString("plugin_version")));
            currentVersion.setText(getCurrentVerName(bundle.getString("versionName")));
        }
        // The show event is recorded on every view creation, so recreating the view records it
        // again.
        PingBackController.getInstance().showUpdateViewPB(getActivity());
        return mView;
    }

    private void initView() {

        tartgetVersion = mView.findViewById(R.id.update_version_No);
        currentVersion = mView.findViewById(R.id.cur_version_No);
        Button buttonCancel = mView.findViewById(R.id.button_cancel);
        Button buttonEnsure = mView.findViewById(R.id.button_ensure);
        buttonCancel.setOnClickListener(this);
        buttonEnsure.setOnClickListener(this);
    }

    /**
     * Works like the retry path in UpdateFailFragment: the screen switches only under a
     * GamePluginUpdateActivity host.
     */
    private void toUpdatingFragment() {
        UpdatingFragment updatingFragment = new UpdatingFragment();
        if (getActivity() instanceof GamePluginUpdateActivity) {
            ((GamePluginUpdateActivity) getActivity()).replaceFragment(this, updatingFragment, false);
        }
    }

    /**
     * 将数字版本号（至少 5 位）格式化为 x.y.z 形式
     *
     * @param verCode
     * @return
     */
    private String getVerName(String verCode) {

        // The last two digits give the patch part and the two before them give the minor part,
        // each losing a leading zero. The major part is the first digit when there are five
        // digits. Otherwise it is the first two digits, or only the second digit when the first
        // one is 0. So "10203" gives 1.2.3, "101112" gives 10.11.12 and "010203" gives 1.2.3.
        // Null, empty or shorter input is returned as passed.
        try {
            if (!TextUtils.isEmpty(verCode) && verCode.length() >= 5) {
                String v1, v2, v3;
                int len = verCode.length();
                if (len == 5) {
                    v1 = verCode.substring(0, 1);
                } else if ("0".equals(verCode.substring(0, 1))) {
                    v1 = verCode.substring(1, 2);
                } else {
                    v1 = verCode.substring(0, 2);
                }

                if ("0".equals(verCode.substring(len - 4, len - 3))) {
                    v2 = verCode.substring(len - 3, len - 2);
                } else {
                    v2 = verCode.substring(len - 4, len - 2);
                }

                if ("0".equals(verCode.substring(len - 2, len - 1))) {
                    v3 = verCode.substring(len - 1, len);
                } else {
                    v3 = verCode.substring(len - 2, len);
                }

                return v1 + "." + v2 + "." + v3;
            } else {
                return verCode;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return verCode;

    }

    /**
     * Every lowercase v is removed, so "v1.2.3" becomes "1.2.3". A string without one is returned
     * as passed.
     */
    private String getCurrentVerName(String oriVerName) {
        if (oriVerName.contains("v")) {
            return oriVerName.replace("v", "");
        } else {
            return oriVerName;
        }
    }

}
