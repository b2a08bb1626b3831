/*
 * Drives app components under Robolectric the way the system would. start grants permissions,
 * prepares the bindable services, builds an activity through its lifecycle and then settles.
 * settle repeatedly idles the main looper and runs any service start recorded by the shadow
 * application. runService either runs an IntentService's work on the calling thread or forwards
 * the intent to a service kept in the static services list. That list is shared by every static
 * method and cleared by reset, which bindServices calls, so each start drops the services of the
 * screen before.
 */
package com.mivorio.dev278432.app416902;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the app under Robolectric, as the start command and the tests use
 * it: starts screens, runs the app's own services that the app starts or binds, and reads back
 * what a screen shows. Outside apps are not run: their intents are only recorded.
 */
public final class AppHost {
    private static final String PACKAGE = "com.mivorio.dev278432.app416902";
    // AudioService answers every bind the screens make (with their own intents); AudioCacheService
    // only a bind by its component.
    private static final String[] BOUND_SERVICES = {"AudioCacheService", "AudioService"};
    /**
     * Every service created by bindServices or runService, searched by exact class.
     */
    private static final List<Service> services = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the screen with the app's services ready to be bound, and lets it settle. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // The manifest's install-time permissions, which the system grants.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Binders must be registered before the activity is built, since setup runs its lifecycle
        // and any bind it makes there.
        bindServices();
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Lets the work the new screen started, such as loaders and services, finish before the
        // screen is read.
        settle();
        return activity;
    }

    /**
     * Forgets the services and local broadcast receivers of an earlier test: the local broadcast
     * manager is a process-wide singleton that would outlive it.
     */
    public static void reset() {
        services.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance build a fresh manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the app's bindable services and registers their binders; storage is mounted. */
    public static void bindServices() {
        // Robolectric's MediaPlayer prepares only the sources it is told about: every track plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every start goes through here, so the services and receivers of an earlier screen are
        // forgotten, not only those of an earlier test.
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (String name : BOUND_SERVICES) {
            try {
                Class<? extends Service> type = Class.forName(PACKAGE + "." + name).asSubclass(Service.class);
                Service service = Robolectric.setupService(type);
                services.add(service);
                ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), type);
                Intent bind = new Intent().setComponent(component);
                if (name.equals("AudioService")) {
                    app.setComponentNameAndServiceForBindService(component, service.onBind(bind));
                } else {
                    app.setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
                }
            } catch (ClassNotFoundException e) {
                // not in the build
            }
        }
    }

    /** The running instance of one of the app's services, null if none. */
    public static <T extends Service> T service(Class<T> type) {
        // Matches the exact class, so a subclass instance is not found by its parent type.
        for (Service service : services) if (service.getClass() == type) return type.cast(service);
        return null;
    }

    /** Runs the main looper, the background work and the services started meanwhile until all is quiet. */
    public static void settle() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // At most 50 rounds, so work that keeps starting services ends the loop without settling.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // This removes the intent from the recorded queue, so each start is run once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                try {
                    // The pause gives background threads, such as AsyncTask work, time to post
                    // their results to the main looper.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Quiet means nothing is queued after the pause and at least 12 rounds are done,
                // so even an idle screen waits about 12 × 20 ms = 240 ms.
                if (shadowOf(app).peekNextStartedService() == null && round > 10) return;
                continue;
            }
            runService(intent);
        }
    }

    /** Hands the intent to the app's own service the way the system would. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents and components of other apps are left alone.
        if (component == null || !component.getClassName().startsWith(PACKAGE)) return;
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            // An IntentService is built fresh for each intent. Its work runs synchronously on this
            // thread through the protected onHandleIntent, and the service is then destroyed, so
            // no background worker is involved.
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null) {
                // Robolectric records a bind as a start too; the app starts these services by action.
                Service running = null;
                // The last matching instance in the list gets the start, so a bound service
                // receives its start commands too.
                for (Service service : services) if (service.getClass() == type) running = service;
                if (running == null) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                    running = controller.get();
                    services.add(running);
                }
                // Flags 0 and start id 1 on every call; the returned start mode is ignored.
                running.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a screen shows: toolbar title, then each visible text, list rows one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out, "");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            // A titled toolbar prints as [title], and its children are skipped below, so its inner
            // title view is not printed twice.
            out.append(indent).append("[").append(((Toolbar) view).getTitle()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            // Children of a ListView, GridView or RecyclerView get "  - " added, so a row's text
            // prints as "  - Row" and nested lists indent further.
            String inner = view instanceof AbsListView || view.getClass().getSimpleName().equals("RecyclerView") ? indent + "  - " : indent;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, inner);
        }
    }
}
