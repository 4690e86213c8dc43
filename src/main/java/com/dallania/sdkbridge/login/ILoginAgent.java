/*
 * Contract for channel login: the game calls init, login, logout and switchUser, the on* methods
 * report results, and setUid/getUid hold the signed-in uid.
 */
package com.dallania.sdkbridge.login;

public interface ILoginAgent {
    ILoginAgent getLoginAgent();

    void setUid(String uid, String params);

    String getUid(String params);

    void initLogin(String params);

    void login(String params);

    void onLogin(String params);

    void logout(String params);

    void onLogout(String params);

    void switchUser(String params);

    void onSwitchUser(String params);
}
