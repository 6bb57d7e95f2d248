/*
 * Static entry point through which other plugins reach the scheduler, listeners, rate limiting,
 * ray tracing and edition data. init must run first: it stores the rate limiter and builds the
 * ListenerManager, and until then registrations are dropped and submit methods do nothing. Each
 * rate-limited submit method takes a permit for its key under CAT_API, does its work, calls the
 * matching listeners on the calling thread, and returns the permit in a finally block.
 * setAllowPlugins(false) turns every submit method into a no-op, while registration and the
 * getters keep working.
 */
package com.eldato.api;

import com.eldato.api.ray.PulseRayTracer;
import com.eldato.api.ray.internal.PulseRayTracingBridge;
import com.eldato.decisions.DecisionRegistry;
import com.eldato.edition.Edition;
import com.eldato.edition.EditionLimits;
import com.eldato.edition.EditionResolver;
import com.eldato.edition.SyncPolicy;
import com.eldato.math.EntityTask;
import com.eldato.math.FastVec3;
import com.eldato.metrics.MetricsLogger;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.scheduler.ChunkLoader;
import com.eldato.scheduler.StructureBatchTask;
import com.eldato.threading.TaskManager;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class EldaToAPI {
   private static RateLimiter rateLimiter;
   private static ListenerManager listenerManager;
   /**
    * Starts true, so submissions are accepted as soon as init has run.
    */
   private static boolean allowExternalPlugins = true;
   /**
    * Rate-limiter world and task keys of the submit methods.
    */
   public static final String CAT_API = "API";
   public static final String KEY_CHUNK = "CHUNK";
   public static final String KEY_STRUCTURE = "STRUCTURE";
   public static final String KEY_PHYSICS = "PHYSICS";
   public static final String KEY_ENTITY_AI = "ENTITY_AI";
   /**
    * Null until setMacroDecisionCache is called; this class only stores and returns it.
    */
   private static DecisionRegistry macroDecisionCache;
   /**
    * One tracer is created when the class loads and shared by all callers; rayTracing,
    * getRayTracing and getRayTracer all return this instance.
    */
   private static final PulseRayTracer RAY_TRACER = new PulseRayTracingBridge();

   private EldaToAPI() {
   }

   public static void setMacroDecisionCache(DecisionRegistry cache) {
      macroDecisionCache = cache;
   }

   public static DecisionRegistry getMacroDecisionCache() {
      return macroDecisionCache;
   }

   public static PulseRayTracer rayTracing() {
      return RAY_TRACER;
   }

   public static PulseRayTracer getRayTracing() {
      return rayTracing();
   }

   public static PulseRayTracer getRayTracer() {
      return rayTracing();
   }

   public static boolean hasLineOfSight(World world, Vector from, Vector to, double maxDistance) {
      // The tracer takes a direction, not an end point, so the target becomes to minus from; to is
      // cloned first because Bukkit's subtract changes the vector in place. For from (0,64,0) and
      // to (3,64,4) the direction is (3,0,4).
      return RAY_TRACER.hasLineOfSight(world, from, to.clone().subtract(from), maxDistance);
   }

   public static void init(JavaPlugin plugin, RateLimiter limiter) {
      Objects.requireNonNull(plugin, "plugin");
      Objects.requireNonNull(limiter, "limiter");
      rateLimiter = limiter;
      listenerManager = new ListenerManager(plugin, limiter);

      // Calling init again replaces both fields, so listeners registered on the earlier manager
      // are no longer called by the submit methods.
      StructureBatchTask.setListenerManager(listenerManager);
   }

   public static void setAllowPlugins(boolean allow) {
      allowExternalPlugins = allow;
   }

   public static boolean isExternalPluginsAllowed() {
      return allowExternalPlugins;
   }

   public static RateLimiter getRateLimiter() {
      return rateLimiter;
   }

   public static ListenerManager getListenerManager() {
      return listenerManager;
   }

   public static double getAverageMspt() {
      return getAverageMSPT();
   }

   public static double getAverageMSPT() {
      return TaskManager.getMspt();
   }

   public static ThreadHealthSnapshot getThreadHealthSnapshot() {
      // Arguments follow the record's component order: three values each for the CPU and IO pools,
      // the efficiency flag and its three values, two virtual-thread counters from MetricsLogger,
      // then the pending count.
      return new ThreadHealthSnapshot(TaskManager.getCpuPoolSize(), TaskManager.getCpuActiveCount(), TaskManager.getCpuQueueSize(), TaskManager.getIoPoolSize(), TaskManager.getIoActiveCount(), TaskManager.getIoQueueSize(), TaskManager.hasEfficiencyPool(), TaskManager.getEfficiencyPoolSize(), TaskManager.getEfficiencyActiveCount(), TaskManager.getEfficiencyQueueSize(), MetricsLogger.getVirtualActive(), MetricsLogger.getVirtualCompleted(), TaskManager.pendingTasks());
   }

   /**
    * Before init there is no manager, and the listener is discarded without error; the three
    * register methods below behave the same way.
    */
   public static void registerListener(EldaToAPI.EldaToListener listener) {
      if (listenerManager != null) {
         listenerManager.addListener(listener);
      }
   }

   public static void registerStructureListener(EldaToAPI.StructureCompleteListener listener) {
      if (listenerManager != null) {
         listenerManager.addStructureListener(listener);
      }
   }

   public static void registerPhysicsListener(EldaToAPI.PhysicsEventListener listener) {
      if (listenerManager != null) {
         listenerManager.addPhysicsListener(listener);
      }
   }

   public static void registerEntityAIListener(EldaToAPI.EntityAIListener listener) {
      if (listenerManager != null) {
         listenerManager.addEntityAIListener(listener);
      }
   }

   public static void submitChunkTask(JavaPlugin plugin, World world, int cx, int cz, int rings, boolean scheduleLocalCallback) {
      Objects.requireNonNull(plugin);
      Objects.requireNonNull(world);
      // The task is skipped silently when external plugins are disabled, init has not run, or
      // tryAcquire refuses a permit; the caller gets no signal in any of these cases.
      if (allowExternalPlugins && rateLimiter != null) {
         if (rateLimiter.tryAcquire(CAT_API, KEY_CHUNK)) {
            // The try starts only after a successful acquire, so release runs once per granted
            // permit, even if preloadRing throws; in that case no listener is called and no cache
            // entry is written.
            try {
               ChunkLoader.preloadRing(plugin, world, cx, cz, rings, scheduleLocalCallback, rateLimiter);
               if (listenerManager != null) {
                  listenerManager.notifyChunkComplete(world, cx, cz, rings);
               }

               // Written only after preloading and notification finish; world "world" at chunk (5,
               // -2) stores {5, -2} under "world:last_chunk_center".
               TaskManager.putCache(world.getName() + ":last_chunk_center", new int[]{cx, cz});
            } finally {
               rateLimiter.release(CAT_API, KEY_CHUNK);
            }

         }
      }
   }

   public static void submitStructureTask(JavaPlugin plugin, World world, boolean runDecisionEngine) {
      Objects.requireNonNull(plugin);
      Objects.requireNonNull(world);
      if (allowExternalPlugins && rateLimiter != null) {
         if (rateLimiter.tryAcquire(CAT_API, KEY_STRUCTURE)) {
            try {
               StructureBatchTask.queueCachedStructures(plugin, world, runDecisionEngine, rateLimiter);
               if (listenerManager != null) {
                  listenerManager.notifyStructureComplete(world);
               }

               TaskManager.putCache(world.getName() + ":last_structure_submit", Boolean.TRUE);
            } finally {
               rateLimiter.release(CAT_API, KEY_STRUCTURE);
            }

         }
      }
   }

   public static void submitPhysicsTask(World world, int bx, int by, int bz, String materialType) {
      Objects.requireNonNull(world);
      Objects.requireNonNull(materialType);
      // This checks listenerManager rather than rateLimiter, but init sets both together, so a
      // non-null manager means init has run. Unlike the chunk path, no cache entry is written.
      if (allowExternalPlugins && listenerManager != null) {
         if (rateLimiter.tryAcquire(CAT_API, KEY_PHYSICS)) {
            try {
               PhysicsEvent event = new PhysicsEvent(world, materialType, bx, by, bz);
               listenerManager.notifyPhysicsEvent(event);
            } finally {
               rateLimiter.release(CAT_API, KEY_PHYSICS);
            }

         }
      }
   }

   public static void submitPhysicsTask(World world, int bx, int by, int bz, Material material, boolean hasExplosion, boolean hasParticles) {
      // The type string is the material name plus optional suffixes in a fixed order: STONE with
      // an explosion and no particles gives "STONE_EXP", and with both gives "STONE_EXP_PART".
      String eventType = material.name() + (hasExplosion ? "_EXP" : "") + (hasParticles ? "_PART" : "");
      submitPhysicsTask(world, bx, by, bz, eventType);
   }

   public static void submitTNTExplosionTask(TNTPrimed tnt) {
      Objects.requireNonNull(tnt);
      // The TNT's position is reduced to block coordinates and reported with the fixed type "TNT".
      submitPhysicsTask(tnt.getWorld(), tnt.getLocation().getBlockX(), tnt.getLocation().getBlockY(), tnt.getLocation().getBlockZ(), "TNT");
   }

   public static void submitLightningStrikeTask(World world, int bx, int by, int bz) {
      submitPhysicsTask(world, bx, by, bz, "LIGHTNING");
   }

   public static void submitEntityAITask(Entity entity) {
      Objects.requireNonNull(entity);
      if (allowExternalPlugins && listenerManager != null) {
         if (rateLimiter.tryAcquire(CAT_API, KEY_ENTITY_AI)) {
            try {
               // aiType is the entity type's enum name, such as "ZOMBIE".
               EntityAIEvent event = new EntityAIEvent(entity.getWorld(), entity.getEntityId(), entity.getType().name());
               listenerManager.notifyEntityAIEvent(event);
            } finally {
               rateLimiter.release(CAT_API, KEY_ENTITY_AI);
            }

         }
      }
   }

   /**
    * Passed straight to TaskManager with no rate limiting or listener call; only the plugin switch
    * is checked, so this method and the next work even before init.
    */
   public static void submitVirtualTask(Runnable runnable) {
      if (allowExternalPlugins) {
         TaskManager.submitRegion(runnable);
      }
   }

   public static void submitEntityTask(EntityTask task) {
      if (allowExternalPlugins) {
         TaskManager.submitEntity(task);
      }
   }

   public static FastVec3 createVec3(double x, double y, double z) {
      return TaskManager.newVector(x, y, z);
   }

   public static Edition getEdition() {
      return EditionResolver.getEdition();
   }

   public static EditionLimits getCapabilities() {
      return EditionResolver.getLimits();
   }

   public static SyncPolicy getSyncPolicy() {
      return EditionResolver.getEffectiveSyncPolicy();
   }

   public interface EntityAIListener {
      void onEntityAIEvent(EldaToAPI.EntityAIEvent event);
   }

   public interface PhysicsEventListener {
      void onPhysicsEvent(EldaToAPI.PhysicsEvent event);
   }

   public interface StructureCompleteListener {
      void onStructureComplete(World world);
   }

   /**
    * Implementers must handle both callbacks; chunk completions reach only this type.
    */
   public interface EldaToListener {
      void onChunkComplete(World world, int cx, int cz, int rings);

      void onStructureComplete(World world);
   }

   /**
    * Carries a block position and type, but ListenerManager.notifyStructureEvent passes only its
    * world to listeners.
    */
   public static final class StructureEvent {
      public final World world;
      public final int x;
      public final int y;
      public final int z;
      public final String blockType;

      public StructureEvent(World world, int x, int y, int z, String blockType) {
         this.world = world;
         this.x = x;
         this.y = y;
         this.z = z;
         this.blockType = blockType;
      }
   }

   public static final class PhysicsEvent {
      public final World world;
      public final String type;
      public final int x;
      public final int y;
      public final int z;

      public PhysicsEvent(World world, String type, int x, int y, int z) {
         this.world = world;
         this.type = type;
         this.x = x;
         this.y = y;
         this.z = z;
      }
   }

   public static final class EntityAIEvent {
      public final World world;
      public final int entityId;
      public final String aiType;

      public EntityAIEvent(World world, int entityId, String aiType) {
         this.world = world;
         this.entityId = entityId;
         this.aiType = aiType;
      }
   }
}
