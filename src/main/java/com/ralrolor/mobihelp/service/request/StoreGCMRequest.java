package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;

/**
 * Carries no fields; only its class name matters.
 */
@SerializableClass(name = "StoreGCMRequest")
public class StoreGCMRequest implements ServiceRequest {
    /**
     Class to prepare StoreGCM request object
     */
}
