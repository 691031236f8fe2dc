package com.mivorio.dev530485.app487404;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Test helper: records the app's local broadcasts, and runs the app's services as Android would. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Package prefix shared by the app's action and extra names.
     */
    static final String P = "com.mivorio.dev530485.app487404.";

    /**
     * Kept in arrival order until a caller clears it.
     */
    final List<Intent> heard = new ArrayList<Intent>();

    /** Listens for the actions, each given with its prefix after P. */
    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // A filter matches an intent only if it lists every category the intent carries, so this
        // also lets intents sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        // Only local broadcasts are heard, not app-wide ones.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        heard.add(intent);
    }

    /** The last part of each action heard, in order. */
    List<String> names() {
        idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : heard) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last() {
        idle();
        // Fails with an index error if nothing has been heard.
        return heard.get(heard.size() - 1);
    }

    /**
     * Runs the service's work on the calling thread instead of its worker, so the work is done on
     * return.
     */
    static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the service's own class, so onHandleIntent must be
            // declared there, not inherited.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The broadcasts the work posted are delivered here only on the main thread; otherwise
        // they stay queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idle();
        }
    }

    /**
     * Plays the part of Android's service dispatch for the app's screens: binds them to the given
     * playback service, hands it the intents started for it, and runs every other started
     * service's work, until none is left.
     */
    static void host(AudioService audio) {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to AudioService yields this instance's binder, so screens control the same
        // service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        idle();
        // Services started by the work handled here join the queue too, so the loop runs until
        // nothing new is started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else {
                try {
                    handle(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get(), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
