/*
 * Contract that registers requests as Futures, dispatches responses with a success flag, and
 * derives a sub-dispatcher ID for each response.
 */
package com.torlelin.iosinfra.api.dispatch;

import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;

import java.util.concurrent.Future;

public interface Dispatcher<T> {

    AppleDeviceServiceHandler getDefaultHandler();

    Future<T> registerRequest(T request);

    boolean dispatch(T response);

    Object getSubDispatcherID(T response);
}
