/*
 * Stands in for Android's service handling so the app's services run synchronously inside
 * Robolectric. The constructor creates AudioCacheService and AudioService and registers their
 * binders so that bindService calls receive them; those two stay in running for the host's life.
 * deliver drains the intents the app started and passes each one to start, which reuses a running
 * service or makes one through create. create gives an IntentService a handler on a looper that
 * never loops, so start can take the queued message back and call onHandleIntent itself.
 */
package com.mivorio.dev638528.app656216;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: the bound services exist and hand
 * their binders to whoever binds them, and every started service receives its intents. An
 * IntentService handles its intent at once on the calling thread.
 */
final class ServiceHost {
	/**
	 * Package prefix of component names and actions.
	 */
	static final String PKG = "com.mivorio.dev638528.app656216";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * Services by class that outlive a single start: the bound ones, services made with keep, and
	 * every started plain service.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * Counter behind each onStartCommand startId; the first start gets 1.
	 */
	private int startId;

	ServiceHost() {
		cacheService = bound(AudioCacheService.class, PKG + ".AudioCache.action.START");
		audioService = bound(AudioService.class, PKG + ".audio.action.START", PKG + ".audio.action.PLAY");
	}

	/**
	 * Robolectric keys a bind by its intent, so each action the app binds with gets its own entry
	 * with this component, and onBind is called once per action.
	 */
	private <T extends Service> T bound(Class<T> cls, String... actions) {
		T service = Robolectric.buildService(cls).create().get();
		running.put(cls, service);
		ComponentName name = new ComponentName(app, cls);
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
		return service;
	}

	/** Hands every started intent to its service, until none is left, and runs the main looper. */
	ServiceHost deliver() {
		// Idled first so that services started by posted work are already in the queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			start(intent);
			// Idled after each start because handling may post more work or start more services;
			// the loop ends only when an idle leaves nothing started.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	/**
	 * Starts one intent's service as Android would and returns it. An IntentService sees
	 * onStartCommand on this thread (its own queue never runs), then handles here the intent that
	 * it queued, unless it stopped itself, and is destroyed when done unless it is kept.
	 */
	Service start(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = running.get(cls);
			// A service already in running is kept: it is not destroyed after this start.
			boolean kept = service != null;
			if (service == null) {
				service = create(cls.asSubclass(Service.class), intent);
			}
			if (!(service instanceof IntentService)) {
				// A plain service stays in running after its first start, so later intents reach
				// the same instance.
				running.put(cls, service);
				service.onStartCommand(intent, 0, ++startId);
				return service;
			}
			service.onStartCommand(intent, 0, ++startId);
			Field handler = IntentService.class.getDeclaredField("mServiceHandler");
			handler.setAccessible(true);
			Handler queue = (Handler) handler.get(service);
			// onStartCommand posts the intent as a message with what 0 onto the queue that never
			// runs; the message is taken out so nothing handles it a second time.
			boolean queued = queue.hasMessages(0);
			queue.removeMessages(0);
			// Skipped when the service stopped itself during onStartCommand.
			if (queued && !shadowOf(service).isStoppedBySelf()) {
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			// A service created for this intent, or one that stopped itself, is removed and
			// destroyed, as Android ends a finished IntentService.
			if (!kept || shadowOf(service).isStoppedBySelf()) {
				running.remove(cls);
				service.onDestroy();
			}
			return service;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Keeps one IntentService instance for the intents that follow (a cancel sent while it works). */
	<T extends Service> T keep(Class<T> cls) {
		// Created now and put in running, so start treats it as kept and leaves it alive between
		// intents.
		T service = create(cls, new Intent(app, cls));
		running.put(cls, service);
		return service;
	}

	private <T extends Service> T create(Class<T> cls, Intent intent) {
		T service = Robolectric.buildService(cls, intent).create().get();
		if (service instanceof IntentService) {
			try {
				// A handler on a looper that never runs: what onStartCommand queues waits there.
				final Looper[] looper = new Looper[1];
				// The thread prepares a looper and ends without calling loop, so messages posted
				// to it wait until start removes them.
				Thread idle = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						looper[0] = Looper.myLooper();
					}
				};
				idle.start();
				idle.join();
				Field handler = IntentService.class.getDeclaredField("mServiceHandler");
				handler.setAccessible(true);
				// The handler's type is an inner class of IntentService; its constructor takes the
				// outer service and the looper.
				Constructor<?> make = handler.getType().getDeclaredConstructor(IntentService.class, Looper.class);
				make.setAccessible(true);
				handler.set(service, make.newInstance(service, looper[0]));
			} catch (ReflectiveOperationException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return service;
	}
}
