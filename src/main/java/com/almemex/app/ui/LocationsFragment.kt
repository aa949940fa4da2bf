/*
 * Shows the server list with an automatic-choice row first, plus a status panel for server-load
 * errors. On view creation the fragment registers a listener with the host MainActivity, asks it
 * to load servers and renders at once. It re-renders whenever the activity fires that listener.
 * Each render rebuilds the rows from main.servers and the saved selection, and installs a fresh
 * adapter whose clicks go to main.selectServer. The listener is removed and the binding dropped
 * when the view is destroyed.
 */
package com.almemex.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.almemex.app.R
import com.almemex.app.api.AccessUi
import com.almemex.app.databinding.FragmentLocationsBinding
import com.almemex.app.databinding.ItemServerBinding

class LocationsFragment : Fragment() {

    private var _binding: FragmentLocationsBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * The cast throws if the fragment is hosted by any activity other than MainActivity.
     */
    private val main get() = requireActivity() as MainActivity

    /**
     * Held in a field so the same lambda instance is passed to addUiListener and removeUiListener.
     */
    private val uiListener: () -> Unit = { render() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLocationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvServers.layoutManager = LinearLayoutManager(requireContext())
        main.addUiListener(uiListener)
        main.loadServers()
        // Renders immediately so current data shows without waiting for the listener to fire.
        render()
    }

    override fun onDestroyView() {
        main.removeUiListener(uiListener)
        _binding = null
        super.onDestroyView()
    }

    private fun render() {
        // The activity listener may call this after the view is gone, so a missing binding skips
        // the whole render.
        if (_binding == null) return
        binding.tvSelectedLocation.text = main.locationLine()
        renderStatusPanel()
        val selectedId = main.prefs.selectedServerId()
        val rows = mutableListOf<ServerRow>()
        // The automatic row has a null id and counts as selected when no server id is saved.
        rows.add(
            ServerRow(
                id = null,
                name = getString(R.string.server_auto_long),
                meta = getString(R.string.server_auto_sub),
                tags = getString(R.string.server_recommended),
                selected = selectedId == null
            )
        )
        main.servers.forEach { s ->
            val tags = when {
                // The first matching branch wins, so a name such as "Hub 12" gets the performance
                // tags, not the capacity ones.
                s.name.contains("1", true) -> getString(R.string.server_tags_perf)
                s.name.contains("2", true) -> getString(R.string.server_tags_capacity)
                else -> null
            }
            rows.add(
                ServerRow(
                    id = s.id,
                    name = s.name,
                    meta = getString(R.string.server_nl_hub),
                    tags = tags,
                    selected = s.id == selectedId
                )
            )
        }
        // A new adapter on every render rebinds the whole list. The click only informs the
        // activity, and the highlight moves once the activity triggers the next render.
        binding.rvServers.adapter = ServerAdapter(rows) { id ->
            main.selectServer(id)
        }
    }

    private fun renderStatusPanel() {
        // A null snapshot means there is nothing to report, so the panel is hidden.
        val snap = AccessUi.fromServersError(requireContext(), main.serversLoadError)
        if (snap == null) {
            binding.locationsStatusPanel.visibility = View.GONE
            return
        }
        binding.locationsStatusPanel.visibility = View.VISIBLE
        binding.tvLocationsStatus.text = snap.title
        if (!snap.detail.isNullOrBlank()) {
            binding.tvLocationsStatusDetail.visibility = View.VISIBLE
            binding.tvLocationsStatusDetail.text = snap.detail
        } else {
            binding.tvLocationsStatusDetail.visibility = View.GONE
        }
        // The action button needs both openPremium and a non-blank label; otherwise its click
        // listener is also cleared so a recycled state cannot open the tab.
        if (snap.openPremium && !snap.actionLabel.isNullOrBlank()) {
            binding.btnLocationsAccessAction.visibility = View.VISIBLE
            binding.btnLocationsAccessAction.text = snap.actionLabel
            binding.btnLocationsAccessAction.setOnClickListener { main.openPremiumTab() }
        } else {
            binding.btnLocationsAccessAction.visibility = View.GONE
            binding.btnLocationsAccessAction.setOnClickListener(null)
        }
    }

    private data class ServerRow(
        val id: String?,
        val name: String,
        val meta: String,
        val tags: String?,
        val selected: Boolean
    )

    private class ServerAdapter(
        private val rows: List<ServerRow>,
        private val onClick: (String?) -> Unit
    ) : RecyclerView.Adapter<ServerAdapter.VH>() {

        class VH(val binding: ItemServerBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(ItemServerBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            holder.binding.tvServerName.text = row.name
            holder.binding.tvServerMeta.text = row.meta
            if (!row.tags.isNullOrBlank()) {
                holder.binding.tvServerTags.visibility = View.VISIBLE
                holder.binding.tvServerTags.text = row.tags
            } else {
                holder.binding.tvServerTags.visibility = View.GONE
            }
            // Selection drives the radio dot, card background and name colour together, so each is
            // set on every bind in both branches.
            holder.binding.radioInner.visibility = if (row.selected) View.VISIBLE else View.GONE
            holder.binding.cardRoot.setBackgroundResource(
                if (row.selected) R.drawable.bg_card_selected else R.drawable.bg_surface_card
            )
            holder.binding.tvServerName.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (row.selected) R.color.atm_blue else R.color.atm_text_primary
                )
            )
            val lp = holder.binding.cardRoot.layoutParams as ViewGroup.MarginLayoutParams
            // Converts 10 dp to pixels, e.g. density 2.0 gives 20 px; truncation drops any
            // fraction.
            lp.bottomMargin = (10 * holder.itemView.resources.displayMetrics.density).toInt()
            holder.binding.cardRoot.layoutParams = lp
            // Passes row.id, which is null for the automatic row, so selecting it clears the
            // chosen server.
            holder.binding.cardRoot.setOnClickListener { onClick(row.id) }
        }
    }
}
