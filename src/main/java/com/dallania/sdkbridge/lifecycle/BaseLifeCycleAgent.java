/*
 * Forwards onCreate, showExitDialog and onConfirmExit to the game by UnitySendMessage, with the
 * event name as the method and params as the message, and shows toasts; canShowExitDialog is left
 * to subclasses.
 */
package com.dallania.sdkbridge.lifecycle;

import android.widget.Toast;

import com.dallania.sdkbridge.BasePlayerApplication;
import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

public abstract class BaseLifeCycleAgent implements ILifeCycleAgent {

    @Override
    public ILifeCycleAgent getLifeCycleAgent() {
        return this;
    }

    @Override
    public void onCreate(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onCreate", params);
    }

    @Override
    public void showExitDialog(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "showExitDialog", params);
    }

    @Override
    public void onConfirmExit(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onConfirmExit", params);
    }

    @Override
    public void toast(String msg) {
        // Uses the application context, so a toast can be shown without a live activity.
        Toast.makeText(BasePlayerApplication.application, msg, Toast.LENGTH_SHORT).show();
    }
}
