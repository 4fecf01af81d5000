package com.pelravex.query.resolver.data;

/**
 * Identifies a transaction. A QueryResolverService creates it in startTransaction and takes it
 * back in commitTransaction and rollbackTransaction; each instance is its own identity.
 */
public class TransactionId
{
}
