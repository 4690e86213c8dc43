/*
 * Downloads the plugin while showing a progress bar. Creating the view starts a timer that raises
 * a displayed value up to 99, and it starts the download with the url and plugin_version from the
 * host bundle. The download callback sets a result flag. Both that callback and the bar reaching
 * 99 try to finish, and the screen moves on only after both have happened. On success the app's
 * main activity is started and the process exits. On a verification failure or a network error,
 * UpdateFailFragment replaces this one.
 */
package com.selnorio.plugin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnorio.plugin.GamePluginUpdateActivity;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.selnorio.plugin.utils.KPILog;
import com.selnorio.plugin.utils.NotificationManager;
import com.pps.dynamicload.library.R;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Title: UpdatingFragment</p>
 */

public class UpdatingFragment extends Fragment {

    private View mView;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * The displayed percentage is driven only by timer ticks and is not tied to how much has been
     * downloaded.
     */
    private int mProgress;
    private Timer mTimer;

    /**
     * Each download callback sets one of the three result flags, and MESSAGE_LEAVE reads them to
     * choose the next screen.
     */
    private boolean isDownLoadSuccessFinish = false;
    private boolean isDownLoadCheckFail = false;
    /**
     * Becomes true once the bar shows 99. Until then progressTo100 ignores download results.
     */
    private boolean isProgressFinish = false;
    private boolean isDownloadNetError = false;

    private static final int MESSAGE_PROGRESS = 0;
    private static final int MESSAGE_PROGRESS_FULL = 1;
    private static final int MESSAGE_LEAVE = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化download插件
        mView = inflater.inflate(R.layout.updating_fragment, container, false);

        initView();
        initData();

        // Assumes the host is a GamePluginUpdateActivity whose bundle is not null.
        Bundle bundle = ((GamePluginUpdateActivity) getActivity()).getBundle();
        downloadPlugin(bundle.getString("url"), bundle.getString("plugin_version"));

        return mView;
    }

    private void initView() {
        progressBar = mView.findViewById(R.id.updating_progress);
        progressText = mView.findViewById(R.id.updating_progress_text);
    }

    private void initData() {
        mProgress = 0;
        mTimer = new Timer();
        setTimerTask();

    }

    private void setTimerTask() {

        // After a 20 ms delay, the timer thread posts a message every 60 ms. The view changes then
        // run on the handler's thread rather than on the timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doActionHandler.sendEmptyMessage(MESSAGE_PROGRESS);
            }
        }, 20, 60);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the timer and clearing the handler queue keeps pending ticks and delayed finish
        // messages from touching views or replacing fragments once this fragment is destroyed.
        mTimer.cancel();
        mTimer = null;
        doActionHandler.removeCallbacksAndMessages(null);
    }

    private Handler doActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_PROGRESS:
                    // Steps of 3 from 0 land exactly on 99 after 33 steps, about 2 s in. After
                    // that mProgress is 102, so later ticks do nothing.
                    if (mProgress <= 99) {
                        updateProgress();
                        mProgress += 3;
                    }
                    break;

                case MESSAGE_PROGRESS_FULL:
                    progressBar.setProgress(100);
                    progressText.setText(R.string.finish_percent);
                    // The 100% state stays visible for 100 ms before the next screen is chosen.
                    doActionHandler.sendEmptyMessageDelayed(MESSAGE_LEAVE, 100);
                    break;

                case MESSAGE_LEAVE:
                    if (isDownLoadSuccessFinish) {
                        updateSuccess();
                    } else if (isDownLoadCheckFail || isDownloadNetError) {
                        jumpToUpdateFail();
                    }
                    break;
            }
        }
    };

    private void updateProgress() {
        progressBar.setProgress(mProgress);
        progressText.setText(String.format("%1$s％", Integer.toString(mProgress)));

        // If the download has already reported success or a failed check, finishing starts now.
        // Otherwise the later callback finishes through progressTo100. An earlier network error
        // skips the 100% step and goes straight to the fail screen, while a later one passes
        // through it.
        if (mProgress == 99) {
            isProgressFinish = true;
            if (isDownLoadSuccessFinish || isDownLoadCheckFail) {
                progressTo100();
            } else if (isDownloadNetError) {
                jumpToUpdateFail();
            }
        }
    }

    /**
     * Both the 99 mark and the download callback call this, and only the call made once the bar is
     * at 99 sends MESSAGE_PROGRESS_FULL.
     */
    public void progressTo100() {
        if (isProgressFinish) {
            doActionHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESS_FULL, 50);
        }
    }

    public void jumpToUpdateFail() {
        UpdateFailFragment updateFailFragment = new UpdateFailFragment();
        if (getActivity() instanceof GamePluginUpdateActivity) {
            ((GamePluginUpdateActivity) getActivity()).replaceFragment(this, updateFailFragment, false);
        }
    }

    public void updateSuccess() {
        Activity activity = getActivity();
        try {
            // Builds an ACTION_MAIN intent limited to this package and points it at the first
            // resolved activity whose class name is not empty. If nothing resolves, the intent
            // stays package-only.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setPackage(activity.getPackageName());
            List<ResolveInfo> res = activity.getPackageManager()
                    .queryIntentActivities(i, 0);
            for (ResolveInfo re : res) {
                if (!TextUtils.isEmpty(re.activityInfo.name)) {
                    i.setClassName(activity.getPackageName(), re.activityInfo.name);
                    break;
                }
            }

            // Listeners are notified after the launch is requested, and the process is then ended.
            // Any exception is printed, and this fragment stays on screen.
            activity.startActivity(i);
            NotificationManager.getInstance().notifyListener();
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadPlugin(String url, String plugin_version) {
        Activity activity = getActivity();
        // The timing started here is ended only in onSuccess.
        KPILog.beginLog(KPILog.PLUGIN_DOWNLOAD_TIME);
        GamePluginDownload.downloadPlugin(activity, GameConfigs.PLUGIN_FILE_NAME, url, plugin_version, "1", new GamePluginDownload.PPSPluginDownloadListener() {
            @Override
            public void onSuccess(File file) {
                KPILog.endLog(KPILog.PLUGIN_DOWNLOAD_TIME);
                GameLog.log_i("更新完成");
                isDownLoadSuccessFinish = true;
                progressTo100();
            }

            @Override
            public void onFail(int failCode) {
                GameLog.log_i("更新失败");
                // 2 表示下载文件校验失败，其余视为网络错误
                if (failCode == GamePluginDownload.DOWNLOAD_FAIL_CODE_VERIFY)
                    isDownLoadCheckFail = true;
                else
                    isDownloadNetError = true;
                // After any failure the bar still has to reach 99 before the fail screen appears,
                // unless updateProgress has already switched to it.
                progressTo100();
            }
        });
    }
}
