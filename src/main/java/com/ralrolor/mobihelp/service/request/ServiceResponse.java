package com.ralrolor.mobihelp.service.request;

/**
 * What the SDK's service broadcasts back for a request.
 */
public interface ServiceResponse {
    boolean isSuccess();

    /**
     * MobihelpService uses 0 for a created ticket and -1 for failure.
     */
    int getStatus();
}
