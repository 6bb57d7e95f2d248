package com.eldato.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eldato.TestServer;
import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;

/** Enabling EldaToCore in the stand-in server, and every /eldato subcommand typed at its console. */
class EldaToCommandTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
    }

    @AfterAll
    static void stop() { s.stop(); }

    private static String joined(List<String> lines) { return String.join("\n", lines); }

    @Test
    void enablesWithTheWorldsFacetValuesAndBindsTheCommand() {
        assertTrue(s.plugin.isEnabled());
        assertFalse(s.console("eldato help").isEmpty(), "the command has its executor");
        String facet = TestServer.LOG.stream().filter(l -> l.startsWith("[FacetTest]")).findFirst().orElseThrow();
        // Water coverage of chunk 0,0 of the first world: the share of columns topped by water.
        World w = s.world();
        int water = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = 127;
                while (y > 0 && w.getBlockAt(x, y, z).getType().isAir()) y--;
                if (w.getBlockAt(x, y, z).getType() == Material.WATER) water++;
            }
        }
        assertTrue(facet.endsWith(" water=" + (water / 256.0)), facet);
    }

    @Test
    void helpListsEverySubcommand() {
        String out = joined(s.console("eldato help"));
        for (String sub : List.of("status", "pools", "governor", "mode", "turbo", "policy", "dump", "reload")) {
            assertTrue(out.contains("/eldato " + sub), sub);
        }
    }

    @Test
    void statusWithNoArgumentShowsGovernorAndEachWorldsChunks() {
        s.server.runTicks(2);
        List<String> out = s.console("eldato");
        String all = joined(out);
        assertTrue(all.contains("MSPT"), all);
        assertTrue(all.contains("Governor"), all);
        assertTrue(all.contains("world_nether"), all);
        assertEquals(out.size(), s.console("eldato status").size());
    }

    @Test
    void poolsShowEachPoolAndTheMissingEfficiencyPool() {
        String out = joined(s.console("eldato pools"));
        assertTrue(out.contains("CPU") && out.contains("IO") && out.contains("Virtual"), out);
        assertTrue(out.contains("disabled"), out);
    }

    @Test
    void playersShowsPlaceholderWithoutQueues() {
        assertTrue(joined(s.console("eldato players")).contains("(no active player apply queues)"));
    }

    @Test
    void governorShowsStateAndPreference() {
        String out = joined(s.console("eldato governor"));
        assertTrue(out.contains("Enabled") && out.contains("true"), out);
        assertTrue(out.contains("Preferred") && out.contains("normal"), out);
    }

    @Test
    void modeSetsPreferenceOrOverride() {
        assertTrue(joined(s.console("eldato mode")).contains("Usage"));
        s.console("eldato mode safe");
        assertEquals(GovernorLevel.SAFE, Governor.getOverride());
        assertEquals(GovernorLevel.NORMAL, Governor.getPreferredMode());
        s.console("eldato mode clear");
        assertEquals(null, Governor.getOverride());
        s.console("eldato mode degraded");
        s.console("eldato mode aggressive");
        assertEquals(null, Governor.getOverride(), "a preference clears the override");
        assertEquals(GovernorLevel.AGGRESSIVE, Governor.getPreferredMode());
        s.console("eldato mode normal");
        assertEquals(GovernorLevel.NORMAL, Governor.getPreferredMode());
        assertTrue(joined(s.console("eldato mode fast")).contains("Unknown mode"));
    }

    @Test
    void turboEngagesAKnownWorldAndRefusesOthers() {
        assertTrue(joined(s.console("eldato turbo")).contains("Usage: /eldato turbo <world>"));
        String unknown = joined(s.console("eldato turbo nowhere"));
        assertTrue(unknown.contains("Unknown world: nowhere") && unknown.contains("TURBO denied"), unknown);
        String ok = joined(s.console("eldato turbo world_nether"));
        assertTrue(ok.contains("TURBO requested for world_nether"), ok);
    }

    @Test
    void policyIsDisabledInCommunity() {
        assertTrue(joined(s.console("eldato policy")).contains("Policy engine is disabled in Community"));
    }

    @Test
    void dumpWritesAFileUnderTheDataFolder() {
        String out = joined(s.console("eldato dump"));
        String name = out.substring(out.indexOf("Dump written: ") + "Dump written: ".length()).trim();
        File dump = new File(s.plugin.getDataFolder(), "debug/dumps/" + name);
        assertTrue(dump.isFile() && dump.length() > 0, dump.toString());
    }

    @Test
    void reloadReportsEachSibling() {
        String out = joined(s.console("eldato reload"));
        assertTrue(out.contains("Core config reloaded."), out);
        assertTrue(out.contains("PulseHook: not loaded") && out.contains("PulseAI: not loaded"), out);
        assertTrue(out.contains("PulseRuntime: reloaded"), out);
        assertTrue(out.contains("SIS reload complete"), out);
    }

    @Test
    void tabCompletesSubcommandsModesAndWorlds() {
        assertTrue(s.server.tabComplete("eldato ").containsAll(List.of("status", "turbo", "help")));
        assertEquals(List.of("normal", "aggressive", "degraded", "safe", "clear"), s.server.tabComplete("eldato mode "));
        assertEquals(List.of("world", "world_nether"), s.server.tabComplete("eldato turbo "));
        assertTrue(s.server.tabComplete("eldato pools x").isEmpty());
    }

    @Test
    void unknownSubcommandIsReported() {
        assertFalse(s.console("eldato nonsense").isEmpty());
        assertTrue(joined(s.console("eldato nonsense")).contains("Unknown subcommand"));
    }
}
