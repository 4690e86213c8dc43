/*
 * Contract for lifecycle events, the exit dialog and toasts that the bridge handles for the game.
 */
package com.dallania.sdkbridge.lifecycle;

public interface ILifeCycleAgent {
    ILifeCycleAgent getLifeCycleAgent();

    void onCreate(String params);

    void showExitDialog(String params);

    boolean canShowExitDialog(String params);

    void onConfirmExit(String params);

    void toast(String msg);
}
