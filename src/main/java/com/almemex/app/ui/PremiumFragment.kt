package com.almemex.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.almemex.app.databinding.FragmentPremiumBinding

/**
 * Shows the account's premium summary line loaded by [MainActivity.loadPremiumLine].
 */
class PremiumFragment : Fragment() {
    private var _binding: FragmentPremiumBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Outside that window it throws.
     */
    private val binding get() = _binding!!

    /**
     * Throws if the fragment is detached or hosted by a different activity.
     */
    private val main: MainActivity get() = requireActivity() as MainActivity

    /**
     * Inflates the layout.
     *
     * @param inflater Layout inflater.
     * @param container Parent view, if any.
     * @param savedInstanceState Restored fragment state, if any.
     * @return The inflated root view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPremiumBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Requests the summary line from [MainActivity.loadPremiumLine] and shows it if the view still exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The activity may outlive this view, so the result can arrive after onDestroyView.
        main.loadPremiumLine { line ->
            if (_binding != null) {
                binding.tvAccountLine.text = line
            }
        }
    }

    override fun onDestroyView() {
        // Drops the destroyed view so late callbacks see null and skip the update.
        _binding = null
        super.onDestroyView()
    }
}
