package com.lanlerel.tpaplugin.utils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the Bukkit scheduler. "Global" and "entity" tasks both run on the main thread;
 * delays and periods are in ticks.
 */
public class SchedulerUtil {

    /** A scheduled task that can be stopped before its next run. */
    public interface CancellableTask {
        void cancel();
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static void runGlobal(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public static void runGlobalLater(Plugin plugin, Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    public static CancellableTask runEntityTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    public static void runEntityLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }
}
