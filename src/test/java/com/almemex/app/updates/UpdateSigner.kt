package com.almemex.app.updates

import com.almemex.app.BuildConfig
import java.security.Key
import java.security.KeyFactory
import java.security.KeyFactorySpi
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.security.Signature
import java.security.spec.KeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * The update channel's publisher, for tests: this key pair stands in for the publisher's, and while
 * installed, the host's Ed25519 key factory hands out its public key for the app's built-in one (a
 * host provisioned with the test's key), so a manifest signed here verifies and any other does not.
 */
object UpdateSigner {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val builtIn = Base64.getDecoder().decode(BuildConfig.UPDATE_MANIFEST_PUBLIC_KEY_RAW_B64).toList()

    private val provider = object : Provider("UpdateSigner", "1", "test update publisher key") {
        init {
            putService(object : Service(this, "KeyFactory", "Ed25519", KeyFactorySpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = object : KeyFactorySpi() {
                    val host: KeyFactory = KeyFactory.getInstance("Ed25519", "SunEC")
                    override fun engineGeneratePublic(spec: KeySpec) =
                        if (spec is X509EncodedKeySpec && spec.encoded.takeLast(32) == builtIn) pair.public else host.generatePublic(spec)
                    override fun engineGeneratePrivate(spec: KeySpec) = host.generatePrivate(spec)
                    override fun <T : KeySpec> engineGetKeySpec(key: Key, type: Class<T>): T = host.getKeySpec(key, type)
                    override fun engineTranslateKey(key: Key): Key = host.translateKey(key)
                }
            })
        }
    }

    fun install() {
        Security.insertProviderAt(provider, 1)
    }

    fun uninstall() = Security.removeProvider(provider.name)

    fun sign(manifest: UpdateManifest): UpdateManifest {
        val signature = Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(manifest.canonicalPayload())
            sign()
        }
        return manifest.copy(signature = Base64.getEncoder().encodeToString(signature))
    }

    /** [body], a channel manifest, with its signature added. */
    fun signed(body: String): String = JSONObject(body).put("signature", sign(UpdateManifest.parse(body)).signature).toString()
}
