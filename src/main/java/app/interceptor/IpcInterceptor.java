/*
 * This interceptor sends a request to another process. It looks up the remote binder registered
 * for the request's component and calls it in either sync or async mode. The result goes back
 * through the chain's callback. When no remote caller is found, the request goes on to the next
 * interceptor.
 */
package app.interceptor;

import android.os.IBinder;
import android.os.RemoteException;

import app.permission.Logger;
import dispatch.Interceptor;
import dispatch.RemoteCallback;
import dispatch.RemoteCaller;
import dispatch.Request;
import dispatch.Response;
import dispatch.Callback;
import dispatch.Router;

/**
 *
 * end task interceptor*/

public class IpcInterceptor implements Interceptor {
    @Override
    public void intercept(Chain chain) {
        Request request = chain.request();
        IBinder iBinder = Router.getInstance().findRemote(request.getComponent());
        // The binder is turned into a callable interface, and a null result sends the request on
        // through proceed.
        RemoteCaller remoteCaller = RemoteCaller.RemoteCallerStub.asInterface(iBinder);
        if (remoteCaller != null) {
            final Callback callback = chain.getCallback();
            try {
                if (chain.isAsync()) {
                    // The listener only forwards the remote result to the chain's callback.
                    remoteCaller.callAsync(request, new RemoteCallback.Listener() {
                        @Override
                        public void onResult(Response result) {
                            callback.onResult(result);
                        }
                    });
                } else {
                    callback.onResult(remoteCaller.call(request));
                }
            } catch (RemoteException exception) {
                Logger.error("Epona->IPCInterceptor", "fail to call %s#%s and exception is %s", request.getComponent(), request.getAction(), exception.toString());
                callback.onResult(Response.failure());
            }
        } else {
            chain.proceed();
        }
    }
}
