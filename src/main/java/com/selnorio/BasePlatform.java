/*
 * Gets a plugin APK into place under the plugin path and loads it, reporting the outcome to the
 * shared static init listener. handleDownload checks an existing file's digest, SDK version string
 * and version codes; a file that passes goes straight to loading, otherwise the APK is copied out
 * of the app's assets, and a failed copy falls back to a network download. Each load after a check
 * or copy is posted to the handler with a one-second delay, and the handler starts the update
 * service once the plugin loads. startPermissionsActivity can put a permission screen in front of
 * this, calling handleDownload only when the user allows.
 */
package com.selnorio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.iqiyi.sdk.platform.GamePlatformCheckPermissionListener;
import com.iqiyi.sdk.platform.GamePlatformConstans;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.PermissionCheckActivity;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasePlatform {

    /**
     * Static, so one listener is shared by every instance and by the callbacks below; each outcome
     * path null-checks it before calling onSuccess or onFail.
     */
    protected static GamePlatformInitListener listener;
    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread that
     * creates the instance. Every message posted here must carry the Activity in obj, which
     * handleMessage casts without a check.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Activity activity = (Activity) msg.obj;
            // Rebuilds the same path that handleDownload and copyPluginToSDCard use, so it loads
            // whatever file those steps left in place.
            File mFile = new File(GamePluginDownload.getPluginPath() + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk");
            if (loadPlugin(activity, GameConfigs.GAMEID, mFile)) {
                // The update service is started only after a successful load, so its background
                // version check always follows a working load.
                Intent intent = new Intent(activity, GamePluginUpdateService.class);
                activity.startService(intent);
                if (listener != null) listener.onSuccess();
            } else {
                Toast.makeText(activity, GameConfigs.getInitErrorString(), Toast.LENGTH_SHORT).show();
                if (listener != null) listener.onFail("plugin load  error");
            }
        }
    };

    /**
     * Asks for the latest plugin version, passing 0 as the current version, then downloads and
     * verifies it before loading. The spinner dialog cannot be cancelled and is dismissed on each
     * of the three callback paths. Results go to the listenr argument rather than the static
     * field, although copyPluginToSDCard passes the static field in.
     */
    protected void downloadPlugin(final Activity activity, final String gameid, final GamePlatformInitListener listenr, final File mFile) {
        // Makes sure the directory of mFile exists before any download starts.
        if (!mFile.getParentFile().exists()) {
            mFile.getParentFile().mkdirs();
        }
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(GameConfigs.getLoadingString());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        GamePluginDownload.checkPluginVersion(activity, gameid, 0, new GamePluginDownload.PPSPluginUpdateListener() {
            @Override
            public void onUpdate(String url, String plugin_version, String force_update) {
                GamePluginDownload.downloadPlugin(activity, GameConfigs.PLUGIN_FILE_NAME, url, plugin_version, force_update, new GamePluginDownload.PPSPluginDownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        GameLog.log_i("downloadPlugin success");
                        dialog.dismiss();
                        String plugin_md5 = GamePluginDownload.getPluginMd5(activity);
                        String file_md5 = GamePluginDownload.getFileMD5(file);
                        String plugin_sdk_version = GamePluginDownload.getPluginSdkVersion(activity);
                        // The file is loaded only if its digest matches the stored one exactly,
                        // with case mattering, and the stored SDK version is the string 6.5.0;
                        // TextUtils.equals also counts two nulls as equal.
                        if (TextUtils.equals(plugin_md5, file_md5) && TextUtils.equals("6.5.0",
                            plugin_sdk_version)) {
                            if (loadPlugin(activity, gameid, file)) {
                                if (listenr != null) listenr.onSuccess();
                            } else {
                                Toast.makeText(activity, GameConfigs.getInitErrorString(),
                                    Toast.LENGTH_SHORT).show();
                                if(listenr != null) listenr.onFail("plugin load  error");
                            }
                        } else {
                            Toast.makeText(activity, GameConfigs.getInitErrorString(), Toast.LENGTH_SHORT).show();
                            if(listenr != null) listenr.onFail("plugin file error");
                        }
                    }

                    @Override
                    public void onFail(int errorType) {
                        GameLog.log_i("downloadPlugin fail");
                        dialog.dismiss();
                        if (listenr != null) listenr.onFail("download plugin fail");
                    }
                });
            }

            @Override
            public void onFail() {
                GameLog.log_i("checkPluginVersion fail");
                dialog.dismiss();
                if (listenr != null) listenr.onFail("download plugin fail");
            }
        });
    }

    /**
     * Returns false here, and both callers treat false as a load failure: a toast plus onFail with
     * plugin load error.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected boolean loadPlugin(Activity activity, String key, File mFile) {
        return false;
    }

    /**
     * Registers the permission callbacks on PermissionCheckActivity before starting it, so they
     * are in place when that screen reports a result. The local variable shadows the static
     * listener field, which is why onDeny names BasePlatform.listener explicitly.
     */
    protected void startPermissionsActivity(final Activity activity) {
        GameLog.log_i("startPermissionsActivity");
        GamePlatformCheckPermissionListener listener = new GamePlatformCheckPermissionListener() {
            @Override
            public void onDeny() {
                Toast.makeText(activity, GameConfigs.getUnPermissionString(), Toast.LENGTH_SHORT).show();
                if(BasePlatform.listener != null) BasePlatform.listener.onFail(GameConfigs.getUnPermissionString());
            }

            @Override
            public void onAllow() {
                // Approval continues with the configured game id, since this method takes no id
                // from its caller.
                handleDownload(activity, GameConfigs.GAMEID);
            }
        };
        PermissionCheckActivity.setPermissionListener(listener);
        Intent intent = new Intent();
        intent.setClass(activity, PermissionCheckActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Decides how the plugin reaches the loader. Example: the file is present, DEBUG is off, the
     * digests are equal ignoring case, the stored SDK version is 6.5.0 and both version codes are
     * non-empty and equal ignoring case, so a delayed load is posted. Any mismatch or an empty
     * version code re-copies from assets when space is available, and a missing file goes straight
     * to the copy.
     */
    protected void handleDownload(final Activity activity, final String gameid) {
        File mFile = new File(GamePluginDownload.getPluginPath() + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk");
        if (mFile.exists()) {
            // With DEBUG set, an existing file is loaded with no digest or version checks at all.
            if (!GamePlatformConstans.DEBUG) {
                String plugin_md5 = GamePluginDownload.getPluginMd5(activity);
                String file_md5 = GamePluginDownload.getFileMD5(mFile);
                String plugin_sdk_version = GamePluginDownload.getPluginSdkVersion(activity);
                String versionNameFile = GamePluginDownload.getPluginFileVersionCode(activity);
                String versionNameConfig = GamePluginDownload.getPluginVersionCode(activity);
                if (plugin_md5.equalsIgnoreCase(file_md5) &&
                        "6.5.0".equalsIgnoreCase(plugin_sdk_version) && !TextUtils.isEmpty(versionNameFile)
                        && !TextUtils.isEmpty(versionNameConfig)
                        && versionNameConfig.equalsIgnoreCase(versionNameFile)) {
                    GameLog.log_i("check plugin info normal");
                    Message msg = new Message();
                    msg.obj = activity;
                    handler.sendMessageDelayed(msg, 1000);
                } else {
                    GameLog.log_w("check plugin info error");
                    // Without enough space the flow stops with the space error; neither the copy
                    // nor a download is tried.
                    if (GamePluginDownload.isAvaiableSpace()) {
                        copyPluginToSDCard(activity, gameid, mFile);
                    } else {
                        Toast.makeText(activity, GameConfigs.getSpaceErrorString(), Toast.LENGTH_SHORT).show();
                        if (listener != null) listener.onFail(GameConfigs.getSpaceErrorString());
                    }
                }
            } else {
                Message msg = new Message();
                msg.obj = activity;
                handler.sendMessageDelayed(msg, 1000);
            }
        } else {
            if (GamePluginDownload.isAvaiableSpace()) {
                copyPluginToSDCard(activity, gameid, mFile);
            } else {
                Toast.makeText(activity, GameConfigs.getSpaceErrorString(), Toast.LENGTH_SHORT).show();
                if (listener != null) listener.onFail(GameConfigs.getSpaceErrorString());
            }
        }
    }

    /**
     * Overwrites mFile with the APK bundled in assets, copying 1024 bytes at a time until read
     * returns -1 at end of stream. It then records the copy's digest with SDK version 6.5.0 and
     * its version code before posting the delayed load.
     */
    protected void copyPluginToSDCard(Activity activity, String gameid, File mFile) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            GameLog.log_i("copyPluginToSDCard");
            if (!mFile.getParentFile().exists()) {
                mFile.getParentFile().mkdirs();
            }
            if (mFile.exists()) mFile.delete();
            myOutput = new FileOutputStream(mFile);
            myInput = activity.getAssets().open(GameConfigs.PLUGIN_FILE_NAME + ".apk");
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            myOutput.flush();
            String md5 = GamePluginDownload.getFileMD5(mFile);
            String versionCode = GamePluginDownload.getPluginFileVersionCode(activity);
            GamePluginDownload.savePluginMd5(activity, md5, "6.5.0");
            GamePluginDownload.savePluginVersionCode(activity,versionCode);
            GameLog.log_i("copyPluginToSDCard success");
            Message msg = new Message();
            msg.obj = activity;
            handler.sendMessageDelayed(msg, 1000);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            downloadPlugin(activity, gameid, listener, mFile);
            GameLog.log_i("copyPluginToSDCard FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            downloadPlugin(activity, gameid, listener, mFile);
            GameLog.log_i("copyPluginToSDCard IOException");
        } finally {
            // Both streams are closed here whether the copy succeeded or fell back to a download.
            try {
                if (myInput != null) myInput.close();
                if (myOutput != null) myOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
