/*
 * Routes messages to listeners by exact message class. Subscriptions live in one map from class to
 * a set of holders, and every access to that map locks on the map. publish copies the matching
 * holders while holding the lock, then hands each listener call to that holder's executor after
 * releasing it. dispatchMessages publishes each message from a parsed batch in turn.
 */
package ycl.socket;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.base.Preconditions2;

import app.socket.msg.MessageSerializer;
import app.socket.msg.MessageType;
import app.socket.msg.ParsedMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class MessageBus {
   /**
    * The map is keyed by Class identity, and publish looks up message.getClass(). So a listener
    * subscribed to a supertype does not receive messages of its subclasses.
    */
   private final Map<Class<? extends MessageType>, Set<? extends MessageBus.ListenerHolder<?>>> listeners = new IdentityHashMap();

   protected MessageBus() {
   }

   public <T extends MessageType> void subscribe(Class<T> type, MessageBus.MessageListener<T> listener) {
      this.subscribe(type, listener, CallingThread.MAIN);
   }

   /**
    * Types are checked by MessageSerializer before any holder is stored.
    */
   public <T extends MessageType> void subscribe(Class<T> type, MessageBus.MessageListener<T> listener, Executor executor) {
      MessageSerializer.validateType(type);
      synchronized(this.listeners) {
         // Holders count as equal when they wrap the same listener object. Subscribing the same
         // listener twice for one type keeps the first holder and its executor.
         this.getOrCreateListeners(type).add(new MessageBus.ListenerHolder(listener, executor));
      }
   }

   public void clear() {
      synchronized(this.listeners) {
         // Calls already handed to executors still run after this.
         this.listeners.clear();
      }
   }

   /**
    * Ends the bus: no listener hears of a message any more.
    */
   public void close() {
      this.clear();
   }

   protected void dispatchMessages(ParsedMessage parsedMsg) {
      Iterator messages = parsedMsg.getMessages().iterator();

      while(messages.hasNext()) {
         MessageType message = (MessageType)messages.next();
         this.publish(message);
      }

   }

   /**
    * Nothing happens when no listener is subscribed to the message's exact class. Because delivery
    * uses a snapshot, subscribe or clear calls made during delivery do not change who receives
    * this message.
    */
   public <T extends MessageType> void publish(final T message) {
      Iterable<MessageBus.ListenerHolder<T>> lhs = (Iterable) this.listenersFor(message.getClass());
      if (lhs != null) {
         Iterator holders = lhs.iterator();

         while(holders.hasNext()) {
            final MessageBus.ListenerHolder<T> holder = (MessageBus.ListenerHolder)holders.next();
            holder.executor.execute(new Runnable() {
               public void run() {
                  holder.listener.onMessage(MessageBus.this, message);
               }
            });
         }

      }
   }

   private <T extends MessageType> Iterable<MessageBus.ListenerHolder<T>> listenersFor(Class<T> type) {
      synchronized(this.listeners) {
         Set<MessageBus.ListenerHolder<T>> found = this.getListeners(type);
         // The copy is made while holding the lock, so publish can iterate over it without the
         // lock while others change the set.
         return found == null ? null : new ArrayList(found);
      }
   }

   private <T extends MessageType> Set<MessageBus.ListenerHolder<T>> getListeners(Class<T> type) {
      return (Set)this.listeners.get(type);
   }

   /**
    * Callers must hold the lock on listeners. The only caller is subscribe, which does.
    */
   private <T extends MessageType> Set<MessageBus.ListenerHolder<T>> getOrCreateListeners(Class<T> type) {
      Set<MessageBus.ListenerHolder<T>> found = this.getListeners(type);
      if (found == null) {
         found = new HashSet();
         this.listeners.put(type, found);
      }

      return found;
   }

   public interface MessageListener<T extends MessageType> {
      void onMessage(MessageBus bus, T message);
   }

   private static final class ListenerHolder<T extends MessageType> {
      final MessageBus.MessageListener<T> listener;
      final Executor executor;

      ListenerHolder(MessageBus.MessageListener<T> listener, Executor executor) {
         this.listener = Preconditions2.checkNotNull(listener, "listener == null");
         // A null executor falls back to CallingThread.MAIN, the same default the two-argument
         // subscribe uses.
         this.executor = executor == null ? CallingThread.MAIN : executor;
      }

      /**
       * Equality compares only listener identity and ignores the executor. This matches hashCode,
       * which uses identityHashCode of the same listener.
       */
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else {
            if (o instanceof MessageBus.ListenerHolder) {
               MessageBus.ListenerHolder<?> that = (MessageBus.ListenerHolder)o;
               return this.listener == that.listener;
            } else {
               return false;
            }
         }
      }

      public int hashCode() {
         return System.identityHashCode(this.listener);
      }
   }
}
