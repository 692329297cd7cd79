/*
 * Holds a host string that is trimmed and resolved once, in the constructor. A failed lookup
 * therefore throws UnknownHostException when the object is created, and getAddress never resolves
 * again.
 */
package com.galvedor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * A host given by its name or its IP address, resolved when created.
 */
public final class HostNameOrAddress
{
   private final String hostNameOrAddress;
   private final InetAddress address;

   public HostNameOrAddress( String hostNameOrAddress ) throws UnknownHostException
   {
      this.hostNameOrAddress = Objects.requireNonNull( hostNameOrAddress, "hostNameOrAddress is null" ).trim();
      // A name that is blank after trimming is rejected before any lookup is made.
      if ( this.hostNameOrAddress.isEmpty() )
      {
         throw new UnknownHostException( "Empty host name" );
      }
      this.address = InetAddress.getByName( this.hostNameOrAddress );
   }

   public InetAddress getAddress()
   {
      return address;
   }

   @Override
   public String toString()
   {
      return hostNameOrAddress + '/' + address.getHostAddress();
   }
}
