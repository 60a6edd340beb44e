package com.mivorio.dev245803.app672575;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
