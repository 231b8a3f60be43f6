/*
 * This interceptor handles a request locally when the router has a handler for its component. It
 * runs the handler synchronously or asynchronously, as the chain asks. It logs the response and
 * hands it to the chain's callback. When no handler is found, the request goes on to the next
 * interceptor.
 */
package app.interceptor;

import app.permission.Logger;
import dispatch.Callback;
import dispatch.ComponentHandler;
import dispatch.Interceptor;
import dispatch.Request;
import dispatch.Response;
import dispatch.Router;

/**
 * 轻便框架的组件拦截器，载体方式
 * end task interceptor
 */

public class ComponentInterceptor implements Interceptor {

    @Override
    public void intercept(Chain chain) {
        Request request = chain.request();
        String component = request.getComponent();
        String action = request.getAction();
        // A null handler means the component is not registered in this process.
        ComponentHandler componentHandler = Router.getHandler(component);
        if (componentHandler != null) {
            // The caller is captured as final so the async lambda can log it after the handler
            // answers.
            final String caller = request.getCaller();
            Callback callback = chain.getCallback();
            // In async mode the handler delivers its response later through the lambda, and the
            // log and callback happen only then.
            if (chain.isAsync()) {
                componentHandler.handleAsync(request, response -> logComponentResponse(caller, component, action, callback, response));
            } else {
                Response response = componentHandler.handle(request);
                logComponentResponse(caller, component, action, callback, response);
            }
        } else {
            // With no local handler, the chain continues so that a later interceptor can try the
            // request.
            chain.proceed();
        }
    }

    /**
     * Componen Response log
     *
     * @param caller    caller
     * @param component component name
     * @param action    action name
     * @param callback  callback
     * @param response  response
     */
    public static void logComponentResponse(String caller, String component, String action, Callback callback, Response response) {
        Logger.info("Epona->CallComponentInterceptor", "Caller(%s) call component(%s) action(%s) response:(%s)", caller, component, action, response);
        // The callback is always reached after logging, whether the response came synchronously or
        // asynchronously.
        callback.onResult(response);
    }
}
