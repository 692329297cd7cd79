package com.galvedor;

/**
 * An entry of the {@link WriteCache}: the cached string and its index on the client.
 */
final class CacheEntry
{
   String key;
   /**
    * Position of the cached key on the client.
    */
   int index;
}
