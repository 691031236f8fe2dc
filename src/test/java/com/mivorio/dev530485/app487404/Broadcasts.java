package com.mivorio.dev530485.app487404;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Test helper: records the app's local broadcasts, and runs an IntentService's work as its worker would. */
final class Broadcasts extends BroadcastReceiver {
    static final String P = "com.mivorio.dev530485.app487404.";

    final List<Intent> heard = new ArrayList<Intent>();

    /** Listens for the actions, each given with its prefix after P. */
    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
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
        return heard.get(heard.size() - 1);
    }

    static void handle(Service service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
