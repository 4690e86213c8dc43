/*
 * Sends statistics requests about plugin update events and does not act on any reply. Each public
 * event method builds a fresh map from getBasicParams, adds event fields and passes it to
 * httpRequest. httpRequest starts an AsyncTask that first fills the static game info in
 * GameConfigs from a game info endpoint when any of four fields is empty. It then appends that
 * info to the map and sends a GET to the pingback URL. Failures are only printed. getInstance
 * lazily creates one shared instance kept in a public static field.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.iqiyi.sdk.platform.GamePlatformConstans;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件升级 pingBack
 */

public class PingBackController {


    private static  final String PINGBACK_URL="http://msg.71.am/v5/yx/yxfc";


    /**
     * fail_type codes that callers pass to updateFailedPB.
     */
    public  static final String PB_FAIL_TYPE_NETWORK="2";
    public  static final String PB_FAIL_TYPE_CHECK_MD5_FAILED="15";
    public  static final String PB_FAIL_TYPE_IO_EXCEPTION="16";
    public  static final String PB_FAIL_TYPE_CHECK_PLUGIN_VERSIONCODE="17";


    /**
     * Values callers pass as l_p_choice to the two dialog button events.
     */
    public  static final String PB_L_P_CHOICE_FIRST_UPDATE="54";
    public  static final String PB_L_P_CHOICE_UPDATE_RETRY="55";

    /**
     * yx_func codes, one per event kind, set through getBasicParams.
     */
    private  String PB_YX_FUNC_INIT="2";
    private  String PB_YX_FUNC_UPDATE="29";
    private  String PB_YX_FUNC_UPDATE_SUCCESS="30";
    private  String PB_YX_FUNC_UPDATE_FAILED="31";

    private  String PB_YX_FUNC_UPDATE_VIEW="118";
    private  String PB_YX_FUNC_UPDATE_VIEW_UPDATE="119";
    private  String PB_YX_FUNC_UPDATE_VIEW_CANCEL="120";


    /**
     * update_type values; any value other than PB_FORCE_UPDATE is reported as non-forced.
     */
    private String PB_FORCE_UPDATE="1";
    private String PB_NON_FORCE_UPDATE="2";


    /**
     * update_cont value sent with every update-related event.
     */
    private String PB_UPDATE_CONT_SDK="1";

    public static PingBackController getInstance(){
        if(pingBackController==null){
            pingBackController=new PingBackController();
        }
        return pingBackController;
    }

    /**
     * 初始化 PB
     * @param context
     */
    public  void beginInitPB(Context context){
         Map<String,String> params=getBasicParams(context,PB_YX_FUNC_INIT);
         httpRequest(params);
    }


    /**
     * 下载更新插件 PB
     * @param context
     */
    public  void updatePB(Context context,String update_type){
        // Comparing from the constant side keeps null safe: "1" passes through, while null, "" or
        // "3" all become "2".
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type=PB_NON_FORCE_UPDATE;
        }
        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE);
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",update_type);
        httpRequest(params);

    }

    /**
     * 下载更新插件 成功 PB
     * @param context
     */
    public  void updateSuccessPB(Context context,String update_type){
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type=PB_NON_FORCE_UPDATE;
        }

        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE_SUCCESS);
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",update_type);
        httpRequest(params);
    }


    /**
     * 下载更新插件 失败  PB
     * @param context
     */
    public  void updateFailedPB(Context context,String update_type,String fail_type){
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type=PB_NON_FORCE_UPDATE;
        }
        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE_FAILED);
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",update_type);
        // fail_type goes in as given, with no normalization like update_type.
        params.put("fail_type",fail_type);
        httpRequest(params);
    }

    /**
     * 更新弹窗曝光 PB
     * @param context
     */
    public  void showUpdateViewPB(Context context){
        // The update dialog events always report a forced update, whatever the caller's situation.
        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE_VIEW);
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",PB_FORCE_UPDATE);
        httpRequest(params);
    }

    /**
     * 更新弹窗 立即更新按钮 点击 PB
     * @param context
     */
    public  void updateViewUpdateBtnClickPB(Context context,String l_p_choice){
        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE_VIEW_UPDATE);
        params.put("l_p_choice",l_p_choice); //选择立即更新或是重试
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",PB_FORCE_UPDATE);
        httpRequest(params);
    }

    /**
     * 更新弹窗 取消更新按钮 点击 PB
     * @param context
     */
    public  void updateViewCancelBtnClickPB(Context context,String l_p_choice){
        Map<String,String> params=getBasicParams(context,PB_YX_FUNC_UPDATE_VIEW_CANCEL);
        params.put("l_p_choice",l_p_choice);
        params.put("update_cont",PB_UPDATE_CONT_SDK);
        params.put("update_type",PB_FORCE_UPDATE);
        httpRequest(params);
    }

    private Map<String,String> getBasicParams(Context context,String yx_func){

        // A new map per call lets the background task add game fields to it later without touching
        // any other event's parameters.
        Map<String,String> params=new HashMap<>();
        String qiyi_id=GameConfigs.getQiYiID(context);
        String game_id2=GameConfigs.GAMEID;
        String sdk_ver = getSDKVersion();
        // Only the device type goes through GameUtils.stringToEncode; the other values are put as
        // returned.
        params.put("devicetype", GameUtils.stringToEncode(GameUtils.getDeviceType()));
        params.put("sdk_ver", sdk_ver);
        params.put("sdk_mver", "6.5.0");
        params.put("qd_source", GameUtils.getSourceId(context));
        params.put("device_ver", GameUtils.getOSVersion());
        params.put("terminal", "1");
        params.put("area", "1");
        params.put("yx_func",yx_func);
        params.put("game_id2", game_id2);
        params.put("qiyi_id",qiyi_id);
        // Joins the two ids with an underscore; for example, qiyi_id "abc" and game id "123" give
        // "abc_123".
        params.put("qy_gid",qiyi_id+"_"+game_id2);
        params.put("game_vip_ver","1");

        return  params;
    }

    private  void httpRequest(final Map<String,String> params) {

        // The game info URL is built from GameConfigs.GAMEID at call time and handed to the task
        // as its only parameter.
        String qipuUrl="http://gameapi.game.iqiyi.com/ver2/production/game.info?type=1&id="+GameConfigs.GAMEID;
        // Both network calls run in doInBackground because Android rejects network access on the
        // main thread.
        AsyncTask<String, Integer, String> pingBackTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {
                String url= strings[0];
                // Order matters: initGameConfig must finish before putGameInfoParams reads the
                // GameConfigs fields. Both run one after the other on the same background thread.
                // If the lookup fails, those fields are sent with whatever values they already
                // hold.
                initGameConfig(url);
                String connect_url=GameConfigs.getUrlWithParams(PINGBACK_URL,putGameInfoParams(params));
                // The pingback response body is discarded; only the request itself matters.
                urlConnection(connect_url);
                return url;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        };
        // By default AsyncTask.execute runs tasks one after another on a shared background thread,
        // so pingbacks go out in call order.
        pingBackTask.execute(qipuUrl);
    }

    /**
     * Returns the body only for HTTP 200. It returns null for any other status or when an
     * exception is caught, and the connection is disconnected in both cases. Each connect and read
     * waits at most 10 seconds.
     */
    private  String urlConnection(String url){
        HttpURLConnection urlConnection = null;
        try {


            URL mUrl = new URL(url);
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();

            if (HttpURLConnection.HTTP_OK == code) {
                InputStream is = urlConnection.getInputStream();
                // The body is read fully here, before the finally block disconnects.
                return inputStreamToString(is);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException io){
            io.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return  null;
    }
    /**
     * http输出转换为json字符串
     *
     * @param is
     * @return
     */
    private String inputStreamToString(InputStream is) {
        // Copies the stream into memory 1024 bytes at a time and converts it with the platform
        // default charset. If a read fails, json is never assigned, so the empty string is
        // returned and any partial data is dropped.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        byte[] buffer = new byte[1024];
        String json = "";
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            json = baos.toString();
            baos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * 请求游戏信息
     */
    private void initGameConfig(String url) {
        // The lookup runs only while one of the four static fields is empty, so after a complete
        // lookup later pingbacks skip this request.
        if (TextUtils.isEmpty(GameConfigs.GAME_NAME) ||
                TextUtils.isEmpty(GameConfigs.QIPU_ID) ||
                TextUtils.isEmpty(GameConfigs.GAME_TYPE) ||
                TextUtils.isEmpty(GameConfigs.OP_MODEL)) {
            String response = urlConnection(url);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException for a missing key. Fields assigned before
                    // that key keep their new values, and the emptiness check above repeats the
                    // lookup on the next pingback.
                    String ret = jsonObject.getString("ret");
                    if ("200".equals(ret)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data != null) {
                            GameConfigs.GAME_NAME = data.getString("game_name");
                            GameConfigs.QIPU_ID = data.getString("qipu_id");
                            // op_group is stored as GAME_TYPE and translated later by getGameType.
                            GameConfigs.GAME_TYPE = data.getString("op_group");
                            GameConfigs.OP_MODEL = data.getString("op_mode");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getSDKVersion(){
        String sdk_ver= GamePlatformConstans.SDKVERSION;
        // Removes the first character whenever a v or V appears anywhere; for example, "v6.5.0"
        // becomes "6.5.0".
        if(sdk_ver.contains("v")||sdk_ver.contains("V")){
            sdk_ver=sdk_ver.substring(1);
        }
        return sdk_ver;
    }


    /**
     * Adds the game fields to the map passed in and returns that same map.
     */
    private Map<String,String> putGameInfoParams(Map<String,String> params){

        params.put("game_name",GameConfigs.GAME_NAME);
        params.put("game_type",getGameType(GameConfigs.GAME_TYPE));
        params.put("op_way",GameConfigs.OP_MODEL);
        params.put("game_id",GameConfigs.QIPU_ID);
        return params;
    }

    /**
     * 游戏类型
     * @param game_type
     * @return
     */

    private  String getGameType(String game_type){
        // Mapping: "3" gives "1"; "1", "6" and "8" give "2"; "2" gives "4"; "4" gives "5"; "5"
        // gives "6"; "7" and "9" give "7". Empty or any other value gives "". For example,
        // op_group "6" is sent as game_type "2".
        String new_game_type="";

        if(TextUtils.isEmpty(game_type)){
            return  "";
        }else if(game_type.equals("3")){
            new_game_type="1";
        }else if(game_type.equals("1")||game_type.equals("6")||game_type.equals("8")){
            new_game_type="2";
        }else if(game_type.equals("2")){
            new_game_type="4";
        }else if(game_type.equals("4")){
            new_game_type="5";
        }else if(game_type.equals("5")){
            new_game_type="6";
        }else if(game_type.equals("7")||game_type.equals("9")){
            new_game_type="7";
        }

        return new_game_type;
    }

    /**
     * Public, so other code can read or replace the instance that getInstance returns.
     */
    public  static  PingBackController pingBackController;
}
