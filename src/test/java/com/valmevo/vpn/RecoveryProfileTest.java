/*
 * The tests load the sample plain and selector profiles and edit copies of them in place. They
 * then check RecoveryProfile's decisions: which form a config has, which one-time upgrades apply,
 * and the protocol list and starting protocol. They also check failover over entry tags with
 * RecoveryHealthTest.Fake, the runtime rewrite and the DNS answer check. Copies come from
 * reloading the file or re-parsing toString(), because the upgrade calls change the object they
 * are given.
 */
package com.valmevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RecoveryProfileTest {
    /** The sample profiles in stubs/data: a plain one on a server with entries, and a selector. */
    static JSONObject profile(String name) throws Exception {
        return new JSONObject(TunnelServiceTest.read(name));
    }

    /**
     * Throws JSONException when the index is past the end of the top-level outbounds.
     */
    private static JSONObject outbound(JSONObject config, int index) throws Exception {
        return config.getJSONArray("outbounds").getJSONObject(index);
    }

    @Test
    public void acceptsEachFormAndRefusesForeignOrBrokenFields() throws Exception {
        assertFalse(RecoveryProfile.selector(profile("plain")));
        assertTrue(RecoveryProfile.selector(profile("selector")));
        JSONObject tlsOnly = profile("selector");
        // A selector with one outbound and one member fewer is still accepted.
        tlsOnly.getJSONArray("outbounds").remove(3);
        outbound(tlsOnly, 0).getJSONArray("outbounds").remove(2);
        assertTrue(RecoveryProfile.selector(tlsOnly));
        JSONObject entries = profile("plain");
        RecoveryProfile.upgradeLegacyEntries(entries);
        assertTrue(RecoveryProfile.selector(entries));
        JSONObject auto = profile("plain");
        RecoveryProfile.upgradeAutoRoutes(auto);
        assertTrue(RecoveryProfile.selector(auto));

        // Each refused copy differs from an accepted config by one change: a foreign detour,
        // another port, a UUID with a non-hex character, an inline certificate, a duplicate tag or
        // an experimental block. selector must throw for each rather than return false.
        JSONObject foreign = new JSONObject(entries.toString());
        outbound(foreign, 1).put("detour", "direct");
        JSONObject port = new JSONObject(entries.toString());
        outbound(port, 2).put("server_port", 9999);
        JSONObject uuid = profile("selector");
        outbound(uuid, 1).put("uuid", "973cc25a-c669-48a0-90e8-8437469490fg");
        JSONObject certificate = profile("selector");
        outbound(certificate, 2).getJSONObject("tls")
                .put("certificate", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----");
        JSONObject duplicate = profile("selector");
        outbound(duplicate, 4).put("tag", "primary");
        JSONObject experimental = profile("plain").put("experimental", new JSONObject());
        for (JSONObject refused : List.of(foreign, port, uuid, certificate, duplicate, experimental)) {
            assertThrows(Exception.class, () -> RecoveryProfile.selector(refused));
        }
    }

    @Test
    public void upgradesApplyOnlyToTheirFormsAndLeaveOtherConfigsUntouched() throws Exception {
        JSONObject entries = profile("plain");
        // The legacy upgrade turns the plain profile into a ring of three slots. It starts on the
        // last entry and adds a fourth outbound carrying that entry's server and port.
        assertTrue(RecoveryProfile.upgradeLegacyEntries(entries));
        assertEquals(List.of("primary", "entry-1", "entry-2"), RecoveryProfile.protocols(entries));
        assertEquals("entry-2", RecoveryProfile.initialProtocol(entries));
        assertEquals("203.0.113.3", outbound(entries, 3).getString("server"));
        assertEquals(9443, outbound(entries, 3).getInt("server_port"));
        JSONObject auto = profile("plain");
        assertTrue(RecoveryProfile.upgradeAutoRoutes(auto));
        assertEquals(List.of("auto"), RecoveryProfile.protocols(auto));
        assertEquals("auto", RecoveryProfile.initialProtocol(auto));
        // An unupgraded plain profile has the single protocol "proxy".
        assertEquals(List.of("proxy"), RecoveryProfile.protocols(profile("plain")));
        assertEquals(List.of("primary", "tls-backup", "quic-backup"), RecoveryProfile.protocols(profile("selector")));

        JSONObject unknownServer = profile("plain");
        outbound(unknownServer, 0).put("server", "198.51.100.9");
        JSONObject otherPort = profile("plain");
        outbound(otherPort, 0).put("server_port", 443);
        // These are a selector, a plain profile whose first outbound has an unknown server or
        // another port, and an already-upgraded auto config. Both upgrades refuse each of them and
        // leave the JSON text byte for byte the same.
        for (JSONObject config : List.of(profile("selector"), unknownServer, otherPort, auto)) {
            String before = config.toString();
            assertFalse(RecoveryProfile.upgradeLegacyEntries(config));
            assertFalse(RecoveryProfile.upgradeAutoRoutes(config));
            assertEquals(before, config.toString());
        }
    }

    @Test
    public void failoverMapsEntryTagsOntoTheProtocolSlots() throws Exception {
        RecoveryHealthTest.Fake client = new RecoveryHealthTest.Fake("entry-2");
        client.down.add("entry-1");
        List<String> entries = List.of("primary", "entry-1", "entry-2");
        // From entry-2, the third slot, the ring wraps to primary, which answers first.
        assertEquals("primary", RecoveryProfile.failover(client, client, "entry-2", entries));
        assertEquals(List.of("delay primary", "select primary", "close"), client.calls);
        // The new Fake's down set is empty, so entry-1 answers there; the old client only serves
        // as the clock.
        assertEquals("entry-1", RecoveryProfile.failover(new RecoveryHealthTest.Fake("primary"), client, "primary", entries));
        // A list with only auto has nothing to fail over to, so the result is null.
        assertNull(RecoveryProfile.failover(client, client, "auto", List.of("auto")));
        // A list that does not fill all three slots is refused.
        assertThrows(IllegalArgumentException.class,
                () -> RecoveryProfile.failover(client, client, "primary", List.of("primary", "entry-2")));
    }

    @Test
    public void runtimeWritesTheDnsFirstThenTheProtocolAndDnsAnswerChecksTheQuestion() throws Exception {
        JSONObject config = profile("selector");
        RecoveryHealth.DnsChoice dns = RecoveryProfile.dnsChoice(config);
        dns.failed();
        // entry-1 is not an outbound of the selector profile, so runtime throws, yet dns.final
        // already holds the rotated server. The DNS is written before the protocol is checked.
        assertThrows(IOException.class, () -> RecoveryProfile.runtime(config, true, "entry-1", dns));
        assertEquals("dns-quad9", config.getJSONObject("dns").getString("final"));
        RecoveryProfile.runtime(config, true, "tls-backup", dns);
        assertEquals("tls-backup", outbound(config, 0).getString("default"));

        // org.json accepts the single-quoted strings. Status 3 is the DNS NXDOMAIN code, Qtype 1
        // is A, and the name comparison ignores case and the trailing dot.
        String answer = "{'Status':3,'Server':'internal','Question':[{'Name':'a.example.','Qtype':1,'Qclass':1}]}";
        assertTrue(RecoveryProfile.dnsAnswer(new JSONObject(answer), "A.example"));
        assertFalse(RecoveryProfile.dnsAnswer(new JSONObject(answer), "b.example"));
        String[][] wrong = {{"'Status':3", "'Status':2"}, {"internal", "dns-quad9"}, {"'Qtype':1", "'Qtype':28"},
                {"{'Status'", "{'TC':true,'Status'"}};
        for (String[] change : wrong) {
            // The replacement text is the assert message, so a failing case names itself.
            // SERVFAIL, another server, an AAAA question or a truncated answer each make the check
            // fail.
            assertFalse(change[1], RecoveryProfile.dnsAnswer(new JSONObject(answer.replace(change[0], change[1])), "a.example"));
        }
    }
}
