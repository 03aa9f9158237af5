package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;

/**
 * Carries no fields; only its class name matters.
 */
@SerializableClass(name = "RegistrationRequest")
public class RegistrationRequest implements ServiceRequest {
    /**
     Class to prepare Registration request object
     */
}
