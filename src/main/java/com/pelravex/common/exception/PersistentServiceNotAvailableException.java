package com.pelravex.common.exception;

/**
 * Thrown when a persistent service cannot be built for a transaction.
 */
public class PersistentServiceNotAvailableException extends Exception
{
    public PersistentServiceNotAvailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
