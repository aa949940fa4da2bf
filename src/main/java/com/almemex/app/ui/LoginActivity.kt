/*
 * Runs the sign-in screen in one of three modes: email login, account registration, or joining a
 * family with an invite token. setMode swaps the visible panel and labels, and the single action
 * button goes through submit to the request for the current mode. Login and register call the API
 * off the main thread, store the account tokens in SessionManager, try to register this device and
 * record any device-limit notice in AppPrefs before opening MainActivity. Joining creates a fresh
 * WireGuard key pair, sends the public half with the token, and stores the device token and both
 * keys as a family session.
 */
package com.almemex.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.ApiException
import com.almemex.app.api.AuthErrorMapper
import com.almemex.app.auth.AuthEmailInput
import com.almemex.app.databinding.ActivityLoginBinding
import com.almemex.app.session.AccountDeviceRegistrar
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Inflated only when the screen is shown, because onCreate returns early when a session
     * exists, so callers outside the click handlers must check isInitialized.
     */
    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: AppPrefs
    /**
     * Holds one of the MODE_ constants; setMode is its only writer, and submit reads it to pick
     * the request.
     */
    private var mode = MODE_LOGIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPrefs(this)

        // An invite link overrides an existing session, so a signed-in user can still reach the
        // join form instead of being sent straight to MainActivity.
        val inviteToken = peekInviteToken(intent)
        if (SessionManager.hasSession() && inviteToken == null) {
            openMain()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setMode(MODE_LOGIN)

        // Each alternate button toggles between its own mode and login, so a second tap on
        // register returns to login.
        binding.btnAltRegister.setOnClickListener {
            setMode(if (mode == MODE_REGISTER) MODE_LOGIN else MODE_REGISTER)
        }
        binding.btnAltJoin.setOnClickListener {
            setMode(if (mode == MODE_JOIN) MODE_LOGIN else MODE_JOIN)
        }
        binding.btnAction.setOnClickListener { submit() }

        // Runs after the binding is inflated, so a token from the launching link can switch to
        // join mode and fill the invite field.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this newest link rather than the
        // launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val token = peekInviteToken(intent) ?: return
        // Skips the UI update when onCreate returned before inflating the layout.
        if (!::binding.isInitialized) return
        setMode(MODE_JOIN)
        binding.etInvite.setText(token)
    }

    private fun peekInviteToken(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        // An empty value such as "?t=" counts as no invite at all.
        return tokenFromUri(uri)?.takeIf { it.isNotEmpty() }
    }

    private fun tokenFromUri(uri: Uri): String? {
        when (uri.scheme?.lowercase()) {
            "https", "http" -> {
                if (!uri.host.equals("app-links.example", ignoreCase = true)) return null
                if (uri.path?.startsWith("/invite") != true) return null
                uri.getQueryParameter("t")?.let { return it }
                uri.getQueryParameter("token")?.let { return it }
                val frag = uri.fragment.orEmpty()
                // The rest of the fragment is returned unchanged, so "#t=abc&x=1" gives "abc&x=1".
                if (frag.startsWith("t=")) return frag.removePrefix("t=")
                if (frag.startsWith("token=")) return frag.removePrefix("token=")
            }
            "almemex" -> {
                if (uri.host.equals("family", ignoreCase = true)) {
                    return uri.getQueryParameter("token")
                }
            }
        }
        return null
    }

    /**
     * In join mode the credentials panel is hidden and the invite field shown; in the other modes
     * it is the reverse. The title, hint, button text and background then follow the mode, and any
     * earlier message is cleared.
     */
    private fun setMode(newMode: Int) {
        mode = newMode
        val joinMode = newMode == MODE_JOIN
        binding.panelCredentials.visibility = if (joinMode) View.GONE else View.VISIBLE
        binding.etInvite.visibility = if (joinMode) View.VISIBLE else View.GONE

        binding.tvAuthModeTitle.setText(
            when (mode) {
                MODE_REGISTER -> R.string.auth_create_account
                MODE_JOIN -> R.string.auth_join_family_title
                else -> R.string.auth_sign_in
            },
        )
        binding.tvAuthModeHint.setText(
            when (mode) {
                MODE_REGISTER -> R.string.auth_hint_register
                MODE_JOIN -> R.string.auth_hint_join
                else -> R.string.auth_hint_login
            },
        )
        binding.btnAction.setText(
            when (mode) {
                MODE_LOGIN -> R.string.action_login
                MODE_REGISTER -> R.string.action_register
                else -> R.string.action_join
            },
        )
        binding.btnAction.setBackgroundResource(
            if (mode == MODE_REGISTER) R.drawable.bg_field_glass else R.drawable.bg_btn_signin_red,
        )

        binding.btnAltRegister.text =
            if (mode == MODE_REGISTER) {
                getString(R.string.auth_have_account)
            } else {
                getString(R.string.auth_need_register)
            }
        binding.btnAltJoin.text =
            if (mode == MODE_JOIN) {
                getString(R.string.auth_sign_in)
            } else {
                getString(R.string.auth_join_family)
            }

        binding.tvMessage.text = ""
        binding.tvMessage.visibility = View.GONE
    }

    private fun submit() {
        when (mode) {
            MODE_LOGIN -> submitLogin()
            MODE_REGISTER -> submitRegister()
            MODE_JOIN -> submitJoin()
        }
    }

    /**
     * Email and password are checked on the main thread before anything is launched; a failed
     * check shows a message and sends no request.
     */
    private fun submitLogin() {
        val email = readValidatedEmail() ?: return
        val password = binding.etPassword.text?.toString().orEmpty()
        if (password.isEmpty()) {
            showMessage(getString(R.string.error_enter_credentials))
            return
        }
        // Disabling the button while busy keeps repeated taps from starting parallel requests; the
        // finally block re-enables it on success, error or failure.
        lifecycleScope.launch {
            setBusy(true)
            try {
                val api = Api.client(this@LoginActivity)
                val resp = withContext(Dispatchers.IO) { api.login(email, password) }
                // The tokens are saved before device registration is tried.
                SessionManager.saveAccountTokens(
                    resp.accessToken,
                    resp.refreshToken,
                    resp.email,
                    resp.accountId,
                )
                // The notice key is cleared first, so a device-limit notice from an earlier
                // sign-in does not carry over; it is set again only if this registration hits the
                // limit.
                prefs.setDeviceEntitlementNoticeKey(null)
                val limitReached = withContext(Dispatchers.IO) { tryRegisterDevice(api) }
                if (limitReached) prefs.setDeviceEntitlementNoticeKey("device_limit")
                openMain()
            } catch (e: ApiException) {
                showAuthApiError(e)
            } catch (_: Exception) {
                showMessage(getString(R.string.error_network))
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Follows the same flow as submitLogin but calls register instead of login.
     */
    private fun submitRegister() {
        val email = readValidatedEmail() ?: return
        val password = binding.etPassword.text?.toString().orEmpty()
        if (password.isEmpty()) {
            showMessage(getString(R.string.error_enter_credentials))
            return
        }
        lifecycleScope.launch {
            setBusy(true)
            try {
                val api = Api.client(this@LoginActivity)
                val resp = withContext(Dispatchers.IO) { api.register(email, password) }
                SessionManager.saveAccountTokens(
                    resp.accessToken,
                    resp.refreshToken,
                    resp.email,
                    resp.accountId,
                )
                prefs.setDeviceEntitlementNoticeKey(null)
                val limitReached = withContext(Dispatchers.IO) { tryRegisterDevice(api) }
                if (limitReached) prefs.setDeviceEntitlementNoticeKey("device_limit")
                openMain()
            } catch (e: ApiException) {
                showAuthApiError(e)
            } catch (_: Exception) {
                showMessage(getString(R.string.error_network))
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Writes the trimmed text back into the field with the cursor at the end, so the user sees the
     * address that will be sent. Returns the validated email, or shows a message mapped from the
     * validation error and returns null.
     */
    private fun readValidatedEmail(): String? {
        val raw = binding.etEmail.text?.toString().orEmpty()
        val trimmed = AuthEmailInput.trimWhitespace(raw)
        if (trimmed != raw) {
            binding.etEmail.setText(trimmed)
            binding.etEmail.setSelection(trimmed.length)
        }
        return when (val result = AuthEmailInput.validate(trimmed)) {
            is AuthEmailInput.Result.Ok -> result.email
            is AuthEmailInput.Result.Err -> {
                val message = when (result.error) {
                    AuthEmailInput.Error.EMPTY -> getString(R.string.error_enter_credentials)
                    AuthEmailInput.Error.TRAILING_DOT -> getString(R.string.error_email_trailing_dot)
                    AuthEmailInput.Error.LEADING_OR_TRAILING_DOT_IN_LOCAL -> getString(R.string.error_email_local_dot)
                    AuthEmailInput.Error.INVALID_FORMAT -> getString(R.string.error_email_invalid)
                }
                showMessage(message)
                null
            }
        }
    }

    private fun showAuthApiError(e: ApiException) {
        when {
            // The device-limit check comes first, so its message wins when an exception matches
            // both checks.
            AuthErrorMapper.isDeviceLimit(e) ->
                showMessage(getString(R.string.error_device_limit))
            AuthErrorMapper.isInvalidCredentials(e) ->
                showMessage(getString(R.string.error_invalid_credentials))
            else -> showMessage(getString(R.string.unknown_error))
        }
    }

    /**
     * The invite field may hold a bare token or a full link; extractToken reduces either form to
     * the token.
     */
    private fun submitJoin() {
        val token = extractToken(binding.etInvite.text?.toString().orEmpty())
        if (token.isEmpty()) {
            showMessage(getString(R.string.error_enter_invite))
            return
        }
        lifecycleScope.launch {
            setBusy(true)
            try {
                val api = Api.client(this@LoginActivity)
                // A new key pair is made on each attempt; only the public key is sent, and the
                // private key is kept through saveFamilySession.
                val keyPair = KeyPair()
                val deviceName = deviceName()
                val resp =
                    withContext(Dispatchers.IO) {
                        api.acceptInvite(
                            token,
                            null,
                            deviceName,
                            "android",
                            keyPair.publicKey.toBase64(),
                        )
                    }
                SessionManager.saveFamilySession(
                    resp.deviceToken,
                    resp.device.id,
                    deviceName,
                    keyPair.privateKey.toBase64(),
                    keyPair.publicKey.toBase64(),
                    resp.memberLabel,
                )
                // Join clears the notice but does not call tryRegisterDevice.
                prefs.setDeviceEntitlementNoticeKey(null)
                openMain()
            } catch (e: ApiException) {
                // Only the device limit gets its own message here; invalid credentials are not
                // checked on this path.
                when {
                    AuthErrorMapper.isDeviceLimit(e) ->
                        showMessage(getString(R.string.error_device_limit))
                    else -> showMessage(getString(R.string.unknown_error))
                }
            } catch (_: Exception) {
                showMessage(getString(R.string.error_network))
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Called on Dispatchers.IO; a true result is read by the callers as the device limit being
     * reached.
     */
    private fun tryRegisterDevice(api: ApiClient): Boolean =
        AccountDeviceRegistrar.tryRegister(api, deviceName())

    /**
     * Whitespace runs collapse to one space, then the text is trimmed and cut to 32 characters;
     * for example, manufacturer "Google" and model "Pixel  7" give "Android Google Pixel 7".
     */
    private fun deviceName(): String =
        "Android ${Build.MANUFACTURER} ${Build.MODEL}".replace(Regex("\\s+"), " ").trim().take(32)

    private fun extractToken(input: String): String {
        val raw = input.trim()
        if (raw.isEmpty()) return ""
        if (
            raw.startsWith("almemex://") ||
            raw.startsWith("https://") ||
            raw.startsWith("http://")
        ) {
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            if (uri != null) {
                tokenFromUri(uri)?.let { return it }
            }
            // The captured value stops at &, #, or whitespace.
            Regex("""(?:^|[?&#])token=([^&#\s]+)""").find(raw)?.groupValues?.getOrNull(1)
                ?.let { if (it.isNotEmpty()) return it }
            Regex("""(?:^|[?&#])t=([^&#\s]+)""").find(raw)?.groupValues?.getOrNull(1)
                ?.let { if (it.isNotEmpty()) return it }
        }
        return raw
    }

    private fun setBusy(busy: Boolean) {
        binding.pbLogin.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnAction.isEnabled = !busy
    }

    private fun showMessage(message: String) {
        binding.tvMessage.text = message
        // A blank message hides the view rather than leaving an empty gap.
        binding.tvMessage.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing takes this screen off the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    companion object {
        private const val MODE_LOGIN = 0
        private const val MODE_REGISTER = 1
        private const val MODE_JOIN = 2
    }
}
