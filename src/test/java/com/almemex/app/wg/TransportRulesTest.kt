/*
 * Checks how server JSON becomes transport profiles and AmneziaWG parameters, and what
 * TransportProfileSupport and TransportBackendRouting then do with them. TransportProfileSupport
 * orders the profiles, picks the next fallback and filters by address, and TransportBackendRouting
 * chooses a backend. The conf, json and profile helpers each build a passing WireGuard case by
 * default. Each assertion then changes one field and checks what is kept, dropped or rejected.
 */
package com.almemex.app.wg

import com.almemex.app.api.AmneziaWgParams
import com.almemex.app.api.AwgHeaderValue
import com.almemex.app.api.TransportProfile
import com.almemex.app.api.VpnConfigResult
import com.almemex.app.wg.TransportBackendRouting.Backend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportRulesTest {
    /**
     * The extra text goes inside the Interface section, before Peer, so AmneziaWG keys can be
     * added where they would take effect.
     */
    private fun conf(address: String = "10.8.0.2/32", extra: String = "") =
        "[Interface]\nAddress = $address, fd00::2/128\nDNS = 10.8.0.1\n$extra\n[Peer]\nEndpoint = h:1\n"

    /**
     * By default this passes TransportProfile.from: a wireguard transport, port 51820, a public
     * key, a full config and both require flags set to true.
     */
    private fun json(id: String, transport: String = "wireguard", port: Int = 51820, config: String = conf()) = JSONObject()
        .put("id", id).put("transport", transport).put("priority", 10)
        .put("endpoint", JSONObject().put("host", "vpn.example").put("port", port))
        .put("publicKey", "pk").put("address", "10.8.0.2/32").put("config", config)
        .put("requireKillSwitch", true).put("requireTunnelDns", true)

    private fun profile(id: String, transport: String = "wireguard", priority: Int = 100, host: String = "h", port: Int = 1, address: String = "10.8.0.2/32", config: String = conf()) =
        TransportProfile(id, transport, priority, host, port, "pk", address, null, config, true, true, null)

    /**
     * H2 and H4 are min/max ranges and the others are plain numbers. H4 has min equal to max, S3
     * is present as 0 and S4 is absent.
     */
    private val awgBlock = JSONObject("""{"Jc":4,"H1":1,"H2":{"min":5,"max":9},"H3":3,"H4":{"min":7,"max":7},"S3":0}""")

    @Test
    fun profilesAndConfigsParseOnlyWhatTheTunnelMayRun() {
        val ok = TransportProfile.from(json("wg"))!!
        assertEquals(listOf("vpn.example", 51820, 10), listOf(ok.endpointHost, ok.endpointPort, ok.priority))
        // Each entry differs from the passing json("x") in one way. These are an unsupported
        // transport, port 0, a port above 65535, either require flag off, a config with only an
        // Interface address, an awg block on plain wireguard, and no public key.
        val refused = listOf(
            json("x", transport = "openvpn"),
            json("x", port = 0),
            json("x", port = 70_000),
            json("x").put("requireKillSwitch", false),
            json("x").put("requireTunnelDns", false),
            json("x", config = "[Interface]\nAddress = 10.8.0.2/32\n"),
            json("x").put("awg", awgBlock),
            json("x").apply { remove("publicKey") },
        )
        // The JSON is used as the assert message, so a failure names the case.
        refused.forEach { assertNull(it.toString(), TransportProfile.from(it)) }
        // The same awg block that wireguard refuses is accepted for amneziawg, and H2 keeps its 5
        // to 9 range.
        assertEquals(AwgHeaderValue(5, 9), TransportProfile.from(json("a", "amneziawg").put("awg", awgBlock))!!.awg!!.h2)

        // The profiles array holds one good profile, one with port 0 and a bare string. Only "wg"
        // survives, so bad entries are dropped without failing the whole result.
        val result = VpnConfigResult.from(
            JSONObject().put("config", conf()).put("address", "10.8.0.2/32")
                .put("node", JSONObject().put("id", "de-1").put("name", "Frankfurt"))
                .put("profiles", JSONArray().put(json("wg")).put(json("x", port = 0)).put("text")),
        )
        assertEquals(listOf("wg"), result.profiles!!.map { it.id })
        assertEquals("de-1" to "Frankfurt", result.nodeId to result.nodeName)
        // With no profiles key the list is null, not empty.
        assertNull(VpnConfigResult.from(JSONObject().put("config", conf())).profiles)
    }

    @Test
    fun amneziaParamsNeedAllFourHeaders() {
        val p = AmneziaWgParams.from(awgBlock)!!
        // A single value prints as itself and a range as "min-max". H4, with min 7 equal to max 7,
        // prints as "7".
        assertEquals(listOf("1", "5-9", "3", "7"), listOf(p.h1, p.h2, p.h3, p.h4).map { it.confValue })
        assertEquals(4, p.jc)
        // An S3 of 0 is kept as 0, and the absent S4 gives null.
        assertEquals(0L, p.s3)
        assertNull(p.s4)
        assertNull(AmneziaWgParams.from(JSONObject()))
        // Removing any one of the four headers makes the whole block fail. So does a range with
        // min above max, a range without max, or a header given as a string.
        assertNull(AmneziaWgParams.from(JSONObject(awgBlock.toString()).apply { remove("H4") }))
        assertNull(AmneziaWgParams.from(JSONObject(awgBlock.toString()).put("H1", JSONObject("""{"min":5,"max":3}"""))))
        assertNull(AwgHeaderValue.from(JSONObject("""{"H":{"min":5}}"""), "H"))
        assertNull(AwgHeaderValue.from(JSONObject("""{"H":"5"}"""), "H"))
    }

    @Test
    fun orderFallbackAndAddressFilter() {
        // The host has spaces and capitals but the same port as wg-shared. The results below show
        // they count as one endpoint.
        val awg = profile("awg", "amneziawg", priority = 5, host = " VPN.example ", port = 51820)
        val shared = profile("wg-shared", host = "vpn.example", port = 51820)
        val wgLow = profile("wg-low", priority = 1, port = 2)
        val wgHigh = profile("wg-high", priority = 50, port = 3)
        val all = listOf(wgHigh, shared, awg, wgLow)
        // AmneziaWG comes first even though its priority 5 is above wg-low's 1, and the WireGuard
        // profiles follow by ascending priority, 1 then 50. wg-shared is dropped because AmneziaWG
        // owns its endpoint.
        assertEquals(listOf("awg", "wg-low", "wg-high"), TransportProfileSupport.selectOrder(all, awgBackendAvailable = true).map { it.id })
        // WireGuard on an AmneziaWG-only endpoint is dropped even when AmneziaWG cannot run here.
        assertEquals(listOf("wg-low", "wg-high"), TransportProfileSupport.selectOrder(all).map { it.id })
        // With AmneziaWG turned off on the client, the awg profile goes and wg-shared is kept,
        // last because of its priority of 100.
        assertEquals(
            listOf("wg-low", "wg-high", "wg-shared"),
            TransportProfileSupport.selectOrder(all, clientAwgEnabled = false, awgBackendAvailable = true).map { it.id },
        )

        val ordered = listOf(wgLow, wgHigh)
        // A null current id gives the first profile, and the last one gives null. An id no longer
        // in the list restarts at the first, and an empty list gives null.
        assertEquals(wgLow, TransportProfileSupport.nextFallback(ordered, null))
        assertEquals(wgHigh, TransportProfileSupport.nextFallback(ordered, "wg-low"))
        assertNull(TransportProfileSupport.nextFallback(ordered, "wg-high"))
        assertEquals(wgLow, TransportProfileSupport.nextFallback(ordered, "gone"))
        assertNull(TransportProfileSupport.nextFallback(emptyList(), null))

        // other's address field disagrees with its config, and stale's config disagrees with its
        // address field. commented has its Address only in a comment line.
        val other = profile("other", address = "10.8.0.9/32")
        val stale = profile("stale", config = conf("10.8.0.7/32"))
        val commented = profile("commented", config = "# Address = 10.8.0.2/32\n[Interface]\nDNS = 1.1.1.1\n")
        val keep = listOf(wgLow, other, stale, commented)
        assertEquals(listOf("wg-low"), TransportProfileSupport.filterAddressConsistent(keep, "10.8.0.2/32").map { it.id })
        // Even with no expected address, only profiles whose address field matches their config's
        // live Address line are kept.
        assertEquals(listOf("wg-low"), TransportProfileSupport.filterAddressConsistent(keep, null).map { it.id })
        assertEquals(emptyList<String>(), TransportProfileSupport.filterAddressConsistent(keep, "10.8.0.3/32"))
    }

    @Test
    fun amneziaConfigsNeverReachGoBackend() {
        fun route(p: TransportProfile, awgAvailable: Boolean) = TransportBackendRouting.decide(p, awgAvailable)
        assertEquals(Backend.WIREGUARD_GO, route(profile("wg"), true).backend)
        // A lowercase "jc" key on a wireguard profile is still recognised, so key matching ignores
        // case.
        assertEquals(Backend.REJECT, route(profile("wg", config = conf(extra = "jc = 4")), true).backend)
        // A commented "# Jc" line and a line with no key before "=" do not count. The profile
        // therefore goes to wireguard-go even when AmneziaWG is unavailable.
        assertEquals(Backend.WIREGUARD_GO, route(profile("wg", config = conf(extra = "# Jc = 4\n= 3")), false).backend)
        assertEquals(Backend.AMNEZIAWG_NATIVE, route(profile("a", "amneziawg"), true).backend)
        // An amneziawg profile is never sent to wireguard-go as a fallback. It is rejected with a
        // reason when the native backend is missing.
        assertEquals(TransportBackendRouting.Decision(Backend.REJECT, "awg_backend_unavailable"), route(profile("a", "amneziawg"), false))
        assertEquals(Backend.REJECT, route(profile("o", "openvpn"), true).backend)
        // Indentation before a key does not hide it.
        assertTrue(TransportBackendRouting.containsAwgObfuscation("[Interface]\n  H4 = 7\n"))
        assertFalse(TransportBackendRouting.containsAwgObfuscation(conf()))
    }
}
