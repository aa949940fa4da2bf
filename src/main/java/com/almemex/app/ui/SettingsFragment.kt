/*
 * Settings screen that fills its form from the host activity's stored preferences, writes them
 * back on save, and switches the app language as soon as a radio button changes. It also fetches
 * the current account in the background and turns the result into an access-status block. The
 * preferences are read and written through `main.prefs`. Views are reached through a binding that
 * exists only between `onCreateView` and `onDestroyView`. Fields are filled before their listeners
 * are attached, and the access block shows a loading state until the request finishes.
 */
package com.almemex.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.almemex.app.BuildConfig
import com.almemex.app.LocaleHelper
import com.almemex.app.R
import com.almemex.app.api.AccessUi
import com.almemex.app.api.ApiException
import com.almemex.app.api.Api
import com.almemex.app.databinding.FragmentSettingsBinding
import com.almemex.app.updates.UpdateCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if used before `onCreateView` or after `onDestroyView`. Code that resumes later must
     * check `_binding` first.
     */
    private val binding get() = _binding!!

    /**
     * Fails with a cast error if the fragment is hosted by any other activity.
     */
    private val main: MainActivity get() = requireActivity() as MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val p = main.prefs
        // A null or blank stored email falls back to the placeholder string.
        binding.tvSignedInEmail.text = p.accountEmail()?.takeIf { it.isNotBlank() }
            ?: getString(R.string.settings_account_unknown)
        binding.etTrustedSsids.setText(p.trustedSsids().joinToString(", "))
        binding.cbMobile.isChecked = p.autoConnectMobile()
        binding.cbEasy.isChecked = p.easyMode()
        binding.etApiUrl.setText(p.baseUrl())
        // Any stored value other than "ru" or "en" selects the system option. This runs before the
        // change listener is attached, so it does not write the language back.
        binding.rgLanguage.check(
            when (p.language()) {
                "ru" -> R.id.rbLangRussian
                "en" -> R.id.rbLangEnglish
                else -> R.id.rbLangSystem
            }
        )

        binding.btnAdvanced.setOnClickListener {
            binding.advancedPanel.visibility =
                if (binding.advancedPanel.isVisible) View.GONE else View.VISIBLE
        }

        binding.btnDevices.setOnClickListener { main.showDevicesDialog() }

        // Picking the system button maps to "system". So does any id that is not one of the two
        // explicit ones.
        binding.rgLanguage.setOnCheckedChangeListener { _, checkedId ->
            val lang = when (checkedId) {
                R.id.rbLangRussian -> "ru"
                R.id.rbLangEnglish -> "en"
                else -> "system"
            }
            // Re-selecting the stored language returns early, so the locale is not re-applied for
            // no change.
            if (lang == p.language()) return@setOnCheckedChangeListener
            p.setLanguage(lang)
            // AppCompat may recreate the activity to apply the new locales, which rebuilds this
            // view and reruns `onViewCreated`.
            AppCompatDelegate.setApplicationLocales(LocaleHelper.toLocaleList(lang))
        }

        binding.btnSaveSettings.setOnClickListener {
            // A null field is saved as an empty string.
            p.setBaseUrl(binding.etApiUrl.text?.toString().orEmpty())
            // Both ',' and ';' separate names. Surrounding spaces and double quotes are stripped,
            // and empties and duplicates are dropped. For example, `"Home", Office; ;Home` becomes
            // {Home, Office}.
            val ssids = binding.etTrustedSsids.text?.toString().orEmpty()
                .split(',', ';')
                .map { it.trim().trim('"') }
                .filter { it.isNotEmpty() }
                .toSet()
            p.setTrustedSsids(ssids)
            p.setAutoConnectMobile(binding.cbMobile.isChecked)
            p.setEasyMode(binding.cbEasy.isChecked)
            // Lets the host activity refresh after the preferences change.
            main.notifyUi()
            main.toast(getString(R.string.settings_saved))
        }

        binding.btnLogout.setOnClickListener { main.logout() }

        wireLaunchMenu()

        // Placeholder state shown until `loadAccessStatus` replaces it.
        binding.tvAccessStatus.setText(R.string.access_status_loading)
        binding.tvAccessDetail.visibility = View.GONE
        binding.btnAccessAction.visibility = View.GONE
        loadAccessStatus()
    }

    private fun wireLaunchMenu() {
        binding.launchMenuPanel.visibility = View.VISIBLE
        binding.tvAppVersion.text = getString(
            R.string.settings_app_version,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )

        binding.btnOpenWebsite.visibility = View.VISIBLE
        binding.btnShareAlmeMex.visibility = View.VISIBLE
        binding.btnOpenWebsite.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.vendor.example")))
        }
        binding.btnShareAlmeMex.setOnClickListener {
            val shareText = getString(R.string.settings_share_text, "https://vpn.vendor.example")
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            startActivity(
                Intent.createChooser(
                    send,
                    getString(R.string.settings_share_atm_vpn)
                )
            )
        }
        binding.btnCheckUpdates.visibility = View.VISIBLE
        binding.btnCheckUpdates.setOnClickListener {
            // Runs in the view's lifecycle scope, so the check is cancelled if the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                UpdateCoordinator.check(requireContext().applicationContext, true, main)
            }
        }
    }

    private fun loadAccessStatus() {
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // `runCatching` turns any thrown error into a failed Result, so the `fold` below
                // handles it.
                runCatching { Api.client(requireContext()).getMe() }
            }
            // The view may have been destroyed while the request was running
            if (_binding == null) return@launch
            result.fold(
                onSuccess = { me ->
                    if (me.email.isNotBlank()) {
                        binding.tvSignedInEmail.text = me.email
                        main.prefs.setAccountEmail(me.email)
                        main.prefs.setAccountId(me.id)
                    }
                    val ui = AccessUi.fromAccount(requireContext(), me)
                    binding.tvAccessStatus.text = ui.title
                    if (ui.detail.isNullOrBlank()) {
                        binding.tvAccessDetail.visibility = View.GONE
                    } else {
                        binding.tvAccessDetail.visibility = View.VISIBLE
                        binding.tvAccessDetail.text = ui.detail
                    }
                    if (ui.openPremium && !ui.actionLabel.isNullOrBlank()) {
                        binding.btnAccessAction.visibility = View.VISIBLE
                        binding.btnAccessAction.text = ui.actionLabel
                        binding.btnAccessAction.setOnClickListener { main.openPremiumTab() }
                    } else {
                        binding.btnAccessAction.visibility = View.GONE
                        // Clears the listener so an earlier premium handler cannot fire while the
                        // button is hidden.
                        binding.btnAccessAction.setOnClickListener(null)
                    }
                },
                onFailure = { e ->
                    if (e is ApiException && (e.status == 401 || e.code == "session_expired")) {
                        binding.tvAccessStatus.setText(R.string.locations_auth_required)
                        binding.tvAccessDetail.visibility = View.VISIBLE
                        binding.tvAccessDetail.setText(R.string.error_session_expired)
                    } else {
                        binding.tvAccessStatus.setText(R.string.access_status_unknown)
                        binding.tvAccessDetail.visibility = View.VISIBLE
                        binding.tvAccessDetail.setText(R.string.error_network)
                    }
                    binding.btnAccessAction.visibility = View.GONE
                }
            )
        }
    }

    override fun onDestroyView() {
        // Nulled before `super`, so coroutines that resume later see null and stop instead of
        // touching dead views.
        _binding = null
        super.onDestroyView()
    }
}
