/*
 * Returns an IBinder for a service name; implementations decide where it comes from.
 */
package ipc.binder;

import android.os.IBinder;

public interface BinderLookup {
    IBinder getBinder(String serviceName);
}
