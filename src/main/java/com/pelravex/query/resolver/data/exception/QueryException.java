package com.pelravex.query.resolver.data.exception;

/**
 * Thrown by a QueryResolverService when a query or a transaction fails.
 */
public class QueryException extends Exception
{
    public QueryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
