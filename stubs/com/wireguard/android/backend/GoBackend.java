// A stand-in for the tunnel engine's GoBackend (com.wireguard.android:tunnel), for tests and the start
// only: it precedes the library's class on the test class path and loads no native library. It keeps
// each tunnel's state and config by name and reports changes to the tunnel; no packets flow.
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private static volatile AlwaysOnCallback alwaysOnCallback;
    private final Context context;
    private final Map<String, Tunnel.State> states = new HashMap<>();
    private final Map<String, Config> configs = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, Tunnel.State> e : states.entrySet())
            if (e.getValue() == Tunnel.State.UP) names.add(e.getKey());
        return names;
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
    }

    // The running config's peers, with no traffic.
    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        Config config = configs.get(tunnel.getName());
        if (config != null) for (Peer peer : config.getPeers()) stats.add(peer.getPublicKey(), 0, 0, 0);
        return stats;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    // This host has no system always-on or lockdown setting.
    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        String name = tunnel.getName();
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == current && config == configs.get(name)) return current;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            configs.put(name, config);
        } else {
            configs.remove(name);
        }
        states.put(name, state);
        tunnel.onStateChange(state);
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /** The app's VPN service base; the system starts it for always-on VPN with SERVICE_INTERFACE or no intent. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AlwaysOnCallback cb = alwaysOnCallback;
            if (cb != null && (intent == null || SERVICE_INTERFACE.equals(intent.getAction()))) cb.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
