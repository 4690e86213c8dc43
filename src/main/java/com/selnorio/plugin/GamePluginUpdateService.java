/*
 * Runs a background check for a newer plugin against the version code of the plugin APK on disk,
 * and stops itself on every outcome. A forced update hands off to GamePluginUpdateActivity with
 * the download url, the target version and the current version name, while an optional update is
 * downloaded here with no UI. Paired KPILog begin and end calls time the version check and the
 * download.
 */
package com.selnorio.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.selnorio.plugin.utils.KPILog;
import com.selnorio.plugin.utils.NotificationManager;

import java.io.File;

public class GamePluginUpdateService extends Service {

    public static final String ACTION_UPDATE = "action.update";

    @Override
    public void onCreate() {
        super.onCreate();
        GameLog.log_i("PluginUpdateService onCreate");
        String file_path = GamePluginDownload.getPluginPath() + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk";
        // getPackageArchiveInfo parses the APK file without installing it and returns null when
        // the file is absent or cannot be parsed. In that case there is nothing to compare, and
        // the service stops.
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(file_path,PackageManager.GET_ACTIVITIES);
        if(packageInfo == null){
            stopSelf();
            return;
        }

        final int versionCode = packageInfo.versionCode;
        final String versionName = packageInfo.versionName;
        KPILog.beginLog(KPILog.CHECK_PLUGIN_TIME);
        GamePluginDownload.checkPluginVersion(GamePluginUpdateService.this, GameConfigs.GAMEID, versionCode, new GamePluginDownload.PPSPluginUpdateListener() {
            @Override
            public void onUpdate(String url, String plugin_version, String force_update) {
                KPILog.endLog(KPILog.CHECK_PLUGIN_TIME);
                GameLog.log_i("com.ppsgame.sdk 发现新版本");
                // Low space ends the run before either update path, so neither the activity nor a
                // download starts.
                if(!GamePluginDownload.isAvaiableSpace()){
                    Toast.makeText(GamePluginUpdateService.this, GameConfigs.getSpaceErrorString(), Toast.LENGTH_SHORT).show();
                    NotificationManager.getInstance().removeNotify();
                    stopSelf();
                    return;
                }
                // Only the exact string 1 forces the update; any other value takes the optional
                // download branch.
                if (force_update.equals("1")) {
                    Intent startIntent = new Intent(getBaseContext(), GamePluginUpdateActivity.class);
                    startIntent.putExtra("url",url);
                    startIntent.putExtra("plugin_version",plugin_version);
                    startIntent.putExtra("versionName",versionName);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(startIntent);
                    // Stops right after the launch without waiting on the activity.
                    stopSelf();
                } else {
                    NotificationManager.getInstance().removeNotify();
                    KPILog.beginLog(KPILog.PLUGIN_DOWNLOAD_TIME);
                    GamePluginDownload.downloadPlugin(GamePluginUpdateService.this, GameConfigs.PLUGIN_FILE_NAME, url, plugin_version, force_update, new GamePluginDownload.PPSPluginDownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            KPILog.endLog(KPILog.PLUGIN_DOWNLOAD_TIME);
                            GameLog.log_i("更新完成");
                            // The service stops on success and on failure alike.
                            stopSelf();
                        }
                        @Override
                        public void onFail(int errorType) {
                            GameLog.log_i("更新失败");
                            stopSelf();
                        }
                    });
                }
            }

            @Override
            public void onFail() {
                KPILog.endLog(KPILog.CHECK_PLUGIN_TIME);
                GameLog.log_i("com.ppsgame.sdk 当前是最新版本");
                NotificationManager.getInstance().removeNotify();
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
