/*
 * Test helper that stands in for an Android Auto head unit under Robolectric. The constructor
 * creates AndroidAutoService, registers its binder so the browser's bind succeeds, connects and
 * idles the looper, then builds a controller from the session token and reads the session's
 * internal callback stub by reflection. children subscribes and returns what one looper pass
 * delivers. Each transport method calls the stub directly and then idles the main looper, so the
 * service's work finishes before the test checks it.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.service.AndroidAutoService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Android Auto's part, as Auto is not here: connects to AndroidAutoService through a media browser,
 * loads its tree, and hands transport controls to the service's session as the system does for
 * Auto's controller (Robolectric's system carries no controls from a controller to a session).
 */
final class AndroidAutoClient {

    final MediaControllerCompat controller;
    private final MediaBrowserCompat browser;
    private final ISessionCallback session;
    private final String packageName;

    AndroidAutoClient(Application app) throws ReflectiveOperationException {
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        // Robolectric returns this binder for any bindService on that component, so the browser
        // connects to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Runs the queued connection callbacks; the browser's session token is only read after
        // this.
        ShadowLooper.idleMainLooper();
        // Clears the service starts recorded while connecting, so a test sees only the starts its
        // own actions cause.
        shadowOf(app).clearStartedServices();
        controller = new MediaControllerCompat(app, browser.getSessionToken());
        Field callbackStub = MediaSession.class.getDeclaredField("mCbStub");
        callbackStub.setAccessible(true);
        // Reads the session stored in the application, so the service must have set it by now;
        // mCbStub is the platform session's binder callback.
        session = (ISessionCallback) callbackStub.get(BrandedApplication.getContext().getmSession().getMediaSession());
        packageName = app.getPackageName();
    }

    /**
     * Collects only what arrives during one looper pass; unsubscribing afterwards keeps later
     * changes from adding to the returned list.
     */
    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> loaded) {
                children.addAll(loaded);
            }
        });
        ShadowLooper.idleMainLooper();
        browser.unsubscribe(parentId);
        return children;
    }

    /**
     * Calls the session callback the way the system would for a controller command; idling
     * afterwards lets the posted work run.
     */
    void playFromMediaId(String mediaId) throws RemoteException {
        session.onPlayFromMediaId(packageName, 0, 0, mediaId, null);
        ShadowLooper.idleMainLooper();
    }

    void play() throws RemoteException {
        session.onPlay(packageName, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    void playFromSearch(String query) throws RemoteException {
        session.onPlayFromSearch(packageName, 0, 0, query, null);
        ShadowLooper.idleMainLooper();
    }

    void pause() throws RemoteException {
        session.onPause(packageName, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    void stop() throws RemoteException {
        session.onStop(packageName, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    void sendCustomAction(String action) throws RemoteException {
        session.onCustomAction(packageName, 0, 0, action, null);
        ShadowLooper.idleMainLooper();
    }

    void pressMediaButton(int keyCode) throws RemoteException {
        // Sends only a key-down event for the key code, wrapped in a media-button intent as the
        // session's callback receives it.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        session.onMediaButton(packageName, 0, 0, press, 0, null);
        ShadowLooper.idleMainLooper();
    }
}
