/*
 * Covers four pieces of the plugin host under Robolectric. iFlex keeps the application context and
 * a landscape orientation after start-up, and AppcompatStub forwards its intent to a target
 * activity. ServiceManager drives a plugin Service through start, bind, unbind and stop requests,
 * and GameBasePluginFragmentActivity asks for missing permissions. CountingService logs its
 * lifecycle callbacks into a static list that the service test clears first, and Client acts as
 * the binding caller's connection by carrying itself inside an intent's extras.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.dallania.selnorio.Host;
import com.dallania.selnorio.MyApplication;
import com.iqiyi.iflex.b.IflexHelper;
import com.selnorio.plugin.GameBasePluginFragmentActivity;
import com.selnorio.plugin.GamePluginUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** iFlex's init and orientation, AppcompatStub, ServiceManager and the plugin base activity. */
@RunWith(RobolectricTestRunner.class)
public class IflexTest {

    @Test
    public void initKeepsContextAndUpdateScreenTurnsLandscape() throws Exception {
        // After Host.device the running Application is MyApplication and iFlex holds it as its
        // context; the update screen then adopts iFlex's sensor-landscape orientation.
        Host.device();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), iFlex.getContext());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, iFlex.getOrientation());
        GamePluginUpdateActivity screen = Robolectric.buildActivity(GamePluginUpdateActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
    }

    /**
     * Builds AppcompatStub with the target class name under the extra key IflexHelper defines,
     * then toggles window focus on and off, so any focus-driven forwarding has happened before the
     * controller is returned.
     */
    private static ActivityController<AppcompatStub> stub(String target) {
        ActivityController<AppcompatStub> controller = Robolectric.buildActivity(AppcompatStub.class,
                new Intent().putExtra(IflexHelper.INTENT_KEY_TARGET_CLASS, target)).setup();
        controller.get().onWindowFocusChanged(true);
        controller.get().onWindowFocusChanged(false);
        return controller;
    }

    @Test
    public void appcompatStubForwardsOnceAndThrowsOnDestroyWithoutAppCompatTarget() {
        // A target that is not AppCompat gets exactly one start carrying the from-appcompat-stub
        // flag; the stub finishes, and destroying it throws IllegalStateException.
        ActivityController<AppcompatStub> plain = stub("com.example.PlainTarget");
        ShadowActivity shadow = shadowOf(plain.get());
        Intent forwarded = shadow.getNextStartedActivity();
        assertEquals("com.example.PlainTarget", forwarded.getComponent().getClassName());
        assertTrue(forwarded.getBooleanExtra("iflex_intent_key_from_appcompat_stub", false));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(plain.get().isFinishing());
        assertThrows(IllegalStateException.class, plain::destroy);

        // When the target is AppcompatStub itself, it is forwarded and destroys without an
        // exception.
        ActivityController<AppcompatStub> appCompat = stub(AppcompatStub.class.getName());
        assertEquals(AppcompatStub.class.getName(),
                shadowOf(appCompat.get()).getNextStartedActivity().getComponent().getClassName());
        appCompat.destroy();

        // With no target nothing is started, but the stub still finishes and destroy throws the
        // same exception.
        ActivityController<AppcompatStub> none = stub(null);
        assertNull(shadowOf(none.get()).getNextStartedActivity());
        assertTrue(none.get().isFinishing());
        assertThrows(IllegalStateException.class, none::destroy);
    }

    /**
     * Records each lifecycle callback in calls; onCreate also records whether getApplication is
     * set, which the test expects to be true once ServiceManager has created it.
     */
    public static class CountingService extends Service {
        static final List<String> calls = new ArrayList<>();
        /**
         * One shared binder, so the test can check by identity that every client received this
         * service's binder.
         */
        static final Binder BINDER = new Binder();

        @Override
        public void onCreate() {
            calls.add("create " + (getApplication() != null));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            calls.add("start " + startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            calls.add("bind");
            return BINDER;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            calls.add("unbind");
            // Returning false asks for no onRebind on later bindings.
            return false;
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }
    }

    /**
     * Acts as a binding caller's connection: the manager is expected to call connected with the
     * service's binder, which is kept in service.
     */
    static class Client extends IServiceConnection.Stub {
        IBinder service;

        @Override
        public void connected(ComponentName name, IBinder service) {
            this.service = service;
        }

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            this.service = service;
        }

        /**
         * Puts this connection as a binder under the bundle key the manager reads; each call
         * builds a new intent around the same connection object, which the manager then matches on
         * unbind.
         */
        Intent intent() {
            Bundle extras = new Bundle();
            extras.putBinder("IFLEX_BUNDLE_KEY_SERVICE_CONNECTION", this);
            return new Intent().putExtras(extras);
        }
    }

    @Test
    public void serviceManagerStartsBindsUnbindsAndStops() {
        ServiceManager manager = new ServiceManager();
        PluginApk apk = new PluginApk(getClass().getClassLoader(), RuntimeEnvironment.getApplication());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), CountingService.class);
        List<String> calls = CountingService.calls;
        calls.clear();
        // Three starts create the service once and deliver start ids 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            manager.handleStartService(name, new Intent(), apk);
        }
        Client a = new Client();
        Client b = new Client();
        // Two bindings with equal bind intents call onBind only once, and both clients get BINDER;
        // onUnbind runs only when the second client leaves.
        manager.handleBindService(name, a.intent(), new Intent("bind"), apk);
        manager.handleBindService(name, b.intent(), new Intent("bind"), apk);
        assertSame(CountingService.BINDER, a.service);
        assertSame(CountingService.BINDER, b.service);
        manager.handleUnbindService(a.intent());
        manager.handleUnbindService(b.intent());
        assertEquals("[create true, start 0, start 1, start 2, bind, unbind]", calls.toString());
        // Stopping with no client bound removes the service record.
        manager.handleStopService(name);
        assertFalse(manager.hasServiceRecord(name));

        calls.clear();
        Client c = new Client();
        // Stopping while a client is still bound keeps the record; unbinding that last client then
        // unbinds and destroys the service and drops the connection.
        manager.handleBindService(name, c.intent(), new Intent("bind"), apk);
        manager.handleStopService(name);
        assertTrue(manager.hasServiceRecord(name));
        manager.handleUnbindService(c.intent());
        assertEquals("[create true, bind, unbind, destroy]", calls.toString());
        assertFalse(manager.hasServiceConnection(c));
    }

    @Test
    public void pluginActivityAsksForMissingPermissions() throws Exception {
        Host.device();
        ActivityController<GameBasePluginFragmentActivity> granted =
                Robolectric.buildActivity(GameBasePluginFragmentActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denying READ_PHONE_STATE and resuming opens a dialog; its negative button requests
        // storage and phone-state permissions with code 110.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        granted.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Button clicks post their work, so the main looper is idled before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(granted.get()).getLastRequestedPermission();
        assertEquals(110, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);

        // On the next resume the dialog returns, and its positive button finishes the activity.
        granted.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted.get().isFinishing());
    }
}
