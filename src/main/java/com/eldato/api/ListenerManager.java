/*
 * Keeps four lists of callbacks and fans each notification out to the list for its kind, calling
 * listeners in registration order on the caller's thread. A listener that throws an Exception is
 * logged and skipped, so the rest still run. Chunk and structure notifications then write a
 * completion marker to TaskManager's cache; physics and AI notifications write none.
 */
package com.eldato.api;

import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.TaskManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ListenerManager {
   /**
    * Copy-on-write lists let listeners be added during a notification; a loop already running
    * iterates a snapshot and does not see the new entry. There is no duplicate check, so a
    * listener added twice is called twice.
    */
   private final List<EldaToAPI.EldaToListener> listeners = new CopyOnWriteArrayList<>();
   private final List<EldaToAPI.StructureCompleteListener> structureListeners = new CopyOnWriteArrayList<>();
   private final List<EldaToAPI.PhysicsEventListener> physicsListeners = new CopyOnWriteArrayList<>();
   private final List<EldaToAPI.EntityAIListener> aiListeners = new CopyOnWriteArrayList<>();
   private final RateLimiter rateLimiter;
   private final JavaPlugin plugin;

   public ListenerManager(JavaPlugin plugin, RateLimiter rateLimiter) {
      this.plugin = plugin;
      this.rateLimiter = rateLimiter;
   }

   /**
    * ex.getMessage() can be null, which is logged as "null"; the full stack trace goes to standard
    * error.
    */
   private void logListenerError(Exception ex, Object obj) {
      this.plugin.getLogger().warning("Listener threw exception: " + obj.getClass().getName() + " -> " + ex.getMessage());
      ex.printStackTrace();
   }

   /**
    * Counts only EldaToListeners, not structure, physics or AI listeners.
    */
   public int getListenerCount() {
      return this.listeners.size();
   }

   public RateLimiter getRateLimiter() {
      return this.rateLimiter;
   }

   public void addListener(EldaToAPI.EldaToListener listener) {
      this.listeners.add(listener);
   }

   public void addStructureListener(EldaToAPI.StructureCompleteListener listener) {
      this.structureListeners.add(listener);
   }

   public void addPhysicsListener(EldaToAPI.PhysicsEventListener listener) {
      this.physicsListeners.add(listener);
   }

   public void addEntityAIListener(EldaToAPI.EntityAIListener listener) {
      this.aiListeners.add(listener);
   }

   public void notifyChunkComplete(World world, int cx, int cz, int rings) {
      for(EldaToAPI.EldaToListener l : this.listeners) {
         try {
            l.onChunkComplete(world, cx, cz, rings);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }

      // Written after all listeners have run, even when some threw; world "world" with cx 2 and cz
      // -3 gives the key "world:chunk_complete:2:-3".
      TaskManager.putCache(world.getName() + ":chunk_complete:" + cx + ":" + cz, true);
   }

   /**
    * EldaToListeners are called first, then StructureCompleteListeners. An object registered
    * in both lists is called twice.
    */
   public void notifyStructureComplete(World world) {
      for(EldaToAPI.EldaToListener l : this.listeners) {
         try {
            l.onStructureComplete(world);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }

      for(EldaToAPI.StructureCompleteListener l : this.structureListeners) {
         try {
            l.onStructureComplete(world);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }

      TaskManager.putCache(world.getName() + ":structure_complete", true);
   }

   /**
    * Only the event's world is passed on, so its coordinates and block type never reach listeners,
    * and EldaToListeners are not called here.
    */
   public void notifyStructureEvent(EldaToAPI.StructureEvent event) {
      for(EldaToAPI.StructureCompleteListener l : this.structureListeners) {
         try {
            l.onStructureComplete(event.world);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }

      TaskManager.putCache(event.world.getName() + ":structure_event", true);
   }

   public void notifyPhysicsEvent(EldaToAPI.PhysicsEvent event) {
      for(EldaToAPI.PhysicsEventListener l : this.physicsListeners) {
         try {
            l.onPhysicsEvent(event);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }
   }

   public void notifyEntityAIEvent(EldaToAPI.EntityAIEvent event) {
      for(EldaToAPI.EntityAIListener l : this.aiListeners) {
         try {
            l.onEntityAIEvent(event);
         } catch (Exception e) {
            this.logListenerError(e, l);
         }
      }
   }
}
