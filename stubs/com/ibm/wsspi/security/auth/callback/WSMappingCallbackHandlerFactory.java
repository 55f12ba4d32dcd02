/*
 * Stand-in for the WebSphere credential-mapping callback factory (outside code, not available
 * here). There is no such application server here, so no handler can be had: asking for one
 * throws UnsupportedOperationException (its caller catches any Throwable and goes on without).
 */
package com.ibm.wsspi.security.auth.callback;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

public class WSMappingCallbackHandlerFactory {

    private static final WSMappingCallbackHandlerFactory INSTANCE =
            new WSMappingCallbackHandlerFactory();

    private WSMappingCallbackHandlerFactory() {
    }

    public static WSMappingCallbackHandlerFactory getInstance() {
        return INSTANCE;
    }

    public CallbackHandler getCallbackHandler(Map<?, ?> properties, Object options) {
        throw new UnsupportedOperationException(
                "No WebSphere credential mapping in this environment");
    }
}
