package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;

/**
 * Carries no fields; only its class name matters.
 */
@SerializableClass(name = "ConfigUpdateRequest")
public class ConfigUpdateRequest implements ServiceRequest {
    /**
     Class to prepare ConfigUpdate request object
     */
}
