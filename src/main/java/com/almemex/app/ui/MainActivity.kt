/*
 * Runs the signed-in main screen: it sends the user to login when no session exists, swaps tab
 * fragments from the bottom navigation, and acts as a hub that fragments call to connect, pick
 * servers, change modes and manage devices, family members and invites. State held here (the
 * server list and its load error, the time the tunnel came up) reaches fragments through
 * registered UI listeners, which notifyUi calls after each change. Network calls run on the IO
 * dispatcher inside lifecycleScope and report back on the main thread through toasts and dialogs.
 * Tunnel state changes, VPN errors and session expiry arrive through global callbacks that
 * onCreate sets and onDestroy detaches.
 */
package com.almemex.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.almemex.app.R
import com.almemex.app.api.AccessUi
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.ApiException
import com.almemex.app.api.Device
import com.almemex.app.api.Invite
import com.almemex.app.api.Member
import com.almemex.app.api.Server
import com.almemex.app.api.SessionProvider
import com.almemex.app.databinding.ActivityMainBinding
import com.almemex.app.mode.SmartMonitor
import com.almemex.app.mode.WatchdogService
import com.almemex.app.session.AccountDeviceRegistrar
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager
import com.almemex.app.updates.UpdateCoordinator
import com.almemex.app.wg.TunnelController
import com.almemex.app.wg.VpnManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Readable by fragments, but only assigned in onCreate after the session check; reading it
     * after onCreate went straight to login throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: AppPrefs
        private set

    /**
     * Redraw callbacks registered by fragments; as a set, adding the same lambda instance twice
     * keeps a single entry.
     */
    private val uiListeners = mutableSetOf<() -> Unit>()
    private var tunnelListener: ((Tunnel.State) -> Unit)? = null
    /**
     * Wall-clock time when the tunnel was first seen UP, null whenever it is in any other state;
     * connectedDurationText reads it.
     */
    private var connectedAtMs: Long? = null
    /**
     * Non-null only while smart mode is applied; applyMode creates, stops and clears it.
     */
    private var smartMonitor: SmartMonitor? = null
    /**
     * Last server list loaded; empty before the first load finishes and after a failed load.
     */
    var servers: List<Server> = emptyList()
        private set
    var serversLoadError: Throwable? = null
        private set

    /**
     * Handles the system VPN consent screen launched by toggleConnect. On approval it connects
     * only if a connect was pending, so a consent result without a pending request does not start
     * the tunnel. On refusal the denial is recorded in VpnManager, listeners are refreshed and the
     * user is told the permission is required.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            VpnManager.clearVpnPermissionBlock()
            if (pendingConnectAfterPermission) {
                pendingConnectAfterPermission = false
                doConnect()
            }
        } else {
            pendingConnectAfterPermission = false
            VpnManager.markVpnPermissionDenied()
            notifyUi()
            toast(getString(R.string.error_vpn_permission_required))
        }
    }

    /**
     * The grant result is not acted on here; the launcher only raises the system prompt.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Set by toggleConnect just before showing the consent screen and cleared by both branches of
     * the launcher callback.
     */
    private var pendingConnectAfterPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session nothing below runs, so binding and prefs stay unassigned while
        // goToLogin finishes the activity.
        if (!SessionManager.hasSession()) {
            goToLogin()
            return
        }
        prefs = AppPrefs(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Expiry may be reported off the main thread, so the toast and navigation are posted with
        // runOnUiThread.
        SessionManager.onSessionExpired = {
            runOnUiThread {
                toast(getString(R.string.error_session_expired))
                goToLogin()
            }
        }

        // The ?. skips wiring when the layout has no such button; tapping it selects the settings
        // tab through the listener below.
        findViewById<ImageButton>(R.id.btnTopSettings)?.setOnClickListener {
            binding.bottomNav.selectedItemId = R.id.nav_settings
        }

        // Each selection builds a new fragment and replaces the container; unknown ids fall back
        // to Home, and returning true lets the item show as selected.
        binding.bottomNav.setOnItemSelectedListener { item ->
            val fragment = when (item.itemId) {
                R.id.nav_home -> HomeFragment()
                R.id.nav_locations -> LocationsFragment()
                R.id.nav_family -> FamilyFragment()
                R.id.nav_settings -> SettingsFragment()
                R.id.nav_premium -> PremiumFragment()
                else -> HomeFragment()
            }
            applyThematicWash(item.itemId)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
            true
        }
        // Only on first creation: after recreation the fragment manager restores the previous
        // fragment, and setting selectedItemId would fire the listener above and replace it with
        // Home.
        if (savedInstanceState == null) {
            applyThematicWash(R.id.nav_home)
            binding.bottomNav.selectedItemId = R.id.nav_home
        }

        // Family devices hide the family and premium tabs.
        if (SessionManager.isFamilyDevice()) {
            binding.bottomNav.menu.findItem(R.id.nav_family)?.isVisible = false
            binding.bottomNav.menu.findItem(R.id.nav_premium)?.isVisible = false
        }

        // A repeated UP notification keeps the first start time, so the duration is not reset; any
        // other state clears it. The lambda is kept in a field so onDestroy can remove the same
        // instance.
        tunnelListener = { state ->
            runOnUiThread {
                if (state == Tunnel.State.UP) {
                    if (connectedAtMs == null) connectedAtMs = System.currentTimeMillis()
                } else {
                    connectedAtMs = null
                }
                notifyUi()
            }
        }
        TunnelController.tunnel.addListener(tunnelListener!!)

        // VPN errors from VpnManager are shown on the main thread.
        VpnManager.errorListener = { error ->
            runOnUiThread { showVpnError(error) }
        }

        // Servers load in the background; the saved mode is re-applied silently, so the always-on
        // dialog does not pop up at startup.
        loadServers()
        applyMode(prefs.mode(), silent = true)
        TunnelController.ensureVpnService(this)
        scheduleUpdateCheck(intent)
        // When the stored notice key returned here equals device_limit, the same toast that
        // ensureAccountIdentityAndDevice shows is repeated at startup.
        if (prefs.consumeDeviceEntitlementNoticeKey() == "device_limit") {
            toast(getString(R.string.error_device_limit_account_ok))
        }
        ensureAccountIdentityAndDevice()
    }

    /** Проверяет лимит устройств аккаунта; при превышении показывает отдельное сообщение. */
    private fun ensureAccountIdentityAndDevice() {
        // Family devices skip this check entirely.
        if (SessionManager.isFamilyDevice()) return
        lifecycleScope.launch {
            // A true result means the device limit was hit; the key is then stored so a later
            // onCreate also shows the notice. Listeners are refreshed in both cases.
            val hit = withContext(Dispatchers.IO) { refreshIdentityAndRegisterDevice() }
            if (hit) {
                prefs.setDeviceEntitlementNoticeKey("device_limit")
                toast(getString(R.string.error_device_limit_account_ok))
            }
            notifyUi()
        }
    }

    /**
     * Detaches every global callback set in onCreate so the singletons stop calling into this
     * destroyed activity, and stops the smart monitor.
     */
    override fun onDestroy() {
        tunnelListener?.let { TunnelController.tunnel.removeListener(it) }
        smartMonitor?.stop()
        if (VpnManager.errorListener != null) {
            VpnManager.errorListener = null
        }
        SessionManager.onSessionExpired = null
        uiListeners.clear()
        super.onDestroy()
    }

    /**
     * The new listener runs at once so it renders the current state without waiting for the next
     * change.
     */
    fun addUiListener(listener: () -> Unit) {
        uiListeners.add(listener)
        listener()
    }

    fun removeUiListener(listener: () -> Unit) {
        uiListeners.remove(listener)
    }

    /**
     * The set is iterated directly, so listeners must not add or remove listeners while being
     * notified.
     */
    fun notifyUi() {
        uiListeners.forEach { it() }
    }

    fun tunnelState(): Tunnel.State = TunnelController.state()

    /**
     * Connecting means the tunnel is wanted up but has not reached UP yet.
     */
    fun isConnecting(): Boolean =
        TunnelController.desiredUp && TunnelController.state() != Tunnel.State.UP

    /**
     * Example: started 125 000 ms ago gives sec 125, m 2, s 5 and "02:05"; minutes do not roll
     * into hours, so 3700 s gives "61:40". coerceAtLeast turns a clock that moved backwards into
     * 00:00.
     */
    fun connectedDurationText(): String? {
        val start = connectedAtMs ?: return null
        if (TunnelController.state() != Tunnel.State.UP) return null
        val sec = ((System.currentTimeMillis() - start) / 1000).toInt().coerceAtLeast(0)
        val m = sec / 60
        val s = sec % 60
        return String.format("%02d:%02d", m, s)
    }

    /**
     * Falls back to the auto label when nothing is selected, when the selected id is not in the
     * loaded list (for example after a failed load left it empty), or when the server has no name.
     */
    fun locationLine(): String {
        val id = prefs.selectedServerId() ?: return getString(R.string.server_auto)
        val server = servers.find { it.id == id } ?: return getString(R.string.server_auto)
        return server.name ?: getString(R.string.server_auto)
    }

    /**
     * If the tunnel is up this disconnects. Otherwise VpnService.prepare returns an Intent when
     * consent is still needed; desiredUp is cleared first so isConnecting reports false while the
     * consent screen is open.
     */
    fun toggleConnect() {
        if (TunnelController.isUp) {
            VpnManager.disconnect(this)
            notifyUi()
            return
        }
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingConnectAfterPermission = true
            TunnelController.clearDesiredUp()
            notifyUi()
            vpnPermissionLauncher.launch(intent)
        } else {
            // A null Intent means consent is already granted, so the connect goes ahead at once.
            VpnManager.clearVpnPermissionBlock()
            doConnect()
        }
    }

    /**
     * Passes the stored server selection, which may be null, to VpnManager.connect.
     */
    fun doConnect() {
        VpnManager.clearVpnPermissionBlock()
        VpnManager.connect(this, prefs.selectedServerId())
        notifyUi()
    }

    /**
     * The mode is saved before it is applied, and not silently, so choosing always shows the
     * always-on dialog.
     */
    fun setMode(mode: String) {
        prefs.setMode(mode)
        applyMode(mode, silent = false)
        notifyUi()
    }

    /**
     * Only stores the choice and refreshes listeners; it does not reconnect.
     */
    fun selectServer(serverId: String?) {
        prefs.setSelectedServerId(serverId)
        notifyUi()
    }

    /**
     * On failure the list is replaced by an empty one and the error is kept so screens can show
     * it; on success the error is cleared. onDone runs after the listeners in both cases, on the
     * main thread.
     */
    fun loadServers(onDone: (() -> Unit)? = null) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(Api.client(this@MainActivity).listServers())
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            result.fold(
                onSuccess = {
                    servers = it
                    serversLoadError = null
                },
                onFailure = {
                    servers = emptyList()
                    serversLoadError = it
                },
            )
            notifyUi()
            onDone?.invoke()
        }
    }

    fun openPremiumTab() {
        binding.bottomNav.selectedItemId = R.id.nav_premium
    }

    /**
     * Any mode other than always or smart is handled as off: both the watchdog and the smart
     * monitor are stopped.
     */
    private fun applyMode(mode: String, silent: Boolean) {
        when (mode) {
            "always" -> {
                // The watchdog's own monitor takes over from smart mode's.
                smartMonitor?.stop()
                smartMonitor = null
                // The watchdog runs only when a local device is registered or this is a family
                // device; otherwise it is stopped even in always mode.
                if (AccountDeviceRegistrar.hasLocalDevice() || SessionManager.isFamilyDevice()) {
                    WatchdogService.start(this)
                } else {
                    WatchdogService.stop(this)
                }
                if (!silent) showAlwaysOnDialog()
            }
            "smart" -> {
                WatchdogService.stop(this)
                ensureLocationPermissionHint()
                // Only one monitor exists at a time; re-applying smart mode keeps the one already
                // running.
                if (smartMonitor == null) smartMonitor = SmartMonitor(this).also { it.start() }
            }
            else -> {
                WatchdogService.stop(this)
                smartMonitor?.stop()
                smartMonitor = null
            }
        }
    }

    /**
     * The positive button opens the system VPN settings screen, where the user turns on always-on.
     */
    private fun showAlwaysOnDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.mode_always)
            .setMessage(R.string.always_on_explain)
            .setPositiveButton(R.string.always_on_open_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Один раз предлагает выдать доступ к геолокации для умного режима. */
    private fun ensureLocationPermissionHint() {
        // The flag is saved before the dialog shows, so dismissing it with cancel also counts as
        // shown and the hint never returns, even while the permission stays missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED && !prefs.locationHintShown()
        ) {
            prefs.setLocationHintShown(true)
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.smart_permission)
                .setPositiveButton(R.string.grant) { _, _ ->
                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * On failure it shows a network toast, on an empty list an info dialog, otherwise a list in
     * which tapping a device asks to revoke it.
     */
    fun showDevicesDialog() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(Api.client(this@MainActivity).listDevices())
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // return@launch inside onFailure ends the coroutine, so getOrThrow below only runs on
            // success.
            result.onFailure {
                toast(getString(R.string.error_network))
                return@launch
            }
            val devices = result.getOrThrow()
            if (devices.isEmpty()) {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(R.string.menu_devices)
                    .setMessage(R.string.devices_empty)
                    .setPositiveButton(R.string.ok, null)
                    .show()
                return@launch
            }
            val labels = devices.map { device -> deviceLabel(device) }.toTypedArray()
            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle(R.string.menu_devices)
                .setItems(labels) { _, which -> confirmRevokeDevice(devices[which]) }
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

    /**
     * Example: name "Pixel", status "active" and a family member id give "Pixel — active" followed
     * by the family suffix; the status is shown as received.
     */
    private fun deviceLabel(device: Device): String {
        val family = if (device.familyMemberId != null) {
            getString(R.string.family_suffix)
        } else {
            ""
        }
        return "${device.name} \u2014 ${device.status}$family"
    }

    /**
     * Any exception from deleteDevice counts as failure through runCatching. Listeners are
     * refreshed either way; only on success does it start Api.launchTunnelSync.
     */
    private fun confirmRevokeDevice(device: Device) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.confirm_revoke_device, device.name))
            .setPositiveButton(R.string.device_revoke) { _, _ ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { Api.client(this@MainActivity).deleteDevice(device.id) }.isSuccess
                    }
                    notifyUi()
                    if (ok) {
                        toast(getString(R.string.device_revoked))
                        Api.launchTunnelSync(this@MainActivity)
                    } else {
                        toast(getString(R.string.error_network))
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Errors are swallowed: the callback gets an empty list, so callers cannot tell a failure from
     * having no members.
     */
    fun loadFamilyMembers(onResult: (List<Member>) -> Unit) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(Api.client(this@MainActivity).listMembers())
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            onResult(result.getOrElse { emptyList() })
        }
    }

    /**
     * The local snapshot is removed only after the server deletion succeeds; on failure onDone is
     * not called.
     */
    fun confirmRemoveMember(member: Member, onDone: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.family_remove_member, member.label))
            .setPositiveButton(R.string.device_revoke) { _, _ ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { Api.client(this@MainActivity).deleteMember(member.id) }.isSuccess
                    }
                    if (ok) {
                        toast(getString(R.string.family_member_removed))
                        MemberSnapshotStore.remove(this@MainActivity, member.id)
                        notifyUi()
                        onDone()
                    } else {
                        toast(getString(R.string.error_network))
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Blank input falls back to the default label. An invite with a null or empty url is treated
     * like an exception; invite!! holds because a non-empty url implies a non-null invite.
     */
    fun showCreateInviteDialog(onDone: () -> Unit) {
        val input = EditText(this).apply {
            hint = getString(R.string.family_invite_label_hint)
            setTextColor(getColor(R.color.atm_text_primary))
            setHintTextColor(getColor(R.color.atm_text_secondary))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.family_invite)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val label = input.text?.toString().orEmpty().trim()
                    .ifEmpty { getString(R.string.family_default_label) }
                lifecycleScope.launch {
                    val invite = withContext(Dispatchers.IO) {
                        runCatching {
                            Api.client(this@MainActivity).createInvite(label)
                        }.getOrNull()
                    }
                    if (invite?.url.isNullOrEmpty()) {
                        toast(getString(R.string.error_network))
                    } else {
                        toast(getString(R.string.family_invite_created))
                        showInviteLinkDialog(invite!!)
                        onDone()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The neutral button shares the invite url through the system share chooser.
     */
    fun showInviteLinkDialog(invite: Invite) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.family_invite_created)
            .setMessage(invite.url)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.family_share) { _, _ ->
                shareText(invite.url)
            }
            .show()
    }

    /**
     * Follows the same failure, empty and list flow as showDevicesDialog, with each invite
     * labelled by its url.
     */
    fun showInvitesDialog() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    Result.success(Api.client(this@MainActivity).listInvites())
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            result.onFailure {
                toast(getString(R.string.error_network))
                return@launch
            }
            val invites = result.getOrThrow()
            if (invites.isEmpty()) {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(R.string.family_invites)
                    .setMessage(R.string.family_invites_empty)
                    .setPositiveButton(R.string.ok, null)
                    .show()
                return@launch
            }
            val labels = invites.map { it.url }.toTypedArray()
            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle(R.string.family_invites)
                .setItems(labels) { _, which -> confirmCancelInvite(invites[which]) }
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

    /**
     * On success only a toast is shown; the invites list is not refreshed.
     */
    private fun confirmCancelInvite(invite: Invite) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.family_invite_cancel)
            .setPositiveButton(R.string.device_revoke) { _, _ ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { Api.client(this@MainActivity).deleteInvite(invite.id) }
                            .isSuccess
                    }
                    if (ok) {
                        toast(getString(R.string.toast_invite_cancelled))
                    } else {
                        toast(getString(R.string.error_network))
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The chooser gets a null title, so the system supplies its default.
     */
    private fun shareText(text: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                null,
            ),
        )
    }

    fun logout() {
        // The server logout is started in the background; the local session is cleared and login
        // opened without waiting for its result. The call uses the token read here: the session
        // may be cleared before the background call reads it.
        val token = SessionManager.accessToken()
        // Every SessionProvider member forwards to SessionManager except these two overrides.
        val ending = object : SessionProvider by SessionManager {
            override fun accessToken() = token
            override fun onAuthFailed() {} // cleared below anyway
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The base url is read through a lambda, and any failure of the call is ignored.
            runCatching { ApiClient({ prefs.baseUrl() }, ending).logout() }
        }
        // Runs right away, usually before the background logout call has finished.
        SessionManager.clear()
        goToLogin()
    }

    /**
     * Listeners are refreshed before the error is shown, whichever error type arrives.
     */
    private fun showVpnError(error: VpnManager.VpnError) {
        notifyUi()
        when (error) {
            is VpnManager.VpnError.Api -> showApiError(error.exception)
            is VpnManager.VpnError.Generic -> toast(error.message)
            VpnManager.VpnError.PermissionRequired -> toast(getString(R.string.error_vpn_permission_required))
        }
    }

    /**
     * Order matters: 401 or session_expired is checked first, then specific codes, then a plain
     * 403. Example: status 403 with code device_limit gives the device-limit toast, not the
     * entitlement dialog. The expiry branch keeps the device, unlike logout, which clears the
     * whole session.
     */
    private fun showApiError(e: ApiException) {
        when {
            e.status == 401 || e.code == "session_expired" -> {
                toast(getString(R.string.error_session_expired))
                SessionManager.clearAccountSessionPreservingDevice()
                goToLogin()
            }
            e.code == "blocked" -> toast(getString(R.string.error_device_blocked))
            e.code == "revoked" -> showRevokedDialog()
            e.code == "device_limit" -> toast(getString(R.string.error_device_limit))
            e.code == "premium_required" || e.code == "entitlement_required" ||
                e.code == "trial_already_used" || e.code == "trial_device_used" ||
                e.status == 403 -> showEntitlementRequiredDialog(e)
            else -> toast(AccessUi.connectErrorMessage(this, e))
        }
    }

    /**
     * The positive button switches to the premium tab.
     */
    private fun showEntitlementRequiredDialog(e: ApiException) {
        MaterialAlertDialogBuilder(this)
            .setMessage(AccessUi.connectErrorMessage(this, e))
            .setPositiveButton(R.string.access_action_get_premium) { _, _ ->
                openPremiumTab()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The positive button runs the full logout.
     */
    private fun showRevokedDialog() {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.error_device_revoked)
            .setPositiveButton(R.string.action_logout) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * finish removes this activity, so Back from login does not return to it.
     */
    fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * A null message falls back to the generic unknown-error text.
     */
    fun toast(message: String?) {
        Toast.makeText(this, message ?: getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
    }

    /**
     * setIntent makes getIntent return the new intent; an update check may run again for it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        scheduleUpdateCheck(intent)
    }

    /**
     * The channel is ensured on every call. The check is skipped unless the atm_show_update extra
     * is true or an automatic check is due, and the activity is passed only for interactive
     * checks, otherwise just the application context.
     */
    private fun scheduleUpdateCheck(intent: Intent?) {
        UpdateCoordinator.ensureChannel(this)
        val forceInteractive = intent?.getBooleanExtra("atm_show_update", false) == true
        if (!forceInteractive && !UpdateCoordinator.shouldAutoCheck(this)) return
        lifecycleScope.launch {
            UpdateCoordinator.check(
                applicationContext,
                forceInteractive,
                if (forceInteractive) this@MainActivity else null,
            )
        }
    }

    /**
     * Returns early when the layout has no wash view; the family and premium tabs get their own
     * backgrounds, and every other tab gets a transparent one.
     */
    private fun applyThematicWash(menuItemId: Int) {
        val wash = findViewById<View?>(R.id.thematicWash) ?: return
        when (menuItemId) {
            R.id.nav_family -> wash.setBackgroundResource(R.drawable.bg_family_wash)
            R.id.nav_premium -> wash.setBackgroundResource(R.drawable.bg_premium_wash)
            else -> wash.setBackgroundResource(android.R.color.transparent)
        }
    }

    /**
     * Goes through the same selection listener as a user tap, so the fragment and the wash both
     * change.
     */
    fun openTab(menuItemId: Int) {
        binding.bottomNav.selectedItemId = menuItemId
    }

    companion object {
        private const val QA_TAG = "ATM_QA"
    }
}
