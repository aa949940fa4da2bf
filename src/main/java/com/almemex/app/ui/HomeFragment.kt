/*
 * Draws the connection screen from state held by MainActivity: tunnel state, the connecting flag,
 * the mode preference, the location line and the stored session credentials. onViewCreated
 * registers a render listener and onDestroyView removes it, so the activity decides when the
 * screen is redrawn. render does nothing once the binding is cleared. Taps on the medallion, the
 * mode buttons and the location pill are passed to the activity, which performs the actions.
 */
package com.almemex.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.almemex.app.R
import com.almemex.app.databinding.FragmentHomeBinding
import com.almemex.app.storage.SessionManager
import com.wireguard.android.backend.Tunnel

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!
    private val main get() = requireActivity() as MainActivity

    /**
     * Held in a field so removeUiListener gets the same lambda object that addUiListener received;
     * a new lambda would be a different object.
     */
    private val uiListener: () -> Unit = { render() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        binding.imgCrest.setImageResource(R.drawable.crest_primary_mark)
        binding.medallion.setOnClickListener { main.toggleConnect() }
        // These mode strings must match the ones that render compares against for the status text
        // and highlighting.
        binding.btnModeManual.setOnClickListener { main.setMode("manual") }
        binding.btnModeSmart.setOnClickListener { main.setMode("smart") }
        binding.btnModeAlways.setOnClickListener { main.setMode("always") }
        binding.locationPill.setOnClickListener { main.openTab(R.id.nav_locations) }
        main.addUiListener(uiListener)
    }

    override fun onDestroyView() {
        // The listener is removed before the binding is cleared, so no new render is triggered on
        // a destroyed view.
        main.removeUiListener(uiListener)
        _binding = null
        super.onDestroyView()
    }

    private fun render() {
        // Also covers listener calls that arrive while no view exists.
        if (_binding == null) return
        binding.tvLocation.text = main.locationLine()
        binding.tvHint.visibility = View.GONE

        val tunnelState = main.tunnelState()
        val connecting = main.isConnecting()
        val mode = main.prefs.mode()
        // Both the device id and the WireGuard private key must be non-null and non-empty; if
        // either is missing, the gate message below is shown.
        val registrationReady = !SessionManager.deviceId().isNullOrEmpty() &&
            !SessionManager.wgPrivateKey().isNullOrEmpty()

        // Branch order sets priority: a tunnel that is UP shows as connected even if the
        // connecting flag is still true.
        when {
            tunnelState == Tunnel.State.UP -> {
                binding.medallion.setBackgroundResource(R.drawable.bg_connect_ring_protected)
                binding.btnConnect.setText(R.string.action_disconnect)
                binding.tvStatus.setText(R.string.status_connected)
                binding.tvStatusSub.text = getString(R.string.status_encrypted)
                binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_blue)
            }
            connecting -> {
                binding.medallion.setBackgroundResource(R.drawable.bg_connect_ring_connecting)
                binding.btnConnect.setText(R.string.action_connect)
                binding.tvStatus.setText(R.string.status_connecting)
                binding.tvStatusSub.text = getString(R.string.status_connecting_sub)
                binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_red)
            }
            else -> {
                binding.medallion.setBackgroundResource(R.drawable.bg_connect_ring_disconnected)
                binding.btnConnect.setText(R.string.action_connect)
                binding.tvStatus.setText(R.string.status_not_protected)
                // Mode only affects the subtitle when disconnected; any value other than "always"
                // or "smart" falls back to the not-encrypted text.
                binding.tvStatusSub.text = when (mode) {
                    "always" -> getString(R.string.status_always_on_not_protected)
                    "smart" -> getString(R.string.status_smart_not_protected)
                    else -> getString(R.string.status_not_encrypted)
                }
                binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_red)
            }
        }
        // The medallion stays clickable even without registration; registration only toggles the
        // gate message.
        binding.medallion.isEnabled = true
        if (!registrationReady) {
            binding.tvDeviceGate.visibility = View.VISIBLE
            binding.tvDeviceGate.setText(R.string.error_device_gate_home)
        } else {
            binding.tvDeviceGate.visibility = View.GONE
        }

        val duration = main.connectedDurationText()
        // Shown only when a duration exists and the tunnel is UP; a stale duration while
        // disconnected stays hidden.
        if (duration != null && tunnelState == Tunnel.State.UP) {
            binding.tvDuration.visibility = View.VISIBLE
            binding.tvDuration.text = duration
        } else {
            binding.tvDuration.visibility = View.GONE
        }

        // At most one button is highlighted, and none if the stored mode is not one of the three.
        highlightMode(binding.btnModeManual, mode == "manual")
        highlightMode(binding.btnModeSmart, mode == "smart")
        highlightMode(binding.btnModeAlways, mode == "always")

        // The chips follow only the UP state, so while connecting they read off in crimson.
        val active = tunnelState == Tunnel.State.UP
        val text = getString(if (active) R.string.chip_on else R.string.chip_off)
        val stateColor = ContextCompat.getColor(requireContext(), if (active) R.color.atm_blue else R.color.atm_crimson)
        binding.tvKill.text = text
        binding.tvDns.text = text
        binding.tvIpv6.text = text
        binding.tvKill.setTextColor(stateColor)
        binding.tvDns.setTextColor(stateColor)
        binding.tvIpv6.setTextColor(stateColor)
    }

    private fun highlightMode(view: TextView, selected: Boolean) {
        if (selected) {
            view.setBackgroundResource(R.drawable.bg_mode_selected)
            view.setTextColor(ContextCompat.getColor(requireContext(), R.color.atm_text_primary))
        } else {
            // Setting the background to null removes the selected drawable instead of replacing
            // it.
            view.background = null
            view.setTextColor(ContextCompat.getColor(requireContext(), R.color.atm_text_secondary))
        }
    }
}
