// Part of the stand-in server (not Bukkit): the main thread, ticking 20 times a second, and a pool
// for asynchronous tasks. Work handed over with sync(...) runs on the main thread between ticks.
package com.dalmenix.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Between ticks the main thread's loop polls the hand-over queue until the next 50 ms deadline, so
 * posted and sync work runs in arrival order. Each tick collects the due tasks under the tasks
 * lock and orders them by due tick, then id. It reschedules or cancels each one before running it
 * on the main thread or the pool, then wakes waitTicks callers through tickMonitor. Once shutdown
 * clears running, the loop drains the queue and wakes waiters a last time. Only schedule(...) adds
 * to the task list; runTaskAsynchronously goes straight to the pool.
 */
public final class StandinScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Thread mainThread;
    private final LinkedBlockingQueue<Runnable> handedOver = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncIds = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Standin Async #" + asyncIds.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Object tickMonitor = new Object();
    private final Consumer<String> errorLog;
    private volatile long currentTick;
    private volatile long completedTicks;
    private volatile boolean running = true;

    StandinScheduler(Consumer<String> errorLog) {
        this.errorLog = errorLog;
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
    }

    void start() {
        mainThread.start();
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Ticks completed since the start. */
    public long currentTick() {
        return completedTicks;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                tick();
                next += TICK_NANOS;
                if (now - next > TimeUnit.SECONDS.toNanos(1)) {
                    next = now + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable work = handedOver.poll(next - now, TimeUnit.NANOSECONDS);
                if (work != null) {
                    runHandedOver(work);
                }
            } catch (InterruptedException interrupted) {
                break;
            }
        }
        Runnable rest;
        while ((rest = handedOver.poll()) != null) {
            runHandedOver(rest);
        }
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    private void runHandedOver(Runnable work) {
        try {
            work.run();
        } catch (Throwable failure) {
            errorLog.accept("Exception on the main thread\n" + StandinPluginManager.trace(failure));
        }
    }

    /** Runs the work on the main thread soon (between ticks), without waiting for it. */
    void post(Runnable work) {
        handedOver.add(work);
    }

    private void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(Task::isCancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        }
        for (Task task : due) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
            if (task.sync) {
                task.runSafely();
            } else {
                async.execute(task::runSafely);
            }
        }
        completedTicks = currentTick;
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    /** Runs the work on the main thread and waits for its result (runs it now when already there). */
    public <T> T sync(Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException | Error exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is stopped");
        }
        FutureTask<T> future = new FutureTask<>(work);
        handedOver.add(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        } catch (TimeoutException timeout) {
            throw new IllegalStateException("The main thread did not answer within 60 seconds", timeout);
        }
    }

    /** Waits (off the main thread) until the given number of ticks have completed. */
    public void waitTicks(int ticks) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("waitTicks would block the main thread");
        }
        long target = completedTicks + ticks;
        synchronized (tickMonitor) {
            while (running && completedTicks < target) {
                try {
                    tickMonitor.wait(200);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void execute(Runnable work) {
        async.execute(work);
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
        }
    }

    /** Stops the main thread after the work handed over so far, and the async pool. */
    void shutdown() {
        running = false;
        synchronized (tasks) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
        if (!isPrimaryThread()) {
            try {
                mainThread.join(10_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        long repeat = period == 0 ? 1 : period < 0 ? -1 : period;
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, currentTick + Math.max(1, delay), repeat);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Started at once on the pool, as Bukkit does, rather than at the next tick.
        Task scheduled = new Task(ids.incrementAndGet(), plugin, task, false, currentTick, -1);
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        scheduled.cancelled = true;
        async.execute(scheduled::runSafely);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        volatile long nextRun;
        final long period;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        void runSafely() {
            try {
                runnable.run();
            } catch (Throwable failure) {
                java.io.StringWriter trace = new java.io.StringWriter();
                failure.printStackTrace(new java.io.PrintWriter(trace));
                errorLog.accept("Task #" + id + " for " + owner.getName() + " generated an exception\n" + trace.toString().stripTrailing());
            }
        }




        boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
