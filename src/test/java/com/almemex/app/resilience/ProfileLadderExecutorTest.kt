/*
 * Runs ProfileLadderExecutor against a fake tunnel and a fake clock. The executor gets
 * UnavailableAwgTunnelBackend, the fake WireGuardTunnelOps, a clock that reads now, and a sleep
 * that adds to now. Time therefore moves only when the executor waits, so the final values of now
 * show exactly how long it waited. The fake tunnel behaves according to the endpoint port, which
 * lets one list of profiles produce each failure reason and the fallback order.
 */
package com.almemex.app.resilience

import android.content.Context
import com.almemex.app.Host
import com.almemex.app.api.TransportProfile
import com.almemex.app.resilience.ProfileLadderExecutor.Failure
import com.almemex.app.resilience.ProfileLadderExecutor.Result
import com.almemex.app.wg.UnavailableAwgTunnelBackend
import com.almemex.app.wg.WireGuardTunnelOps
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileLadderExecutorTest {
    /**
     * Fake time in milliseconds, moved only by the sleep lambda given to the executor.
     */
    private var now = 0L
    /**
     * The fake tunnel is up while now is below this value. disconnect sets it to 0.
     */
    private var upUntil = 0L
    /**
     * Every config that reached connect, including one whose connect then throws.
     */
    private val connected = mutableListOf<Config>()

    /** The tunnel behaves by its endpoint port: 1 fails to start, 2 never comes up, 3 drops after 500 ms, 4 stays up. */
    private val tunnel = object : WireGuardTunnelOps {
        override fun connect(context: Context, config: Config) {
            connected += config
            // Expects exactly one peer with an endpoint; single() or get() throws otherwise.
            upUntil = when (config.peers.single().endpoint.get().port) {
                1 -> throw IllegalStateException("engine refused")
                // Setting upUntil to now makes isUp false at once, so the tunnel never comes up.
                2 -> now
                3 -> now + 500
                else -> Long.MAX_VALUE
            }
        }
        override fun switchConfig(context: Context, config: Config) = connect(context, config)
        override fun disconnect(context: Context) {
            upUntil = 0
        }
        override fun isUp() = now < upUntil
    }
    private val ladder = ProfileLadderExecutor(UnavailableAwgTunnelBackend, tunnel, { now }, { now += it })
    private val peerKey = KeyPair().publicKey.toBase64()

    /**
     * Builds a profile whose config text uses port as its endpoint, so the fake tunnel's behaviour
     * follows the port. extra replaces the DNS line, so a case can drop DNS or add a Jc line.
     */
    private fun profile(id: String, port: Int, transport: String = "wireguard", extra: String = "DNS = 10.8.0.1") = TransportProfile(
        id, transport, 100, "127.0.0.1", port, peerKey, "10.8.0.2/32", null,
        "[Interface]\nPrivateKey = __CLIENT_PRIVATE_KEY__\nAddress = 10.8.0.2/32\n$extra\n\n" +
            "[Peer]\nPublicKey = $peerKey\nEndpoint = 127.0.0.1:$port\nAllowedIPs = 0.0.0.0/0\n",
        true, true, null,
    )

    @Test
    fun theLadderSkipsFailsAndFallsBackInOrder() {
        val key = KeyPair().privateKey
        // The cast fails the test if run returns anything other than Exhausted.
        val exhausted = ladder.run(
            Host.app,
            listOf(
                profile("awg", 4, transport = "amneziawg"),
                profile("awg-conf", 4, extra = "DNS = 10.8.0.1\nJc = 4"),
                profile("no-dns", 4, extra = ""),
                profile("refused", 1),
                profile("silent", 2),
            ),
            key.toBase64(),
        ) as Result.Exhausted
        // Failures follow the input order. The first three profiles are rejected before any
        // connect: amneziawg with no backend, a Jc key on a wireguard transport, and no DNS.
        assertEquals(
            listOf(
                Failure("awg", "awg_backend_unavailable"),
                Failure("awg-conf", "awg_config_on_wireguard_transport"),
                Failure("no-dns", "dns_missing"),
                Failure("refused", "establish_failed"),
            ),
            exhausted.failures.take(4),
        )
        // The silent profile connects but fails the probe.
        assertEquals(Failure("silent", "probe_failed"), exhausted.failures.last())
        // Only the two that reached the engine; the silent one had its full handshake timeout.
        assertEquals(2, connected.size)
        assertEquals(ProfileLadderExecutor.HANDSHAKE_TIMEOUT_MS, now)

        // Only the clock is reset. upUntil and connected carry over, and the check below reads
        // connected.last().
        now = 0
        val flaky = profile("flaky", 3)
        val steady = profile("steady", 4)
        // flaky comes up and drops at 500 ms, so the ladder moves on and returns steady.
        assertEquals(Result.Connected(steady), ladder.run(Host.app, listOf(flaky, steady), key.toBase64()))
        // The private key passed to run ends up in the connected config's interface.
        assertEquals(key, connected.last().`interface`.keyPair.privateKey)
        // The steady one was watched for the whole stable window after flaky dropped at 500 ms.
        assertEquals(500 + ProfileLadderExecutor.STABLE_MS, now)
    }
}
