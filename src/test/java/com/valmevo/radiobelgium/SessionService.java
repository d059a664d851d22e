/*
 * Makes media sessions work under Robolectric by replacing the system's session service with
 * dynamic proxies. When a MediaSessionManager is built, Sessions swaps its mService field for a
 * proxy that answers createSession with a new Session and passes every other call on to the old
 * service. A Session keeps the metadata, playback state and launch intent the app sets, gives all
 * callers one controller proxy, turns controller calls into the matching on... methods of the
 * app's callback stub, and pushes state changes to registered controller callbacks. none and proxy
 * supply default return values and Object methods for every proxy made here.
 */
package com.valmevo.radiobelgium;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part: the system's media session service, which Robolectric leaves without answers,
 * so that MediaController calls reach the session's callback and the session's state reaches its
 * controllers. Registered for every test in robolectric.properties.
 */
public class SessionService {
    /** Robolectric's session service answers nothing: this one carries controller calls to the session and its state back. */
    @Implements(MediaSessionManager.class)
    public static class Sessions extends ShadowMediaSessionManager {
        @RealObject MediaSessionManager manager;

        @Implementation
        @Override
        protected void __constructor__(Context context) {
            super.__constructor__(context);
            // mService is the object the manager talks to; the first interface its class
            // implements is the type the replacement proxy has to implement.
            Object service = ReflectionHelpers.getField(manager, "mService");
            // The second argument of createSession is kept as the session's callback, and the
            // session proxy is built for the method's declared return type so the manager can use
            // it as it is.
            ReflectionHelpers.setField(manager, "mService", proxy(service.getClass().getInterfaces()[0], (p, m, a) ->
                    m.getName().equals("createSession") ? new Session(a[1]).session(m.getReturnType()) : m.invoke(service, a)));
        }
    }

    /** Leaves MediaController to its own code, which talks to the session through Sessions. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    /** One session as the system keeps it: its state for controllers, their calls to its callback stub. */
    static class Session {
        final Object callback;
        final Binder binder = new Binder();
        /**
         * Copy-on-write, so a listener added or removed while fire is looping does not break the
         * loop.
         */
        final List<Object> listeners = new CopyOnWriteArrayList<>();
        /**
         * Last values set through the session and returned to controllers; controller is made on
         * the first getController and then shared.
         */
        Object metadata, state, launch, controller;

        Session(Object callback) {
            this.callback = callback;
        }

        Object session(Class<?> type) {
            return proxy(type, (p, m, a) -> {
                switch (m.getName()) {
                    case "getController":
                        if (controller == null) controller = proxy(m.getReturnType(), (q, n, b) -> control(n, b));
                        return controller;
                    // Stores the value and passes it at once to every registered controller
                    // callback.
                    case "setMetadata": fire(metadata = a[0], "onMetadataChanged"); break;
                    case "setPlaybackState": fire(state = a[0], "onPlaybackStateChanged"); break;
                    case "setLaunchPendingIntent": launch = a[0]; break;
                    case "asBinder": return binder;
                }
                // Any other session call is accepted and ignored, answering with a default for its
                // return type.
                return none(m);
            });
        }

        Object control(Method m, Object[] a) throws Exception {
            String name = m.getName();
            switch (name) {
                case "getMetadata": return metadata;
                case "getPlaybackState": return state;
                case "getLaunchPendingIntent": return launch;
                case "getPackageName": return "com.valmevo.radiobelgium";
                // Keeps the second argument of registerCallback as a listener and removes the
                // first argument of unregisterCallback.
                case "registerCallback": listeners.add(a[1]); return null;
                case "unregisterCallback": listeners.remove(a[0]); return null;
                case "asBinder": return binder;
                // A media button is rewritten into a mediaButtonFromController call: the same
                // first argument plus an ACTION_MEDIA_BUTTON intent carrying the KeyEvent.
                case "sendMediaButton":
                    name = "mediaButtonFromController";
                    a = new Object[] {a[0], new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1])};
            }
            // A call named X reaches the callback's onX, matched ignoring case, when that method
            // takes two more parameters than the call; a call with (pkg, arg) goes to a
            // four-parameter onX as (pkg, pid, uid, arg). Calls with no arguments reach no
            // callback.
            for (Method c : callback.getClass().getMethods()) {
                if (c.getName().equalsIgnoreCase("on" + name) && a != null && c.getParameterCount() == a.length + 2) {
                    Object[] args = new Object[a.length + 2];
                    args[0] = a[0];
                    args[1] = Process.myPid();
                    args[2] = Process.myUid();
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    c.invoke(callback, args);
                }
            }
            return none(m);
        }

        /**
         * Invokes every public method with exactly this name on each listener, passing the one new
         * value.
         */
        void fire(Object value, String name) throws Exception {
            for (Object l : listeners) {
                for (Method m : l.getClass().getMethods()) if (m.getName().equals(name)) m.invoke(l, value);
            }
        }
    }

    /**
     * Gives false, 0, 0L or 0f for those primitive return types and null for anything else.
     */
    static Object none(Method m) {
        Class<?> t = m.getReturnType();
        return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : null;
    }

    /**
     * Wraps h so that equals compares identity, hashCode is the identity hash and toString gives
     * the interface name; all interface methods go to h.
     */
    static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> m.getDeclaringClass() == Object.class
                ? (m.getName().equals("equals") ? (Object) (p == a[0]) : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName())
                : h.invoke(p, m, a));
    }
}
