// Stand-in host for a Bukkit/Paper server: plug-in registry and event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Holds the loaded plug-ins and calls @EventHandler methods from LOWEST to MONITOR. */
final class StandInPluginManager implements PluginManager {
    private final Logger log;
    /** Filled while loading, before any other thread runs; read-only afterwards. */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Sorted by priority, registration order within a priority; replaced as a whole. */
    private volatile List<Handler> handlers = List.of();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {}

    StandInPluginManager(Logger log) { this.log = log; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> list = new ArrayList<>(handlers);
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true); // the listener class itself may not be public
            list.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
        list.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(list);
    }

    /** Drops every listener of the plug-in. */
    synchronized void unregister(Plugin plugin) {
        handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                log.log(Level.SEVERE, "Could not call " + h.method(), e);
            }
        }
    }
}
