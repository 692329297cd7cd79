package com.galvedor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread-safe list of listeners of one type; events are delivered to a snapshot of the list.
 */
public final class GenericListener<L>
{
   private final Class<L> listenerType;
   private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

   public GenericListener( Class<L> listenerType )
   {
      this.listenerType = listenerType;
   }

   /** Adds the listener unless it is in already; true when it was added. */
   public boolean addListener( L listener )
   {
      // The cast checks the type at run time, so a listener passed in through an unchecked call
      // fails here instead of during delivery.
      return listeners.addIfAbsent( listenerType.cast( listener ) );
   }

   public boolean removeListener( L listener )
   {
      return listeners.remove( listener );
   }

   public void clear()
   {
      listeners.clear();
   }

   /** Calls the action for each listener; an exception thrown by one listener is logged and the others are still called. */
   public void forEach( Consumer<? super L> action )
   {
      // The copy-on-write list iterates over a snapshot: listeners added or removed during
      // delivery take effect on the next call only.
      for ( L listener : listeners )
      {
         try
         {
            action.accept( listener );
         }
         catch ( RuntimeException ex )
         {
            // Only runtime exceptions are caught; an Error still escapes and stops delivery to the
            // remaining listeners.
            ILog.SEVERE( listener.getClass(), "Listener failed", ex );
         }
      }
   }
}
