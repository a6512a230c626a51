package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.fppt.jedismock.RedisServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * This server is "lobby"; the other server, "survival", is played by a plain Redis client on an
 * in-process Redis.
 */
class CrossServerTest extends HostTestBase {

    private static final String CHANNEL = "tpaplus:channel";

    private RedisServer redis;
    private Jedis survival;
    /**
     * The list must be thread-safe because onMessage appends from the reader thread while the test
     * thread reads it.
     */
    private final List<String> published = new CopyOnWriteArrayList<>();
    private final JedisPubSub listener = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) { published.add(message); }
    };

    @BeforeEach
    @Override
    void start() throws Exception {
        // Port 0 lets the in-process Redis pick a free port; config.yml must be written before
        // super.start so the plugin reads this host, port, the server name lobby and the creative
        // blacklist at enable.
        redis = RedisServer.newRedisServer(0).start();
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "proxy:\n  enabled: true\n  server-blacklist: [creative]\n"
                + "redis:\n  enabled: true\n  host: " + redis.getHost() + "\n  port: " + redis.getBindPort()
                + "\n  server-name: lobby\n");
        super.start();
        // subscribe blocks until unsubscribed, so it runs on its own daemon thread; the
        // RuntimeException raised when Redis shuts down ends it quietly.
        Thread reader = new Thread(() -> {
            try (Jedis jedis = new Jedis(redis.getHost(), redis.getBindPort())) {
                jedis.subscribe(listener, CHANNEL);
            } catch (RuntimeException stopped) {
                // Redis stopped at the end of the test.
            }
        });
        reader.setDaemon(true);
        reader.start();
        survival = new Jedis(redis.getHost(), redis.getBindPort());
        // Two subscribers on the channel, the plugin's and this reader, must be present before
        // anything is published, or early messages would be missed.
        awaitTrue(() -> survival.pubsubNumSub(CHANNEL).get(CHANNEL) >= 2);
        // Steve's spot 4 64 9 is what later shows up in TPA_ACCEPT messages.
        run("join Steve", "Steve move 4 64 9");
    }

    @AfterEach
    void stopRedis() throws Exception {
        // Unsubscribing first lets the reader thread leave subscribe before the server stops.
        listener.unsubscribe();
        survival.close();
        redis.stop();
    }

    /** Lets the server tick until the condition holds, as Redis answers on other threads. */
    private void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 0.05 ticked seconds plus a 20 ms real sleep, at least 5 seconds of
        // wall time, before failing with "timed out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            server.waitSeconds(0.05);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private void awaitShown(String player, String line) throws InterruptedException {
        // Lines are collected across polls, so a line returned by an earlier poll still counts.
        List<String> seen = new ArrayList<>();
        awaitTrue(() -> {
            seen.addAll(shown(player));
            return seen.contains(line);
        });
    }

    private void awaitPublished(String message) throws InterruptedException {
        awaitTrue(() -> published.contains(message));
    }

    /** Survival announces a player of its own. */
    private void onSurvival(String name) throws InterruptedException {
        // Does what a remote plugin does on join: add the name to tpaplus:players:survival and
        // publish PLAYER_JOIN.
        survival.sadd("tpaplus:players:survival", name);
        survival.publish(CHANNEL, "PLAYER_JOIN|" + name + "|survival");
        awaitTrue(() -> TPAPlugin.getInstance().getRedisManager().getRemotePlayerNames().contains(name));
    }

    @Test
    void presenceAndRemoteNamesAppearAndGo() throws Exception {
        // The player info hash key uses the lowercased name: tpaplus:playerinfo:steve.
        awaitTrue(() -> survival.sismember("tpaplus:players:lobby", "Steve"));
        assertEquals("world", survival.hget("tpaplus:playerinfo:steve", "world"));
        awaitPublished("PLAYER_JOIN|Steve|lobby");

        onSurvival("Alex");
        // Completion merges local and remote names and ignores case: "a" matches Alex, "St"
        // matches Steve.
        run("Steve tab /tpahere a", "Steve tab /tpa St");
        assertEquals(List.of("tab: Alex", "tab: Steve"), shown("Steve"));
        survival.srem("tpaplus:players:survival", "Alex");
        survival.publish(CHANNEL, "PLAYER_QUIT|Alex|survival");
        awaitTrue(() -> !TPAPlugin.getInstance().getRedisManager().getRemotePlayerNames().contains("Alex"));

        run("quit Steve");
        awaitTrue(() -> !survival.sismember("tpaplus:players:lobby", "Steve"));
        assertFalse(survival.exists("tpaplus:playerinfo:steve"));
        awaitPublished("PLAYER_QUIT|Steve|lobby");
        run("join Bob");
        awaitTrue(() -> survival.sismember("tpaplus:players:lobby", "Bob"));
        // stop runs onDisable, and the disconnect removes the whole lobby set even though Bob is
        // still online.
        run("stop");
        assertFalse(survival.exists("tpaplus:players:lobby"), "disconnect takes this server's presence away");
    }

    @Test
    void requestToARemotePlayerEndsInTheProxyTransfer() throws Exception {
        onSurvival("Alex");
        run("Steve /tpa Alex");
        // For a remote target, slot 13 of the confirm menu shows the target's head with Unknown in
        // the fields this server cannot know, plus the target's server.
        assertTrue(shown("Steve").contains("  slot 13: PLAYER_HEAD \"Alex\" | \u1d1b\u028f\u1d18\u1d07: TPA | \ua730\u029f\u026a\u0262\u029c\u1d1b: Unknown"
                + " | \u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: Unknown | \u1d1b\u1d0f \ua731\u1d07\u0280\u1d20\u1d07\u0280: Survival"));
        // Slot 15 is Confirm.
        run("Steve click 15");
        String uuid = TPAPlugin.getInstance().getServer().getPlayerExact("Steve").getUniqueId().toString();
        // The fields are sender, sender UUID, target, type, sender world, flying flag and origin
        // server.
        awaitPublished("TPA_REQUEST|Steve|" + uuid + "|Alex|TPA|world|false|lobby");
        expect("Steve", chat("tpa-sent", "Alex"));

        // The fields are requester, accepter, destination server, world, x, y, z, yaw, pitch and
        // origin server.
        survival.publish(CHANNEL, "TPA_ACCEPT|Steve|Alex|survival|world|1.5|70.0|-3.5|90.0|0.0|survival");
        awaitShown("Steve", chat("request-accepted-sender", "Alex"));
        // No transfer has gone out at 4 seconds; by 6 seconds the Connect message has, so the
        // countdown ends between them.
        run("wait 4");
        assertFalse(shown("Steve").contains("plugin message on BungeeCord: Connect survival"));
        run("wait 2");
        expect("Steve", "plugin message on BungeeCord: Connect survival");
    }

    @Test
    void incomingRequestIsShownAndItsAcceptCarriesTheSpotForTheArrival() throws Exception {
        // With this single cross-server request, /tpaaccept opens the single cross-server menu,
        // which shows the request's origin server.
        survival.publish(CHANNEL, "TPA_REQUEST|Alex|" + UUID.randomUUID() + "|Steve|TPA|world_nether|true|survival");
        awaitShown("Steve", chat("tpa-received", "Alex"));
        run("Steve /tpaaccept");
        List<String> menu = shown("Steve");
        assertTrue(menu.stream().anyMatch(l -> l.contains("\ua730\u0280\u1d0f\u1d0d \ua731\u1d07\u0280\u1d20\u1d07\u0280: Survival")), menu::toString);
        run("Steve click 15");
        // The accept carries Steve's spot at the moment of accepting, 4.0 64.0 9.0.
        awaitPublished("TPA_ACCEPT|Alex|Steve|lobby|world|4.0|64.0|9.0|0.0|0.0|lobby");
        expect("Steve", chat("request-accepted-receiver", "Alex"));

        // Steve moves to 20 64 20 before Alex arrives, yet Alex lands at 4 64 9, the spot stored
        // at accept time.
        run("Steve move 20 64 20", "join Alex");
        expect("Alex", "teleported to world 4.0 64.0 9.0");

        survival.publish(CHANNEL, "TPA_REQUEST|Carl|" + UUID.randomUUID() + "|Steve|TPA|world|false|survival");
        awaitShown("Steve", chat("tpa-received", "Carl"));
        // The name is typed lowercase and still resolves; Carl lands at Steve's newer spot 20 64
        // 20.
        run("Steve /tpaaccept carl", "join Carl");
        expect("Carl", "teleported to world 20.0 64.0 20.0");

        survival.publish(CHANNEL, "TPA_REQUEST|Bob|" + UUID.randomUUID() + "|Steve|TPAHERE|world|false|survival");
        awaitShown("Steve", chat("tpahere-received", "Bob"));
        run("Steve /tpaaccept Bob");
        // For TPAHERE the accepter travels: @sender-loc with zeros replaces the coordinates, and
        // Steve is sent to survival after the countdown.
        awaitPublished("TPA_ACCEPT|Steve|Bob|survival|@sender-loc|0|0|0|0|0|lobby");
        run("wait 6");
        expect("Steve", "plugin message on BungeeCord: Connect survival");
    }

    @Test
    void pendingListAnswersRemoteSendersDenialsAndExpiry() throws Exception {
        survival.publish(CHANNEL, "TPA_REQUEST|Bob|" + UUID.randomUUID() + "|Steve|TPA|world|false|survival");
        survival.publish(CHANNEL, "TPA_REQUEST|Carl|" + UUID.randomUUID() + "|Steve|TPAHERE|world|false|survival");
        survival.publish(CHANNEL, "TPA_REQUEST|Dave|" + UUID.randomUUID() + "|Steve|TPA|world|false|survival");
        awaitShown("Steve", chat("tpa-received", "Dave"));
        run("Steve /tpaaccept");
        // With three requests, /tpaaccept opens the pending list; Dave, the newest, sits in slot 2
        // with 60 s left, which puts Bob, the oldest, in slot 0.
        assertTrue(shown("Steve").contains("  slot 2: PLAYER_HEAD \"Dave\" | \u1d1b\u028f\u1d18\u1d07: TPA | \ua730\u029f\u026a\u0262\u029c\u1d1b: No"
                + " | \u029f\u1d0f\u1d04\u1d00\u1d1b\u026a\u1d0f\u0274: Overworld | \u1d1b\u026a\u1d0d\u1d07 \u029f\u1d07\ua730\u1d1b: 60\u0455 |  | "
                + "\u029f\u1d07\ua730\u1d1b-\u1d04\u029f\u026a\u1d04\u1d0b \u1d1b\u1d0f \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b | "
                + "\u0280\u026a\u0262\u029c\u1d1b-\u1d04\u029f\u026a\u1d04\u1d0b \u1d1b\u1d0f \u1d05\u1d07\u0274\u028f | \ua730\u0280\u1d0f\u1d0d \ua731\u1d07\u0280\u1d20\u1d07\u0280: Survival"));
        // A right click on slot 0 denies Bob; after a tick Carl has moved into slot 0, and a left
        // click accepts him.
        run("Steve click 0 right");
        awaitPublished("TPA_DENY|Bob|Steve|request-denied-sender|lobby");
        run("wait 1", "Steve click 0");
        awaitPublished("TPA_ACCEPT|Steve|Carl|survival|@sender-loc|0|0|0|0|0|lobby");
        run("Steve /tpadeny Dave");
        awaitPublished("TPA_DENY|Dave|Steve|request-denied-sender|lobby");

        survival.publish(CHANNEL, "TPA_REQUEST|Erin|" + UUID.randomUUID() + "|Steve|TPA|world|false|survival");
        awaitShown("Steve", chat("tpa-received", "Erin"));
        // After 60 seconds an unanswered request is answered with TPA_DENY carrying the reason
        // request-expired.
        run("wait 60");
        awaitPublished("TPA_DENY|Erin|Steve|request-expired|lobby");

        // A deny for Steve's own outgoing request shows the message key named in it.
        survival.publish(CHANNEL, "TPA_DENY|Steve|Alex|request-denied-sender|survival");
        awaitShown("Steve", chat("request-denied-sender", "Alex"));
    }

    @Test
    void blacklistedServerAndRefusingTargetsAreRefused() throws Exception {
        survival.sadd("tpaplus:players:creative", "Zed");
        onSurvival("Alex");
        // With the confirm menu turned off, /tpa sends at once: Zed on the blacklisted creative
        // server is refused, and Nobody is not found anywhere.
        run("Steve /tpaconfirmtoggle", "Steve /tpa Zed", "Steve /tpa Nobody");
        expect("Steve", chat("blacklisted-server", ""), chat("player-not-found", ""));

        // With TPA turned off, an incoming TPA is denied back with tpa-disabled, and no accept
        // button is shown to Steve.
        run("Steve /tpatoggle");
        survival.publish(CHANNEL, "TPA_REQUEST|Alex|" + UUID.randomUUID() + "|Steve|TPA|world|false|survival");
        awaitPublished("TPA_DENY|Alex|Steve|tpa-disabled|lobby");
        survival.publish(CHANNEL, "TPA_DENY|Steve|Alex|tpahere-disabled|survival");
        awaitShown("Steve", chat("tpahere-disabled", "Alex"));
        assertTrue(shown("Steve").stream().noneMatch(l -> l.contains("tpaaccept")));
    }
}
