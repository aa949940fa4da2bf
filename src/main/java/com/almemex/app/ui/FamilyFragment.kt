/*
 * Shows the family member list, fetched through the host MainActivity, as tappable text rows that
 * are rebuilt on every refresh. The invite buttons open dialogs owned by the activity. Creating an
 * invite and removing a member both pass refresh as their callback, so the list reloads
 * afterwards. The binding exists only between onCreateView and onDestroyView, and a member
 * callback that arrives after that is ignored.
 */
package com.almemex.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.almemex.app.R
import com.almemex.app.databinding.FragmentFamilyBinding

class FamilyFragment : Fragment() {

    private var _binding: FragmentFamilyBinding? = null
    /**
     * Throws if read outside the view lifecycle, so callbacks must check _binding first.
     */
    private val binding get() = _binding!!
    /**
     * The cast fails if this fragment is hosted by any activity other than MainActivity.
     */
    private val main get() = requireActivity() as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentFamilyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        binding.btnInvite.setOnClickListener {
            main.showCreateInviteDialog { refresh() }
        }
        binding.btnInvites.setOnClickListener { main.showInvitesDialog() }
        refresh()
    }

    override fun onDestroyView() {
        // Clearing the binding releases the view, and it is also the signal the refresh callback
        // checks.
        _binding = null
        super.onDestroyView()
    }

    fun refresh() {
        main.loadFamilyMembers { members ->
            if (_binding == null) return@loadFamilyMembers
            // The null check above drops results that arrive once the view is gone. Rows are
            // cleared first so that repeated refreshes never duplicate entries.
            binding.membersContainer.removeAllViews()
            if (members.isEmpty()) {
                binding.tvFamilyEmpty.visibility = View.VISIBLE
                return@loadFamilyMembers
            }
            binding.tvFamilyEmpty.visibility = View.GONE
            for (member in members) {
                val row = TextView(requireContext()).apply {
                    // For example, label "Ana", status "active" and two devices give "Ana — active
                    // (2)".
                    text = "${member.label} — ${member.status} (${member.devices.size})"
                    setTextColor(requireContext().getColor(R.color.atm_text_primary))
                    setBackgroundResource(R.drawable.bg_surface_card)
                    // These are raw pixel values, unlike the bottom margin below, which is scaled
                    // by density.
                    setPadding(32, 28, 32, 28)
                    setOnClickListener {
                        // Tapping a row asks the activity to confirm removal, then reloads the
                        // list.
                        main.confirmRemoveMember(member) { refresh() }
                    }
                }
                // The 8dp gap is converted to pixels: at density 2.75, 8 × 2.75 = 22px, and at
                // density 2.0 it is 16px.
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() }
                binding.membersContainer.addView(row, params)
            }
        }
    }
}
