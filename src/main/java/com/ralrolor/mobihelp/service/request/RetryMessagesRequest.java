package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.serialization.SerializableClass;

/**
 * Carries no fields; only the request type is passed.
 */
@SerializableClass(name = "RetryMessagesRequest")
public class RetryMessagesRequest implements ServiceRequest {
    /**
     Class to prepare RetryMessages request object
     */
}
