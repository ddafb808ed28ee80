/*
 * Checks the lines produced by Host's HUD pass: clicks per second, held keys, ping, server name,
 * coordinates and optional modules. Module switches are system properties, and changing them after
 * entering the world alters the next HUD output. Teardown releases held inputs, leaves, ticks once
 * and clears both properties so none of them leak into other tests.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The launcher HUD as the stand-in's tick events and HUD pass drive it. */
class LauncherHudTest {
    private final Host host = Host.started();

    @AfterEach
    void leave() {
        host.run("release attack");
        host.run("release forward");
        host.leave();
        host.tick(1);
        System.clearProperty("velrelor.module.ping");
        System.clearProperty("velrelor.module.minimap");
    }

    private boolean hudShows(String text) {
        // Matching only at the end of a line after a space keeps "2 CPS" from matching "12 CPS".
        return host.hud().stream().anyMatch(line -> line.endsWith(" " + text));
    }

    @Test
    void clicksCountOnPressEdgesWithinOneSecond() throws InterruptedException {
        assertEquals(List.of("  (the HUD draws nothing)"), host.hud());
        host.join(true, false);
        host.enterWorld();
        // Attack goes down twice with a release between. Holding through ticks counts only the
        // press edge, so the result is 2 and not one per tick.
        for (String command : List.of("hold attack", "tick", "tick", "release attack", "tick", "hold attack", "tick",
                "hold forward")) {
            host.run(command);
        }
        assertTrue(hudShows("2 CPS"), "a held button counts once");
        // The held forward key shows up as a line carrying this colour code.
        assertTrue(host.hud().stream().anyMatch(line -> line.contains("#E6F4B72B")), "a held key is marked");
        assertTrue(hudShows("42 ms"));
        assertTrue(hudShows("localhost"));
        assertTrue(hudShows("12  64  -31"));
        // Past one second with no new press, the next tick drops the count to 0.
        Thread.sleep(1_100);
        host.tick(1);
        assertTrue(hudShows("0 CPS"));
    }

    @Test
    void modulesAreSwitchedBySystemProperties() {
        host.join(true, false);
        host.enterWorld();
        // The minimap stays off until its property is set to true, and setting ping to false hides
        // the ping line.
        assertFalse(hudShows("NORTH"), "the minimap is off by default");
        System.setProperty("velrelor.module.minimap", "true");
        System.setProperty("velrelor.module.ping", "false");
        assertTrue(hudShows("NORTH"));
        assertFalse(hudShows("PING"));
    }
}
