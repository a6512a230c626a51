package com.lanlerel.tpaplugin.redis;

import com.lanlerel.tpaplugin.TPAPlugin;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import com.lanlerel.tpaplugin.utils.SchedulerUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Shares presence between servers through Redis. It keeps a players set and a heartbeat key per
 * server and a hash per player, each with a TTL that the 5s heartbeat refreshes. Messages go over
 * one pub/sub channel.
 */
public class RedisManager {

    private final TPAPlugin plugin;
    private JedisPool jedisPool;
    private Thread subscriberThread;
    private RedisSubscriber subscriber;

    private final String serverName;
    private final String channel;

    // Cached global player map: playerName -> serverName (exclude local server)
    private final Map<String, String> globalPlayers = new ConcurrentHashMap<>();

    private static final String KEY_PREFIX       = "tpaplus:";
    private static final String PLAYERS_KEY_PREFIX = KEY_PREFIX + "players:";
    private static final String HEARTBEAT_KEY_PREFIX = KEY_PREFIX + "heartbeat:";
    // Per-player live data: tpaplus:playerinfo:{name} → hash {world, inAir}
    private static final String PLAYERINFO_KEY_PREFIX = KEY_PREFIX + "playerinfo:";

    /**
     * Volatile because the subscriber and heartbeat threads read it while disconnect clears it
     * from another thread.
     */
    private volatile boolean running = false;

    public RedisManager(TPAPlugin plugin) {
        this.plugin = plugin;
        this.serverName = plugin.getConfigManager().getRedisServerName();
        this.channel = KEY_PREFIX + "channel";
    }

    /**
     * Connects to Redis and starts the subscriber and heartbeat threads.
     */
    public boolean connect() {
        try {
            String host     = plugin.getConfigManager().getRedisHost();
            int    port     = plugin.getConfigManager().getRedisPort();
            String password = plugin.getConfigManager().getRedisPassword();

            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(10);
            poolConfig.setMaxIdle(5);
            poolConfig.setMinIdle(1);
            // A borrower waits at most 3s for a free connection, then the borrow fails.
            poolConfig.setMaxWait(Duration.ofSeconds(3));
            // Each connection is checked before it is handed out, so a dropped connection is not
            // returned to callers.
            poolConfig.setTestOnBorrow(true);

            if (password != null && !password.isEmpty()) {
                jedisPool = new JedisPool(poolConfig, host, port, 3000, password);
            } else {
                jedisPool = new JedisPool(poolConfig, host, port, 3000);
            }

            // Test connection
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.ping();
            }

            // Must be set before the threads start, or their loops exit at once.
            running = true;
            subscriber = new RedisSubscriber(plugin, this);

            // subscribe blocks for the life of the connection, so it gets its own thread. On error
            // it waits 5s and subscribes again. It stops when running is false or the sleep is
            // interrupted.
            subscriberThread = new Thread(() -> {
                // The channel subscriber listens forever; reconnect if it drops
                while (running) {
                    try (Jedis jedis = jedisPool.getResource()) {
                        jedis.subscribe(subscriber, channel); // blocks until unsubscribed
                    } catch (Exception e) {
                        if (!running) break;
                        plugin.getLogger().warning("Redis subscriber disconnected, reconnecting in 5s...");
                        try { Thread.sleep(5000); } catch (InterruptedException ignored) { break; }
                    }
                }
            }, "TPAPlugin-Redis-Subscriber");
            // Daemon threads do not keep the JVM alive at shutdown.
            subscriberThread.setDaemon(true);
            subscriberThread.start();

            startHeartbeat();

            // Both calls run their Redis I/O asynchronously
            publishOnlinePlayers();
            refreshGlobalPlayers();

            plugin.getLogger().info("Connected to Redis at " + host + ":" + port);
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to connect to Redis: " + e.getMessage());
            if (jedisPool != null) jedisPool.close();
            return false;
        }
    }

    public void disconnect() {
        // Cleared first so both loops stop instead of retrying when the pool closes under them.
        running = false;
        // Remove presence keys first
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(PLAYERS_KEY_PREFIX + serverName);
            jedis.del(HEARTBEAT_KEY_PREFIX + serverName);
        } catch (Exception ignored) {}

        // Unsubscribe from channel
        if (subscriber != null) {
            try { subscriber.unsubscribe(); } catch (Exception ignored) {}
        }
        if (subscriberThread != null) {
            subscriberThread.interrupt();
        }
        if (jedisPool != null && !jedisPool.isClosed()) {
            jedisPool.close();
        }
        globalPlayers.clear();
        plugin.getLogger().info("Disconnected from Redis.");
    }

    // -------------------------------------------------------------------------
    // Publishing
    // -------------------------------------------------------------------------

    /**
     * Publishes a message to all servers in the channel.
     * Non-blocking: routes to async thread via Scheduler.
     */
    public void publish(String message) {
        SchedulerUtil.runAsync(plugin, () -> {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.publish(channel, message);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to publish Redis message: " + e.getMessage());
            }
        });
    }

    /**
     * Stores the local server's online players in Redis (with 30s TTL).
     * Safe to call from any thread — performs I/O asynchronously.
     */
    public void publishOnlinePlayers() {
        SchedulerUtil.runAsync(plugin, () -> {
            try (Jedis jedis = jedisPool.getResource()) {
                String key = PLAYERS_KEY_PREFIX + serverName;
                // Deleting first replaces the set instead of merging, so players who left are
                // dropped. With nobody online no key remains, and expire has nothing to act on.
                jedis.del(key);
                Set<String> players = new HashSet<>();
                plugin.getServer().getOnlinePlayers().forEach(p -> players.add(p.getName()));
                if (!players.isEmpty()) {
                    jedis.sadd(key, players.toArray(new String[0]));
                }
                // A 30s TTL is six heartbeat periods. If this server stops refreshing, its players
                // disappear from the other servers.
                jedis.expire(key, 30L);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to publish online players: " + e.getMessage());
            }
        });
    }

    /**
     * Adds a single player to the Redis set for this server (non-blocking).
     */
    public void addPlayer(String playerName) {
        SchedulerUtil.runAsync(plugin, () -> {
            try (Jedis jedis = jedisPool.getResource()) {
                String key = PLAYERS_KEY_PREFIX + serverName;
                jedis.sadd(key, playerName);
                jedis.expire(key, 30L);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Removes a player from the Redis set for this server (non-blocking).
     */
    public void removePlayer(String playerName) {
        SchedulerUtil.runAsync(plugin, () -> {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.srem(PLAYERS_KEY_PREFIX + serverName, playerName);
            } catch (Exception ignored) {}
        });
        // Updates the local cache at once on the calling thread. The next refresh rebuilds it from
        // Redis anyway.
        globalPlayers.remove(playerName);
    }

    // -------------------------------------------------------------------------
    // Global Player List
    // -------------------------------------------------------------------------

    /**
     * Scans all tpaplus:players:* keys and rebuilds the globalPlayers cache.
     * Local server players are excluded (Bukkit returns them directly).
     * Safe to call from any thread — performs I/O asynchronously.
     */
    public void refreshGlobalPlayers() {
        SchedulerUtil.runAsync(plugin, () -> refreshGlobalPlayersSync());
    }

    /**
     * Starts a daemon thread that every 5s republishes this server's players,
     * heartbeat and player info, then refreshes the global player cache.
     */
    private void startHeartbeat() {
        Thread heartbeatThread = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(5000);
                    if (!running) break;
                    // Collect player data on the global scheduler, then write to Redis
                    Map<String, String[]> playerData = new HashMap<>();
                    Set<String> playerNames = new HashSet<>();
                    CompletableFuture<Void> done = new CompletableFuture<>();
                    SchedulerUtil.runGlobal(plugin, () -> {
                        try {
                            for (Player p : plugin.getServer().getOnlinePlayers()) {
                                playerNames.add(p.getName());
                                String world = p.getWorld().getName();
                                // True while gliding or whenever the player is not on the ground.
                                boolean inAir = p.isGliding() || !p.isOnGround();
                                playerData.put(p.getName(), new String[]{world, String.valueOf(inAir)});
                            }
                        } finally {
                            done.complete(null);
                        }
                    });
                    try { done.get(2, TimeUnit.SECONDS); } catch (Exception ignored) { continue; }

                    try (Jedis jedis = jedisPool.getResource()) {
                        String key = PLAYERS_KEY_PREFIX + serverName;
                        jedis.del(key);
                        if (!playerNames.isEmpty()) {
                            jedis.sadd(key, playerNames.toArray(new String[0]));
                        }
                        jedis.expire(key, 30L);
                        // Other servers check only that this key exists. The stored millisecond
                        // time is not read in this class.
                        jedis.setex(HEARTBEAT_KEY_PREFIX + serverName, 30L, String.valueOf(System.currentTimeMillis()));

                        // Publish live player data
                        for (Map.Entry<String, String[]> e : playerData.entrySet()) {
                            // Names are lowercased so that publishPlayerInfo, removePlayerInfo and
                            // getPlayerInfo all hit the same key whatever the case.
                            String pkey = PLAYERINFO_KEY_PREFIX + e.getKey().toLowerCase();
                            jedis.hset(pkey, "world", e.getValue()[0]);
                            jedis.hset(pkey, "inAir", e.getValue()[1]);
                            // This path uses a 30s TTL, while publishPlayerInfo uses 60s. The
                            // later write sets the TTL.
                            jedis.expire(pkey, 30L);
                        }
                    }
                    // Rebuild the remote player map synchronously on this thread
                    refreshGlobalPlayersSync();
                } catch (InterruptedException ignored) {
                    break;
                } catch (Exception e) {
                    if (running) plugin.getLogger().warning("Redis heartbeat error: " + e.getMessage());
                }
            }
        }, "TPAPlugin-Redis-Heartbeat");
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    /**
     * Blocking Redis I/O on the calling thread. If a name appears in more than one server's set,
     * the key iterated last wins.
     */
    private void refreshGlobalPlayersSync() {
        try (Jedis jedis = jedisPool.getResource()) {
            Map<String, String> newMap = new HashMap<>();
            Set<String> keys = jedis.keys(PLAYERS_KEY_PREFIX + "*");
            for (String key : keys) {
                // Strips the prefix, so "tpaplus:players:lobby" becomes "lobby".
                String server = key.replace(PLAYERS_KEY_PREFIX, "");
                if (server.equals(serverName)) continue; // skip local (Bukkit handles it)
                Set<String> players = jedis.smembers(key);
                for (String player : players) {
                    newMap.put(player, server);
                }
            }
            // Safe to call from any thread — ConcurrentHashMap is thread-safe
            globalPlayers.putAll(newMap);
            globalPlayers.keySet().retainAll(newMap.keySet());
        }
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public boolean isConnected() {
        return running && jedisPool != null && !jedisPool.isClosed();
    }

    public String getServerName() {
        return serverName;
    }

    /** Remote players only: name -> server. Local players are queried via Bukkit. */
    public Map<String, String> getGlobalPlayers() {
        // A read-only view, not a copy, so it reflects later refreshes.
        return Collections.unmodifiableMap(globalPlayers);
    }

    /** Returns the server a remote player is on, or null if unknown / local. */
    public String getPlayerServer(String playerName) {
        // Exact, case-sensitive lookup, unlike the lowercased playerinfo keys.
        return globalPlayers.get(playerName);
    }

    /** All known remote player names (for tab-complete). */
    public Set<String> getRemotePlayerNames() {
        return Collections.unmodifiableSet(globalPlayers.keySet());
    }

    /**
     * Returns all other servers that have an active heartbeat (alive).
     */
    public Set<String> getConnectedServers() {
        // Blocks on the calling thread. Returns an empty set when disconnected or on any Redis
        // error.
        Set<String> servers = new HashSet<>();
        if (!isConnected()) return servers;
        try (Jedis jedis = jedisPool.getResource()) {
            Set<String> keys = jedis.keys(HEARTBEAT_KEY_PREFIX + "*");
            for (String key : keys) {
                String server = key.replace(HEARTBEAT_KEY_PREFIX, "");
                if (!server.equals(serverName)) servers.add(server);
            }
        } catch (Exception ignored) {}
        return servers;
    }

    /**
     * Publishes a player's current position state so other servers can read it.
     */
    public void publishPlayerInfo(String playerName, String world, boolean inAir) {
        // Blocks on the calling thread and does nothing when disconnected.
        if (!isConnected()) return;
        try (Jedis jedis = jedisPool.getResource()) {
            String key = PLAYERINFO_KEY_PREFIX + playerName.toLowerCase();
            jedis.hset(key, "world", world);
            jedis.hset(key, "inAir", String.valueOf(inAir));
            jedis.expire(key, 60L);
        } catch (Exception ignored) {}
    }

    /**
     * Removes a player's live data from Redis.
     */
    public void removePlayerInfo(String playerName) {
        if (!isConnected()) return;
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(PLAYERINFO_KEY_PREFIX + playerName.toLowerCase());
        } catch (Exception ignored) {}
    }

    /** Last-known world and in-air state of a player. */
    public static class PlayerInfo {
        public final String world;
        public final boolean inAir;
        public PlayerInfo(String world, boolean inAir) { this.world = world; this.inAir = inAir; }
    }

    /** Returns the stored info for a player, or null if not available. */
    public PlayerInfo getPlayerInfo(String playerName) {
        if (!isConnected()) return null;
        try (Jedis jedis = jedisPool.getResource()) {
            String key = PLAYERINFO_KEY_PREFIX + playerName.toLowerCase();
            String world = jedis.hget(key, "world");
            String inAir = jedis.hget(key, "inAir");
            // Null when the hash has expired or was never published. A missing inAir field parses
            // as false.
            if (world == null) return null;
            return new PlayerInfo(world, Boolean.parseBoolean(inAir));
        } catch (Exception e) {
            return null;
        }
    }
}
