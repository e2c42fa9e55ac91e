/*
 * Wraps a local service in a Binder through a weak reference, so the binder does not keep the
 * service alive. Clients call serviceReference.get() and must handle null.
 */
package com.mivorio.dev638528.app656216;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client
 * that outlives the service gets null.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
