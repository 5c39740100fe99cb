/*
 * The shadows link through static state in RoutedSession: the last callback and its handler, the
 * last metadata, and the last session activity. Transport controls and media button events on any
 * controller go through RoutedSession.send to that callback. Metadata and session activity set on
 * the session are pushed to every controller in RoutedController.all, and a controller created
 * later starts with the last values. The state is static, so it reflects whichever session set it
 * most recently.
 */
package com.teltania.android.app_core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The system's media session service, which Robolectric leaves out (shadows registered in robolectric.properties):
 * a controller's commands reach the session's callback and its controllers see the metadata and the activity that
 * the session sets;
 * and a media browser service that a client may bind to.
 */
public final class MediaSessions {
    private MediaSessions() { }

    /** Creates the service and lets bindService reach it, as the system would for a media browser. */
    public static <T extends MediaBrowserServiceCompat> T bindable(Class<T> type) {
        // create() runs the service's onCreate before it is made bindable.
        T service = Robolectric.buildService(type).create().get();
        Application app = AppContext.getInstance().getApp();
        ComponentName name = new ComponentName(app, type);
        // Registers the binder returned by onBind for this component, so a bindService call naming
        // it is connected to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
        return service;
    }

    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        static MediaSession.Callback callback;
        static Handler handler;
        static MediaMetadata metadata;
        static PendingIntent sessionActivity;
        @RealObject MediaSession real;

        @Implementation
        protected void setSessionActivity(PendingIntent pi) {
            // Running the real method first keeps the session's own state, so only the routing is
            // added.
            Shadow.directlyOn(real, MediaSession.class, "setSessionActivity", ClassParameter.from(PendingIntent.class, pi));
            sessionActivity = pi;
            // Session activity reaches controllers at once. Metadata is posted instead and reaches
            // them only when the main looper runs.
            for (RoutedController c : RoutedController.all) c.setSessionActivity(pi);
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            Shadow.directlyOn(real, MediaSession.class, "setMetadata", ClassParameter.from(MediaMetadata.class, m));
            metadata = m;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Iterating over a copy keeps the loop working if a metadata listener creates a
                // new controller, which would add to the list.
                for (RoutedController c : new ArrayList<>(RoutedController.all)) {
                    c.setMetadata(m);
                    c.executeOnMetadataChanged(m);
                }
            });
        }

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler h) {
            Shadow.directlyOn(real, MediaSession.class, "setCallback", ClassParameter.from(MediaSession.Callback.class, c), ClassParameter.from(Handler.class, h));
            callback = c;
            // A null handler falls back to the main looper, so commands still need that looper to
            // be run before the callback sees them.
            handler = h != null ? h : new Handler(Looper.getMainLooper());
        }

        static void send(Consumer<MediaSession.Callback> command) {
            MediaSession.Callback c = callback;
            // With no callback set, the command is dropped. Otherwise it runs when the handler's
            // looper is run, not inside the caller.
            if (c != null) handler.post(() -> command.accept(c));
        }
    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        static final List<RoutedController> all = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Seeding from the last values lets a controller built after setMetadata or
            // setSessionActivity see them straight away.
            setMetadata(RoutedSession.metadata);
            setSessionActivity(RoutedSession.sessionActivity);
            all.add(this);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent e) {
            // Wraps the key in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the form
            // onMediaButtonEvent receives. It returns true even when no callback is set.
            RoutedSession.send(c -> c.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e)));
            return true;
        }
    }

    /**
     * Named by class name because TransportControls is a nested class.
     */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class RoutedControls {
        @Implementation protected void play() { RoutedSession.send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { RoutedSession.send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { RoutedSession.send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { RoutedSession.send(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void fastForward() { RoutedSession.send(MediaSession.Callback::onFastForward); }
        @Implementation protected void rewind() { RoutedSession.send(MediaSession.Callback::onRewind); }
        /**
         * The id and bundle are captured and reach onPlayFromMediaId unchanged once the handler
         * runs.
         */
        @Implementation protected void playFromMediaId(String id, Bundle b) { RoutedSession.send(c -> c.onPlayFromMediaId(id, b)); }
        @Implementation protected void sendCustomAction(String a, Bundle b) { RoutedSession.send(c -> c.onCustomAction(a, b)); }
    }
}
