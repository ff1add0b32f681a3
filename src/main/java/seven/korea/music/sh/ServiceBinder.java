package seven.korea.music.sh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: a bound client reaches the service through it.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
