/*
 * Stands in for the device host in Robolectric tests. The constructor fixes every track's length,
 * makes AsyncTask work run inline, builds one instance of each service and registers its binder so
 * binds reach that instance. deliver then hands each started intent to onStartCommand, idles all
 * loopers and destroys IntentServices that stopped themselves, repeating until nothing new is
 * started. The services map is shared by bound, service and finishStoppedWorkers, so the instance
 * a test fetches is the one that received the intents. Tests build one AppHost first, then open
 * screens through startScreen.
 */
package net.talnevik.soundtrackofpes2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android does for the app and Robolectric does not: media info for the
 * player, one instance of each service, bound services' binders, and every started intent handed to
 * its service's onStartCommand, with the work that follows run to its end; and managed dialogs
 * kept as Android keeps them (ManagedDialogs, named in robolectric.properties).
 */
final class AppHost {
    /**
     * Every media source reports this length, 90000 ms, which the screen shows as 1:30.
     */
    static final int TRACK_MS = 90000;
    /**
     * The action of the player's bind; deliver skips intents with it, because Robolectric lists
     * binds among started intents.
     */
    private static final String BIND_ACTION = "net.talnevik.soundtrackofpes2015.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Keyed by class name and holding one instance per class, until finishStoppedWorkers destroys
     * a stopped IntentService and removes it, after which service() builds a fresh one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Raised before each delivery, so the first onStartCommand gets start id 1 and every later one
     * a new id.
     */
    private int startId;
    /**
     * A bound intent that is the very object just started is skipped, so one start never runs
     * twice.
     */
    private Intent lastStarted;

    AppHost() {
        // Every data source gets the fixed duration and no preparation delay, so players prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // AsyncTask work runs on the calling thread, so its results are in place when deliver
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Unbinding does not call onServiceDisconnected; tests call it themselves when a service
        // should go away.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // The player answers binds with START and with its own play action; both give its binder,
        // so the screen always reaches this one instance.
        player = bound(AudioService.class, BIND_ACTION);
        bound(AudioService.class, player.getPlayAction());
        // The cache service is bound with no action.
        cache = bound(AudioCacheService.class, null);
    }

    /** Answers a bind with this intent's action to the service, as Android would. */
    private <T extends Service> T bound(Class<T> serviceClass, String action) {
        // Reuses the single instance and creates it on first use.
        T service = service(serviceClass);
        Intent intent = new Intent(action, null, app, serviceClass);
        // The binder comes from the service's own onBind, so calls through it land on the instance
        // that also gets started intents.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // Built through Robolectric so onCreate has run before the service is used.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Starts the audio screen as the launcher does and lets it settle. */
    ActivityController<Audio227079> startScreen() {
        // setup runs create, start, postCreate, resume and visible; deliver then runs the intents
        // the screen sent in the meantime.
        ActivityController<Audio227079> screen = Robolectric.buildActivity(Audio227079.class).setup();
        deliver();
        return screen;
    }

    /** Hands each started intent to its service and runs the work that follows, till none is left. */
    void deliver() {
        // At most 100 rounds, each one either delivering an intent or idling; a chain of services
        // that keeps starting more ends in the exception below.
        for (int round = 0; round < 100; round++) {
            // Popping the intent consumes it, so a skipped intent is gone too.
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                // Robolectric lists a bound intent among the started ones too: the app binds the cache
                // service with no action, the player with START, and with the PLAY intent that it
                // has just started. The downloader is started with no action too.
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                        || BIND_ACTION.equals(intent.getAction()) || intent == lastStarted) {
                    continue;
                }
                lastStarted = intent;
                try {
                    // The intent's component names the service class, which is loaded by name so
                    // that it finds the same map entry as service().
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Robolectric never calls onStartCommand on its own, so it is called here.
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            // With no intent left, queued work runs, and it may start more services.
            idle();
            // The job is done only when idling started nothing new; otherwise the loop goes round
            // again.
            if (shadowApp.peekNextStartedService() == null) {
                // Stopped workers are destroyed only at the very end, after all their intents have
                // been handled.
                finishStoppedWorkers();
                return;
            }
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /** Runs what is queued on every looper, the workers' first, then the main one. */
    void idle() {
        // Worker loopers run first, so results they post to the main looper run in the same pass.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An IntentService that has handled all its intents stops, as on a device. */
    private void finishStoppedWorkers() {
        for (Iterator<Map.Entry<String, Service>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Service service = it.next().getValue();
            // Only IntentServices that called stopSelf are dropped; all other services stay for
            // the whole test.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                // onDestroy is called by hand and the entry removed, so the next start builds a
                // new instance, as Android would.
                service.onDestroy();
                it.remove();
            }
        }
        // Runs whatever onDestroy queued.
        idle();
    }

    /** Managed dialogs as Android keeps them: prepared at every show, dismissed when removed. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A dialog already held is prepared again before it shows; a dialog not yet created is
            // left to the superclass. Only held dialogs reach the cast, which needs the activity
            // to be Audio227079.
            if (getDialogById(id) != null) {
                ((Audio227079) activity).onPrepareDialog(id, getDialogById(id));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            if (getDialogById(id) != null) {
                // The held dialog is dismissed before the superclass forgets it, so it leaves the
                // screen.
                getDialogById(id).dismiss();
            }
            super.removeDialog(id);
        }
    }
}
