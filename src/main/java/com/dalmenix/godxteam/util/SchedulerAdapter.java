/*
 * Gives the plugin one scheduling API that works on both the classic Bukkit scheduler and Folia's
 * region schedulers. The constructor probes for Folia by resolving every needed scheduler method
 * through reflection, and any failed lookup leaves the flag false. Each run method branches on
 * that flag. On Folia it invokes the cached Method objects and wraps each Runnable in the Consumer
 * that Folia expects. Every call returns a TaskHandle whose cancel reaches the scheduled task, or
 * does nothing when no task object exists.
 */
package com.dalmenix.godxteam.util;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerAdapter {

    /**
     * Lets callers cancel work without knowing which scheduler created it.
     */
    public interface TaskHandle {
        void cancel();
    }

    /**
     * Returned when there is nothing to cancel: a Folia global execute, a null player on Folia, or
     * a null task object.
     */
    private static final TaskHandle NO_OP_TASK = () -> {
    };

    private final JavaPlugin plugin;
    private final boolean folia;
    /**
     * Reflective handles resolved once in the constructor; only the Folia branches read them, so
     * they may be null or partly set when folia is false.
     */
    private final Method getAsyncSchedulerMethod;
    private final Method getGlobalRegionSchedulerMethod;
    private final Method playerGetSchedulerMethod;
    private final Method asyncRunNowMethod;
    private final Method asyncRunAtFixedRateMethod;
    private final Method globalExecuteMethod;
    private final Method globalRunAtFixedRateMethod;
    private final Method entityRunMethod;
    private final Method entityRunAtFixedRateMethod;
    private final Method scheduledTaskCancelMethod;

    public SchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;

        // Locals let each final field be assigned exactly once after the try, however the try
        // ends.
        Method asyncSchedulerMethod = null;
        Method globalSchedulerMethod = null;
        Method playerSchedulerMethod = null;
        Method asyncRunNowMethod = null;
        Method asyncRunAtFixedRateMethod = null;
        Method globalExecuteMethod = null;
        Method globalRunAtFixedRateMethod = null;
        Method entityRunMethod = null;
        Method entityRunAtFixedRateMethod = null;
        Method scheduledTaskCancelMethod = null;
        boolean foliaDetected;

        // Folia is detected by resolving its region scheduler API reflectively
        try {
            Class<?> serverClass = Bukkit.getServer().getClass();
            asyncSchedulerMethod = serverClass.getMethod("getAsyncScheduler");
            globalSchedulerMethod = serverClass.getMethod("getGlobalRegionScheduler");
            playerSchedulerMethod = Player.class.getMethod("getScheduler");

            Class<?> asyncSchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
            Class<?> globalSchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            Class<?> entitySchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            Class<?> scheduledTaskClass = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
            // Plugin is looked up by name because the Folia methods declare Plugin rather than
            // JavaPlugin as their parameter type, and getMethod matches parameter types exactly.
            Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin");

            // Signatures must match exactly: the async runAtFixedRate takes a TimeUnit, the global
            // one takes ticks, and the entity variants take an extra Runnable before their tick
            // arguments.
            asyncRunNowMethod = asyncSchedulerClass.getMethod("runNow", pluginClass, Consumer.class);
            asyncRunAtFixedRateMethod = asyncSchedulerClass.getMethod("runAtFixedRate", pluginClass, Consumer.class, long.class, long.class, TimeUnit.class);
            globalExecuteMethod = globalSchedulerClass.getMethod("execute", pluginClass, Runnable.class);
            globalRunAtFixedRateMethod = globalSchedulerClass.getMethod("runAtFixedRate", pluginClass, Consumer.class, long.class, long.class);
            entityRunMethod = entitySchedulerClass.getMethod("run", pluginClass, Consumer.class, Runnable.class);
            entityRunAtFixedRateMethod = entitySchedulerClass.getMethod("runAtFixedRate", pluginClass, Consumer.class, Runnable.class, long.class, long.class);
            scheduledTaskCancelMethod = scheduledTaskClass.getMethod("cancel");
            // Set only after every lookup succeeds, so a partial match still counts as non-Folia.
            foliaDetected = true;
        } catch (ReflectiveOperationException ignored) {
            foliaDetected = false;
        }

        this.folia = foliaDetected;
        this.getAsyncSchedulerMethod = asyncSchedulerMethod;
        this.getGlobalRegionSchedulerMethod = globalSchedulerMethod;
        this.playerGetSchedulerMethod = playerSchedulerMethod;
        this.asyncRunNowMethod = asyncRunNowMethod;
        this.asyncRunAtFixedRateMethod = asyncRunAtFixedRateMethod;
        this.globalExecuteMethod = globalExecuteMethod;
        this.globalRunAtFixedRateMethod = globalRunAtFixedRateMethod;
        this.entityRunMethod = entityRunMethod;
        this.entityRunAtFixedRateMethod = entityRunAtFixedRateMethod;
        this.scheduledTaskCancelMethod = scheduledTaskCancelMethod;
    }

    public boolean isFolia() {
        return folia;
    }

    /**
     * On Folia the task goes to the global region scheduler's execute, which returns no task
     * object, so the handle returned there cannot cancel it.
     */
    public TaskHandle runSync(Runnable task) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTask(plugin, task));
        }

        try {
            Object globalRegionScheduler = getGlobalRegionSchedulerMethod.invoke(Bukkit.getServer());
            globalExecuteMethod.invoke(globalRegionScheduler, plugin, task);
            return NO_OP_TASK;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not schedule sync task on Folia", exception);
        }
    }

    /**
     * On Folia the task starts immediately through the async scheduler's runNow; no arguments
     * follow the consumer.
     */
    public TaskHandle runAsync(Runnable task) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
        }

        return wrapScheduledTask(invokeAsync(asyncRunNowMethod, task));
    }

    /**
     * Delay and period are in ticks on both paths, because the global region scheduler counts
     * ticks too.
     */
    public TaskHandle runRepeatingSync(Runnable task, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks));
        }

        try {
            Object globalRegionScheduler = getGlobalRegionSchedulerMethod.invoke(Bukkit.getServer());
            Object scheduledTask = globalRunAtFixedRateMethod.invoke(globalRegionScheduler, plugin, asConsumer(task), initialDelayTicks, periodTicks);
            return wrapScheduledTask(scheduledTask);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not schedule repeating sync task on Folia", exception);
        }
    }

    /**
     * Example: on Folia a delay of 20 ticks and a period of 40 ticks become 1000 ms and 2000 ms.
     */
    public TaskHandle runRepeatingAsync(Runnable task, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, initialDelayTicks, periodTicks));
        }

        // The async scheduler takes wall-clock time; one tick is 50 ms
        Object scheduledTask = invokeAsync(asyncRunAtFixedRateMethod, task, initialDelayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
        return wrapScheduledTask(scheduledTask);
    }

    /**
     * Without Folia the task runs on the main thread and the player argument is not used. On Folia
     * it runs on the player's entity scheduler, and a null player schedules nothing.
     */
    public TaskHandle runPlayer(Player player, Runnable task) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTask(plugin, task));
        }

        if (player == null) {
            return NO_OP_TASK;
        }

        try {
            Object entityScheduler = playerGetSchedulerMethod.invoke(player);
            // The null fills the retired-callback slot, so nothing extra runs if the player is
            // removed first; a null result becomes the no-op handle.
            Object scheduledTask = entityRunMethod.invoke(entityScheduler, plugin, asConsumer(task), null);
            return wrapScheduledTask(scheduledTask);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not schedule player task for " + player.getUniqueId(), exception);
        }
    }

    public TaskHandle runPlayerRepeating(Player player, Runnable task, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return wrapBukkitTask(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks));
        }

        if (player == null) {
            return NO_OP_TASK;
        }

        try {
            Object entityScheduler = playerGetSchedulerMethod.invoke(player);
            // The Folia entity scheduler rejects delays and periods below 1, so a delay of 0
            // becomes 1 tick here, while the Bukkit path passes 0 through unchanged.
            long safeDelay = Math.max(1L, initialDelayTicks);
            long safePeriod = Math.max(1L, periodTicks);
            Object scheduledTask = entityRunAtFixedRateMethod.invoke(entityScheduler, plugin, asConsumer(task), null, safeDelay, safePeriod);
            return wrapScheduledTask(scheduledTask);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not schedule repeating player task for " + player.getUniqueId(), exception);
        }
    }

    /**
     * Builds the argument array as plugin, wrapped consumer, then extraArgs in order, so callers
     * pass only what follows the consumer. runAsync passes nothing, and runRepeatingAsync passes
     * delay, period and TimeUnit.
     */
    private Object invokeAsync(Method method, Runnable task, Object... extraArgs) {
        try {
            Object asyncScheduler = getAsyncSchedulerMethod.invoke(Bukkit.getServer());
            Object[] args = new Object[2 + extraArgs.length];
            args[0] = plugin;
            args[1] = asConsumer(task);
            System.arraycopy(extraArgs, 0, args, 2, extraArgs.length);
            return method.invoke(asyncScheduler, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not schedule async task on Folia", exception);
        }
    }

    /**
     * Folia passes each run its ScheduledTask; the argument is dropped because a Runnable has no
     * place for it.
     */
    private Consumer<Object> asConsumer(Runnable task) {
        return ignored -> task.run();
    }

    private TaskHandle wrapBukkitTask(BukkitTask task) {
        // The method reference binds this BukkitTask, so cancel stops exactly that task.
        return task == null ? NO_OP_TASK : task::cancel;
    }

    private TaskHandle wrapScheduledTask(Object scheduledTask) {
        if (scheduledTask == null) {
            return NO_OP_TASK;
        }

        // Cancellation also goes through reflection, so a reflective failure is thrown as
        // IllegalStateException from cancel() itself.
        return () -> {
            try {
                scheduledTaskCancelMethod.invoke(scheduledTask);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not cancel Folia task", exception);
            }
        };
    }
}
