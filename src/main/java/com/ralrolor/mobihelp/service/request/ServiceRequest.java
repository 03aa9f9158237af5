package com.ralrolor.mobihelp.service.request;

/**
 * A request the SDK's service carries out; see ServiceDispatcher.
 */
public interface ServiceRequest {
}
