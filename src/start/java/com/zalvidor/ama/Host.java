package com.zalvidor.ama;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualcomm.qti.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.qti.gaiacontrol.services.GAIAGATTBLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Accessory;

/**
 * The Android host's part under Robolectric, and no more: it carries out what the app asks of the
 * system. Activities and services that the app starts are created, the services it binds hand over
 * their real binder, broadcasts and loopers run, and the time that the app waits for passes.
 */
public class Host {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<ServiceController<? extends Service>> mCreated = new HashSet<>();
    private final List<String> mScreens = new ArrayList<>();
    private ActivityController<? extends Activity> mTop;
    private final BluetoothHeadset mHeadset;
    private int mStartId = 0;

    /** A new process: the app's static state starts afresh, as it does when Android starts the app. */
    public Host() {
        resetStatics(MSIAccessoryManagementService.class);
        resetStatics(MainActivity.class);
        offer(MSIAccessoryManagementService.class);
        offer(GAIABREDRService.class);
        offer(GAIAGATTBLEService.class);
        // As on Android, unbinding does not call the connection's onServiceDisconnected.
        mShadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        mShadowApp.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
    }

    private static void resetStatics(Class<?> cls) {
        try {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !type.getName().startsWith("java.text")) {
                    field.setAccessible(true);
                    field.set(null, type == boolean.class ? false : type == double.class ? -1.0
                            : type == String.class ? "" : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each service the app may bind hands over its real binder. */
    private void offer(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls);
        mServices.put(cls.getName(), controller);
        Intent intent = new Intent(mApp, cls);
        mShadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, cls),
                controller.get().onBind(intent));
    }

    /** Pairs the stand-in accessory and shows it as a connected headset. */
    public Accessory pairConnectedHeadset(String address, String model, String serial, String version) {
        Accessory accessory = Accessory.pair(address, model, serial, version);
        shadowOf(mHeadset).addConnectedDevice(device(address));
        return accessory;
    }

    public BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The system's broadcast that a headset's connection state changed. */
    public void headsetStateChanged(String address, int state) {
        Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothHeadset.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device(address));
        mApp.sendBroadcast(intent);
        pump();
    }

    /** The launcher starts the app. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, SplashScreenActivity.class);
        startActivity(intent);
        pump();
        return top();
    }

    public Activity top() {
        return mTop == null ? null : mTop.get();
    }

    /** The names of the screens that came up, in order. */
    public List<String> screens() {
        return mScreens;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) mServices.get(cls.getName()).get();
    }

    /** Runs all that is due, starting what the app asked for, until nothing more is. */
    public void pump() {
        for (int round = 0; round < 1000; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            boolean acted = false;
            Intent intent;
            while ((intent = mShadowApp.getNextStartedService()) != null) {
                startService(intent);
                acted = true;
            }
            while ((intent = mShadowApp.getNextStartedActivity()) != null) {
                startActivity(intent);
                acted = true;
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(mCreated)) {
                if (shadowOf(controller.get()).isStoppedBySelf()
                        && mShadowApp.getBoundServiceConnections().stream().noneMatch(c -> c instanceof Activity)) {
                    stop(controller.get().getClass());
                    acted = true;
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
                if (controller.get().isFinishing()) {
                    if (controller == mTop) {
                        mTop = null;
                        controller.pause();
                    }
                    controller.stop().destroy();
                    mActivities.remove(controller);
                    acted = true;
                }
            }
            if (!acted && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Lets time pass for the app, running what falls due. */
    public void advance(long millis) {
        long step = Math.min(millis, 100);
        for (long passed = 0; passed < millis; passed += step) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /** Pumps until the condition holds, for up to the given real time; true if it came to hold. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The system restarts a sticky service that it had stopped: a new instance, with no intent. */
    public <T extends Service> T restartSticky(Class<T> cls) {
        offer(cls);
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        mCreated.add(controller);
        controller.create().get().onStartCommand(null, Service.START_FLAG_RETRY, ++mStartId);
        pump();
        return service(cls);
    }

    /**
     * A service that stopped itself with no screen bound to it, or that the system stops, is
     * destroyed; a later start makes a new one, which may ask for the headset proxy again.
     */
    public void stop(Class<? extends Service> cls) {
        mCreated.remove(mServices.get(cls.getName()).destroy());
        offer(cls);
    }

    /** The top screen is recreated, as on rotation. */
    public void recreateTop() {
        mTop.recreate();
        pump();
    }

    /** Robolectric records each bind as a start too: an intent without action to a created service is one. */
    private void startService(Intent intent) {
        ServiceController<? extends Service> controller = mServices.get(intent.getComponent().getClassName());
        if (mCreated.add(controller)) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            controller.create();
        } else if (intent.getAction() == null) {
            return;
        }
        controller.get().onStartCommand(intent, 0, ++mStartId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = mTop;
        if (previous != null) {
            previous.pause();
        }
        mTop = Robolectric.buildActivity(cls, intent).setup();
        mActivities.add(mTop);
        mScreens.add(cls.getSimpleName());
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    /** The top screen goes out of sight (Home), or comes back. */
    public void hideTop() {
        mTop.pause().stop();
        pump();
    }

    public void showTop() {
        mTop.restart().resume();
        pump();
    }

    /** The texts that the top screen shows, one visible view a line: "id: text". */
    public String texts() {
        StringBuilder out = new StringBuilder();
        collect(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).length() > 0) {
            out.append(mApp.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
    }
}
