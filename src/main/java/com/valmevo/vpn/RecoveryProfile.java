/*
 * Validates and rewrites JSON proxy configurations whose "outbounds" array takes one of a few
 * fixed shapes: a plain two-entry profile, a selector with TLS and optional QUIC backups, a
 * selector over a primary plus ingress entry servers, or that selector fronted by an automatic
 * urltest group. selector is the central check: it throws IOException for any other shape and
 * returns whether a selector is present, and protocols, the two upgrade methods and runtime call
 * it before relying on the layout. The upgrade methods build a new outbounds array, validate it on
 * a copy, and only then put it into the caller's config. failover and restoreSelection translate
 * between entry tags and the slots RecoveryHealth works with.
 */
package com.valmevo.vpn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecoveryProfile {
    /**
     * Every rejected configuration surfaces as the same IOException message, so callers cannot
     * tell which rule failed.
     */
    private static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("Unsupported configuration");
    }

    /**
     * Rejects any key not in the allowed list; allowed keys that are absent are accepted, so
     * presence must be checked separately by the caller.
     */
    private static void fields(JSONObject object, String... allowed) throws Exception {
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) require(names.contains(keys.next()));
    }

    /**
     * Deep structural equality: object keys are matched regardless of order, array elements are
     * compared in order, and leaves fall through to Objects.equals, so two numbers of different
     * boxed types compare unequal.
     */
    private static boolean same(Object a, Object b) throws Exception {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject left = (JSONObject) a;
            JSONObject right = (JSONObject) b;
            if (left.length() != right.length()) return false;
            for (Iterator<String> keys = left.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!right.has(key) || !same(left.get(key), right.get(key))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray left = (JSONArray) a;
            JSONArray right = (JSONArray) b;
            if (left.length() != right.length()) return false;
            for (int index = 0; index < left.length(); index++) if (!same(left.get(index), right.get(index))) return false;
            return true;
        }
        return Objects.equals(a, b);
    }
    /**
     * Compares through doubleValue, so a stored 8443 or 8443.0 both pass, while a string "8443"
     * fails the instanceof test.
     */
    private static void port(JSONObject object, int value) throws Exception {
        Object stored = object.get("server_port");
        require(stored instanceof Number && ((Number) stored).doubleValue() == value);
    }

    /**
     * Requires an actual JSON string; a number or boolean under the key is rejected rather than
     * converted as getString would.
     */
    private static String text(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        require(value instanceof String);
        return (String) value;
    }

    /**
     * Accepts only a non-blank value of at most limit characters with no control characters, e.g.
     * limit 253 for a TLS server name.
     */
    private static String boundedText(JSONObject object, String name, int limit) throws Exception {
        String value = text(object, name);
        require(!value.trim().isEmpty() && value.length() <= limit);
        for (int index = 0; index < value.length(); index++) require(!Character.isISOControl(value.charAt(index)));
        return value;
    }

    // Ingress entry servers that may stand in for a given primary server.
    private static String[] entriesFor(String primary) {
        // Any primary not listed yields null, which every caller treats as "no ingress entries":
        // selector paths reject the config, the legacy upgrade returns false.
        if ("203.0.113.1".equals(primary)) return new String[] {"203.0.113.2", "203.0.113.3"};
        if ("203.0.113.2".equals(primary)) return new String[] {"203.0.113.3"};
        if ("203.0.113.3".equals(primary)) return new String[] {"203.0.113.2"};
        return null;
    }

    /**
     * Any server other than the first two listed falls through to 9445; callers only reach this
     * after entriesFor has accepted the server.
     */
    private static int entryPortFor(String primary) {
        return "203.0.113.1".equals(primary) ? 9443
                : "203.0.113.2".equals(primary) ? 9444 : 9445;
    }

    /**
     * Only these exact ordered lists are allowed, e.g. ["primary","entry-1"] or ["auto"]; the
     * returned copy is unmodifiable so the mapping in failover cannot be changed underneath it.
     */
    private static List<String> candidates(List<String> protocols) {
        List<String> exact = Collections.unmodifiableList(new ArrayList<>(protocols));
        boolean supported = exact.equals(Arrays.asList("primary", "entry-1"))
                || exact.equals(Arrays.asList("primary", "entry-1", "entry-2"))
                || exact.equals(Collections.singletonList("auto"))
                || exact.equals(RecoveryHealth.PROTOCOLS)
                || exact.equals(RecoveryHealth.PROTOCOLS.subList(0, 2));
        if (!supported) throw new IllegalArgumentException("Unsupported candidates");
        return exact;
    }

    /**
     * Member order differs by primary; its first element is also used as the selector default when
     * the automatic group is stripped for validation.
     */
    private static JSONArray autoMembers(String primary) {
        return "203.0.113.1".equals(primary)
                ? new JSONArray().put("entry-2").put("entry-1").put("primary")
                : new JSONArray().put("primary").put("entry-1");
    }

    /**
     * Built both to generate the group in upgradeAutoRoutes and to compare against an existing
     * one, so any field change here alters which configs autoSelector accepts.
     */
    private static JSONObject autoGroup(String primary) throws Exception {
        return new JSONObject()
                .put("type", "urltest")
                .put("tag", "auto")
                .put("outbounds", autoMembers(primary))
                .put("url", "https://www.gstatic.com/generate_204")
                .put("interval", "30s")
                .put("tolerance", 150)
                .put("idle_timeout", "5m")
                .put("interrupt_exist_connections", false);
    }

    /**
     * Expects outbounds ordered as proxy, primary, the entries, the urltest group, then direct;
     * the primary's server decides how many entries there must be.
     */
    private static boolean autoSelector(JSONObject source, JSONArray outbounds) throws Exception {
        String primary = text(outbounds.getJSONObject(1), "server");
        String[] entries = entriesFor(primary);
        // For the first listed primary, two entries give 2 + 4 = 6 outbounds; for the others, one
        // entry gives 5.
        require(entries != null && outbounds.length() == entries.length + 4
                && same(outbounds.getJSONObject(outbounds.length() - 2), autoGroup(primary)));
        JSONArray safe = new JSONArray().put("auto").put("primary");
        for (int index = 0; index < entries.length; index++) safe.put("entry-" + (index + 1));
        JSONObject expected = new JSONObject()
                .put("type", "selector").put("tag", "proxy").put("outbounds", safe)
                .put("default", "auto").put("interrupt_exist_connections", false);
        // The whole proxy object must equal the expected selector, so extra fields, another
        // default or a different member order are rejected.
        require(same(outbounds.getJSONObject(0), expected));
        // Validate the equivalent configuration without the urltest group.
        JSONObject normal = new JSONObject(source.toString());
        JSONArray normalOutbounds = normal.getJSONArray("outbounds");
        JSONArray readyOutbounds = new JSONArray();
        JSONObject proxy = normalOutbounds.getJSONObject(0);
        JSONArray fixed = new JSONArray().put("primary");
        for (int index = 0; index < entries.length; index++) fixed.put("entry-" + (index + 1));
        // The default becomes "entry-2" for the first listed primary and "primary" otherwise,
        // matching what upgradeLegacyEntries writes.
        proxy.put("outbounds", fixed).put("default", autoMembers(primary).getString(0));
        // Copies everything except the last two outbounds, then appends direct, which drops
        // exactly the urltest group that sits second to last.
        for (int index = 0; index < normalOutbounds.length() - 2; index++) {
            readyOutbounds.put(normalOutbounds.getJSONObject(index));
        }
        readyOutbounds.put(normalOutbounds.getJSONObject(normalOutbounds.length() - 1));
        normal.put("outbounds", readyOutbounds);
        // The stripped copy now has 5 or 4 outbounds and contains entry tags, so selector routes
        // it to ingressSelector for the detailed field checks.
        return selector(normal);
    }

    /**
     * Expects proxy first, primary second, direct last and entry-N outbounds in between; returns
     * true or throws.
     */
    private static boolean ingressSelector(JSONArray outbounds) throws Exception {
        JSONObject proxy = outbounds.getJSONObject(0);
        JSONObject primary = outbounds.getJSONObject(1);
        JSONObject direct = outbounds.getJSONObject(outbounds.length() - 1);
        fields(proxy, "type", "tag", "default", "interrupt_exist_connections", "outbounds");
        fields(primary, "type", "tag", "server", "server_port", "uuid", "flow", "tls");
        fields(direct, "type", "tag");
        require("selector".equals(proxy.getString("type"))
                && "proxy".equals(proxy.getString("tag"))
                && Boolean.FALSE.equals(proxy.get("interrupt_exist_connections"))
                && "vless".equals(primary.getString("type"))
                && "primary".equals(primary.getString("tag"))
                && "direct".equals(direct.getString("type"))
                && "direct".equals(direct.getString("tag")));

        String primaryServer = primary.getString("server");
        String[] entries = entriesFor(primaryServer);
        int entryPort = entryPortFor(primaryServer);
        require(entries != null);
        port(primary, 8443);
        String uuid = text(primary, "uuid");
        UUID parsed = UUID.fromString(uuid);
        // Rejects UUID strings that are not in canonical hyphenated form and the all-zero UUID.
        require(parsed.toString().equalsIgnoreCase(uuid)
                && (parsed.getMostSignificantBits() != 0 || parsed.getLeastSignificantBits() != 0));
        // flow is optional, but when present it must hold exactly this value.
        if (primary.has("flow")) require("xtls-rprx-vision".equals(text(primary, "flow")));
        JSONObject tls = primary.getJSONObject("tls");
        JSONObject reality = tls.getJSONObject("reality");
        fields(tls, "enabled", "server_name", "utls", "reality");
        fields(reality, "enabled", "public_key", "short_id");
        String serverName = boundedText(tls, "server_name", 253);
        // The server name must be a dotted hostname whose labels are 1 to 63 letters, digits or
        // hyphens not starting or ending with a hyphen; the public key must be 43 URL-safe base64
        // characters and the short id an even number of hex digits, at most 16.
        require(Boolean.TRUE.equals(tls.get("enabled"))
                && serverName.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?")
                && Boolean.TRUE.equals(reality.get("enabled"))
                && text(reality, "public_key").matches("[A-Za-z0-9_-]{43}")
                && text(reality, "short_id").matches("(?:[a-fA-F0-9]{2}){0,8}"));
        if (tls.has("utls")) {
            JSONObject utls = tls.getJSONObject("utls");
            fields(utls, "enabled", "fingerprint");
            require(Boolean.TRUE.equals(utls.get("enabled")));
            boundedText(utls, "fingerprint", 64);
        }
        // Three of the outbounds are proxy, primary and direct, so e.g. 5 outbounds mean 2
        // entries, which only a primary with two listed entry servers permits.
        int entryCount = outbounds.length() - 3;
        require(entryCount >= 1 && entryCount <= entries.length);
        JSONArray members = proxy.getJSONArray("outbounds");
        // Selector members must be "primary" followed by the entry tags in order, one per entry
        // outbound.
        require(members.length() == entryCount + 1 && "primary".equals(members.getString(0)));
        Set<String> declared = new HashSet<>();
        declared.add("primary");
        for (int index = 0; index < entryCount; index++) {
            JSONObject entry = outbounds.getJSONObject(index + 2);
            String tag = "entry-" + (index + 1);
            fields(entry, "type", "tag", "server", "server_port", "uuid", "flow", "tls");
            // Equal key counts plus the per-key loop below mean an entry carries exactly the
            // primary's keys, with the same values except tag, server and port.
            require(tag.equals(entry.getString("tag")) && tag.equals(members.getString(index + 1))
                    && entries[index].equals(entry.getString("server"))
                    && entry.length() == primary.length());
            port(entry, entryPort);
            // Every entry must mirror the primary apart from its tag and address.
            for (Iterator<String> keys = primary.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("tag") && !key.equals("server") && !key.equals("server_port")) {
                    require(entry.has(key) && same(primary.get(key), entry.get(key)));
                }
            }
            declared.add(tag);
        }
        // The default may name the primary or any entry that was actually declared.
        require(declared.contains(proxy.getString("default")));
        return true;
    }

    /**
     * Returns false for a plain proxy plus direct profile, true for any accepted selector layout,
     * and throws IOException for anything else.
     */
    static boolean selector(JSONObject config) throws Exception {
        require(!config.has("experimental") && !config.has("endpoints"));
        JSONArray outbounds = config.getJSONArray("outbounds");
        // A two-entry profile is only checked for types and tags here; its other fields are not
        // inspected.
        if (outbounds.length() == 2) {
            require("vless".equals(outbounds.getJSONObject(0).getString("type"))
                    && "proxy".equals(outbounds.getJSONObject(0).getString("tag"))
                    && "direct".equals(outbounds.getJSONObject(1).getString("type"))
                    && "direct".equals(outbounds.getJSONObject(1).getString("tag")));
            return false;
        }
        require(outbounds.length() == 4 || outbounds.length() == 5 || outbounds.length() == 6);
        Map<String, JSONObject> byTag = new HashMap<>();
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            // Duplicate tags are rejected because HashMap.put returns the previous mapping.
            require(byTag.put(outbound.getString("tag"), outbound) == null);
        }
        // Six outbounds are only reachable through the auto path; the layouts below allow at most
        // five.
        if (byTag.containsKey("auto")) return autoSelector(config, outbounds);
        require(outbounds.length() == 4 || outbounds.length() == 5);
        boolean quic = outbounds.length() == 5;
        // Either entry tag routes the config to the ingress checks, which then enforce the exact
        // positions.
        if (byTag.containsKey("entry-1") || byTag.containsKey("entry-2")) {
            return ingressSelector(outbounds);
        }
        // Without entries the tag set must match exactly, and a fifth outbound is only valid as
        // the QUIC backup.
        Set<String> shape = new HashSet<>(Arrays.asList("proxy", "primary", "tls-backup", "direct"));
        if (quic) shape.add("quic-backup");
        require(byTag.keySet().equals(shape));
        JSONObject proxy = byTag.get("proxy");
        JSONObject primary = byTag.get("primary");
        JSONObject tls = byTag.get("tls-backup");
        JSONObject quicBackup = byTag.get("quic-backup");
        fields(proxy, "type", "tag", "default", "interrupt_exist_connections", "outbounds");
        fields(primary, "type", "tag", "server", "server_port", "uuid", "flow", "tls");
        fields(byTag.get("direct"), "type", "tag");
        require("selector".equals(proxy.getString("type"))
                && "primary".equals(proxy.getString("default"))
                && Boolean.FALSE.equals(proxy.get("interrupt_exist_connections")));
        JSONArray members = proxy.getJSONArray("outbounds");
        // Members must equal the first two or three RecoveryHealth.PROTOCOLS in order, so the
        // selector lines up with the health logic's slots.
        require(members.length() == (quic ? 3 : 2));
        for (int index = 0; index < members.length(); index++) {
            require(RecoveryHealth.PROTOCOLS.get(index).equals(members.getString(index)));
        }
        require("vless".equals(primary.getString("type"))
                && "trojan".equals(tls.getString("type"))
                && (!quic || "hysteria2".equals(quicBackup.getString("type")))
                && "direct".equals(byTag.get("direct").getString("type")));
        String uuid = primary.getString("uuid");
        // The same canonical UUID must serve as the VLESS uuid and as every backup password.
        require(UUID.fromString(uuid).toString().equalsIgnoreCase(uuid)
                && uuid.equals(tls.getString("password"))
                && (!quic || uuid.equals(quicBackup.getString("password"))));
        // getInt also accepts numeric strings, unlike the port helper used on the ingress path.
        require(primary.getInt("server_port") == 8443 && tls.getInt("server_port") == 24443
                && (!quic || quicBackup.getInt("server_port") == 24443)
                && primary.getString("server").equals(tls.getString("server"))
                && (!quic || primary.getString("server").equals(quicBackup.getString("server"))));
        JSONObject primaryTls = primary.getJSONObject("tls");
        require(primaryTls.getBoolean("enabled")
                && primaryTls.getJSONObject("reality").getBoolean("enabled"));
        for (JSONObject backup : quic
                ? Arrays.asList(tls, quicBackup)
                : Collections.singletonList(tls)) {
            if (backup == quicBackup) fields(backup, "type", "tag", "server", "server_port", "password", "tls", "obfs");
            else fields(backup, "type", "tag", "server", "server_port", "password", "tls");
            JSONObject backupTls = backup.getJSONObject("tls");
            fields(backupTls, "enabled", "server_name", "certificate", "alpn");
            require(backupTls.getBoolean("enabled")
                    && !backupTls.optBoolean("insecure", false)
                    && !backupTls.optString("server_name").isEmpty()
                    && backupTls.has("certificate")
                    && !backupTls.has("reality") && !backup.has("detour"));
            Object trust = backupTls.get("certificate");
            require(trust instanceof String || trust instanceof JSONArray);
            // A single PEM string is wrapped in an array so both forms go through the same
            // concatenation and parsing.
            JSONArray certificates = trust instanceof JSONArray ? (JSONArray) trust
                    : new JSONArray().put(trust);
            StringBuilder pem = new StringBuilder();
            // Between 1 and 256 certificate strings are allowed; each is appended with a newline
            // before the combined text is parsed.
            require(certificates.length() > 0 && certificates.length() <= 256);
            for (int index = 0; index < certificates.length(); index++) {
                pem.append(certificates.getString(index)).append('\n');
            }
            // The pinned trust anchors must parse as at least one X.509 certificate.
            require(pem.length() <= 16_384
                    && pem.toString().contains("-----BEGIN CERTIFICATE-----")
                    && pem.toString().contains("-----END CERTIFICATE-----")
                    && !pem.toString().contains("PRIVATE KEY")
                    && !CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.toString()
                            .getBytes(StandardCharsets.US_ASCII))).isEmpty());
        }
        if (quic) {
            fields(quicBackup.getJSONObject("obfs"), "type", "password");
            require("salamander".equals(quicBackup.getJSONObject("obfs").getString("type"))
                    && !quicBackup.getJSONObject("obfs").getString("password").isEmpty());
        }
        return true;
    }

    /**
     * Yields ["proxy"] for a plain profile, ["auto"] when the selector defaults to the automatic
     * group, and otherwise the selector's member tags in order.
     */
    static List<String> protocols(JSONObject config) throws Exception {
        if (!selector(config)) return Collections.singletonList("proxy");
        JSONArray outbounds = config.getJSONArray("outbounds");
        if ("auto".equals(outbounds.getJSONObject(0).getString("default"))) {
            return Collections.singletonList("auto");
        }
        JSONArray array = config.getJSONArray("outbounds").getJSONObject(0).getJSONArray("outbounds");
        List<String> protocols = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) protocols.add(array.getString(index));
        return Collections.unmodifiableList(protocols);
    }

    /**
     * Turns a plain two-outbound profile into the ingress layout; returns false when it is already
     * a selector, when the server has no listed entries, or when the port is not 8443.
     */
    static boolean upgradeLegacyEntries(JSONObject config) throws Exception {
        if (selector(config)) return false;
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject primary = outbounds.getJSONObject(0);
        String server = primary.getString("server");
        String[] entries = entriesFor(server);
        Object port = primary.get("server_port");
        if (entries == null || !(port instanceof Number)
                || ((Number) port).doubleValue() != 8443) return false;
        // The primary is copied, so the original outbound objects are left untouched if validation
        // below fails.
        JSONObject template = new JSONObject(primary.toString()).put("tag", "primary");
        JSONArray members = new JSONArray().put("primary");
        JSONObject selector = new JSONObject()
                .put("type", "selector").put("tag", "proxy").put("outbounds", members)
                .put("default", "203.0.113.1".equals(server) ? "entry-2" : "primary")
                .put("interrupt_exist_connections", false);
        JSONArray normalized = new JSONArray().put(selector).put(template);
        for (int index = 0; index < entries.length; index++) {
            String tag = "entry-" + (index + 1);
            members.put(tag);
            normalized.put(new JSONObject(template.toString()).put("tag", tag)
                    .put("server", entries[index]).put("server_port", entryPortFor(server)));
        }
        // The second original outbound is assumed to be direct; the selector check on the copy
        // rejects the result otherwise.
        normalized.put(new JSONObject(outbounds.getJSONObject(1).toString()));
        // Validation runs on a copy so config is only changed once the new layout passes.
        JSONObject validate = new JSONObject(config.toString()).put("outbounds", normalized);
        require(selector(validate));
        config.put("outbounds", normalized);
        return true;
    }

    /**
     * Adds the urltest group to an ingress layout, upgrading a plain profile first; returns false
     * when the config has no entries, already defaults to auto, or does not match.
     */
    static boolean upgradeAutoRoutes(JSONObject config) throws Exception {
        // All work happens on a copy, so a failure leaves config unchanged, including the legacy
        // upgrade applied to the copy.
        JSONObject normal = new JSONObject(config.toString());
        if (!selector(normal) && !upgradeLegacyEntries(normal)) return false;
        JSONArray source = normal.getJSONArray("outbounds");
        boolean hasEntries = false;
        for (int index = 0; index < source.length(); index++) {
            if ("entry-1".equals(source.getJSONObject(index).getString("tag"))) hasEntries = true;
        }
        if (!hasEntries) return false;
        JSONObject selector = source.getJSONObject(0);
        if ("auto".equals(selector.getString("default"))) return false;
        JSONArray members = selector.getJSONArray("outbounds");
        // The second member must be entry-1, which excludes the backup layouts whose members are
        // protocol slots.
        if (members.length() < 2 || !"entry-1".equals(members.getString(1))) return false;
        JSONObject primary = source.getJSONObject(1);
        String primaryServer = primary.getString("server");
        String[] entries = entriesFor(primaryServer);
        require(entries != null);
        JSONArray automaticMembers = new JSONArray().put("auto").put("primary");
        JSONArray result = new JSONArray()
                .put(selector.put("outbounds", automaticMembers).put("default", "auto"))
                .put(primary);
        // Entries are rebuilt from the primary for every listed entry server, so a config holding
        // fewer entries gains the missing ones here.
        for (int index = 0; index < entries.length; index++) {
            String tag = "entry-" + (index + 1);
            automaticMembers.put(tag);
            result.put(new JSONObject(primary.toString()).put("tag", tag)
                    .put("server", entries[index]).put("server_port", entryPortFor(primaryServer)));
        }
        // The urltest group must sit second to last and direct last, the positions autoSelector
        // checks.
        result.put(autoGroup(primaryServer)).put(source.getJSONObject(source.length() - 1));
        normal.put("outbounds", result);
        require(selector(normal));
        config.put("outbounds", result);
        return true;
    }

    /**
     * For a single-protocol list its only member is returned; otherwise the selector default must
     * be one of the member tags.
     */
    static String initialProtocol(JSONObject config) throws Exception {
        List<String> protocols = protocols(config);
        if (protocols.size() == 1) return protocols.get(0);
        String selected = config.getJSONArray("outbounds").getJSONObject(0).getString("default");
        require(protocols.contains(selected));
        return selected;
    }

    /**
     * A plain profile whose previous selection is "proxy" needs no restore; any other list must be
     * a supported candidate list containing previous.
     */
    static boolean restoreSelection(RecoveryHealth.Client client, RecoveryHealth.Clock clock,
            String previous, List<String> protocols) {
        if (protocols.equals(Collections.singletonList("proxy")) && "proxy".equals(previous)) {
            return true;
        }
        if (!candidates(protocols).contains(previous)) {
            throw new IllegalArgumentException("Unsupported selection");
        }
        if (protocols.equals(Collections.singletonList("auto"))) {
            // Present the "auto" group to the health logic as a single "primary" slot.
            return RecoveryHealth.restoreSelection(new RecoveryHealth.Client() {
                @Override public boolean active() { return client.active(); }
                @Override public long delay(String tag, String url, int timeout, int budget) {
                    throw new UnsupportedOperationException();
                }
                @Override public boolean dns(String domain, int budget) {
                    throw new UnsupportedOperationException();
                }
                @Override public void select(String tag, int budget) throws Exception {
                    if (!"primary".equals(tag)) throw new IllegalArgumentException("Unsupported selection");
                    client.select("auto", budget);
                }
                @Override public String selected(int budget) throws Exception {
                    // Anything other than "auto" is reported as an empty tag, which does not match
                    // the "primary" slot being restored.
                    return "auto".equals(client.selected(budget)) ? "primary" : "";
                }
                @Override public void closeConnections(int budget) throws Exception {
                    client.closeConnections(budget);
                }
            }, clock, "primary");
        }
        return RecoveryHealth.restoreSelection(client, clock, previous);
    }

    /**
     * Starts failover with a fresh RecoveryHealth.Progress.
     */
    static String failover(RecoveryHealth.Client client, RecoveryHealth.Clock clock,
            String failed, List<String> protocols) {
        return failover(client, clock, failed, protocols, new RecoveryHealth.Progress());
    }

    /**
     * Returns the tag RecoveryHealth chose, translated back to this profile's tags, or null when
     * it chose nothing.
     */
    static String failover(RecoveryHealth.Client client, RecoveryHealth.Clock clock,
            String failed, List<String> protocols, RecoveryHealth.Progress progress) {
        List<String> candidates = candidates(protocols);
        if (!candidates.contains(failed)) throw new IllegalArgumentException("Unsupported selection");
        // The automatic group gets no failover here; null is returned at once.
        if (candidates.equals(Collections.singletonList("auto"))) return null;
        // Backup layouts already use the protocol slot names, so they are passed through
        // unchanged.
        if (!candidates.contains("entry-1")) return RecoveryHealth.failover(client, clock, failed, candidates, progress);
        // Map entry tags onto the standard protocol slots expected by the health logic.
        List<String> canonical = RecoveryHealth.PROTOCOLS.subList(0, candidates.size());
        String winner = RecoveryHealth.failover(new RecoveryHealth.Client() {
            // Maps a slot name to the tag at the same index, e.g. the second slot becomes
            // "entry-1".
            private String actual(String tag) { return candidates.get(canonical.indexOf(tag)); }
            @Override public boolean active() { return client.active(); }
            @Override public long delay(String tag, String url, int timeout, int budget) throws Exception {
                return client.delay(actual(tag), url, timeout, budget);
            }
            @Override public boolean dns(String domain, int budget) throws Exception {
                return client.dns(domain, budget);
            }
            @Override public void select(String tag, int budget) throws Exception {
                client.select(actual(tag), budget);
            }
            @Override public String selected(int budget) throws Exception {
                // A selected tag outside the candidates is reported as an empty string rather than
                // a slot name.
                int index = candidates.indexOf(client.selected(budget));
                return index < 0 ? "" : canonical.get(index);
            }
            @Override public void closeConnections(int budget) throws Exception {
                client.closeConnections(budget);
            }
        }, clock, canonical.get(candidates.indexOf(failed)), canonical, progress);
        // E.g. candidates ["primary","entry-1","entry-2"] with the third slot winning return
        // "entry-2".
        return winner == null ? null : candidates.get(canonical.indexOf(winner));
    }

    /**
     * Collects the tags of HTTPS DNS servers that detour through "proxy", together with the
     * configured final server.
     */
    static RecoveryHealth.DnsChoice dnsChoice(JSONObject config) throws Exception {
        JSONObject dns = config.getJSONObject("dns");
        List<String> https = new ArrayList<>();
        JSONArray servers = dns.getJSONArray("servers");
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.getJSONObject(index);
            if ("https".equals(server.optString("type")) && "proxy".equals(server.optString("detour"))) {
                https.add(server.getString("tag"));
            }
        }
        return new RecoveryHealth.DnsChoice(dns.getString("final"), https);
    }

    /**
     * Writes the DNS final server from the given choice and, when selected is set, points the
     * "proxy" selector's default at protocol, which must be one of the config's protocols.
     */
    static void runtime(JSONObject config, boolean selected, String protocol, RecoveryHealth.DnsChoice dns)
            throws Exception {
        config.getJSONObject("dns").put("final", dns.forBuild());
        if (selected) {
            require(protocols(config).contains(protocol));
            JSONArray outbounds = config.getJSONArray("outbounds");
            for (int index = 0; index < outbounds.length(); index++) {
                if ("proxy".equals(outbounds.getJSONObject(index).getString("tag"))) {
                    outbounds.getJSONObject(index).put("default", protocol);
                }
            }
        }
    }

    /**
     * Accepts a JSON DNS response only for status 0 or 3, an "internal" server, no truncation, and
     * exactly one question.
     */
    static boolean dnsAnswer(JSONObject response, String domain) throws Exception {
        int status = response.getInt("Status");
        if ((status != 0 && status != 3) || !"internal".equals(response.optString("Server"))
                || response.optBoolean("TC", false)) return false;
        JSONArray questions = response.getJSONArray("Question");
        if (questions.length() != 1) return false;
        JSONObject question = questions.getJSONObject(0);
        // The question must name the domain with a trailing dot, compared ignoring case, and ask
        // for type 1 (A) in class 1 (IN).
        return (domain + ".").equalsIgnoreCase(question.getString("Name"))
                && question.getInt("Qtype") == 1 && question.getInt("Qclass") == 1;
    }

}
