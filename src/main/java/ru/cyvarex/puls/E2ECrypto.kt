/*
 * Encrypts a text once under a fresh AES-256-GCM key and seals that key separately for each
 * recipient device, so any listed device can open the envelope with its own private key.
 * encryptText makes the message key, one ephemeral P-256 pair and a salt. For each device it runs
 * ECDH, derives a wrapping key with hkdf and seals the message key with gcmEncrypt. decryptText
 * finds its own deviceId entry, repeats the ECDH from the other side using epk, derives the same
 * wrapping key, then opens the message key and after it the text.
 */
package ru.cyvarex.puls

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * End-to-end шифрование сообщений:
 *   - identity = ECDH P-256 на устройство (raw-публичник 65 байт, base64);
 *   - на сообщение: случайный AES-256 ключ K шифрует текст (AES-256-GCM);
 *     K заворачивается эфемерным ECDH под каждый identity-ключ устройства (HKDF-SHA256 -> KEK);
 *   - конверт {v:1, epk, salt, iv, ct, keys:{deviceId: base64(IV||wrappedK)}}.
 */
object E2ECrypto {

    /**
     * deviceId is the name under which this device's sealed message key is stored in the
     * envelope's keys object.
     */
    data class Device(val deviceId: String, val publicKey: String)   // publicKey — base64 raw-публичника

    /** Identity устройства: deviceId + приватный ключ + публичник (base64 raw). */
    data class Identity(val deviceId: String, val privateKey: PrivateKey, val publicKeyB64: String)

    /**
     * One shared generator supplies every key, IV and salt through randomBytes.
     */
    private val random = SecureRandom()
    /**
     * HKDF info bytes; sender and receiver must use the same value, or the wrapped key will not
     * open.
     */
    private val info = "pulse-e2e-v1".toByteArray()

    // ---- encoding ----
    fun base64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

    // ---- raw-ключи P-256: 65 байт 0x04 || X || Y (как в WebCrypto) ----

    private fun ecParams(): ECParameterSpec {
        /**
         * Curve parameters come from the provider by name, so the point rebuilt in publicFromRaw
         * uses the same curve as the keys made in generateIdentity.
         */
        val ap = AlgorithmParameters.getInstance("EC")
        ap.init(ECGenParameterSpec("secp256r1"))
        return ap.getParameterSpec(ECParameterSpec::class.java)
    }

    private fun publicFromRaw(raw: ByteArray): PublicKey {
        // Skips the format byte at index 0, so X is bytes 1..32 and Y is bytes 33..64. Both are
        // read as unsigned (signum 1), so a set top bit does not make them negative, and input
        // shorter than 65 bytes throws.
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), ecParams()))
    }

    /**
     * Pads or trims a coordinate to exactly 32 bytes, because BigInteger.toByteArray is minimal
     * two's complement. A coordinate starting 0x80 gains a 0x00 sign byte (33 bytes), which is
     * dropped, and a coordinate equal to 1 gives a single byte that gets 31 leading zeros.
     */
    private fun fixed(bn: BigInteger): ByteArray {
        val a = bn.toByteArray()
        return when {
            a.size == 32 -> a
            a.size == 33 && a[0] == 0.toByte() -> a.copyOfRange(1, 33)
            a.size < 32 -> ByteArray(32 - a.size) + a
            else -> a.copyOfRange(a.size - 32, a.size)
        }
    }

    fun rawFromPublic(key: PublicKey): ByteArray {
        val w = (key as ECPublicKey).w
        // The result is always 1 + 32 + 32 = 65 bytes, the layout publicFromRaw reads.
        return byteArrayOf(0x04) + fixed(w.affineX) + fixed(w.affineY)
    }

    // ---- identity ----

    /** Свежая пара ключей + случайный deviceId. */
    fun generateIdentity(): Identity {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        val pair = gen.generateKeyPair()
        return Identity(UUID.randomUUID().toString(), pair.private, base64(rawFromPublic(pair.public)))
    }

    /** Identity из сохранённого приватника (PKCS8) + публичника (base64 raw) + deviceId. */
    fun identityFrom(privatePkcs8: ByteArray, publicB64: String, deviceId: String): Identity {
        // The public key is not rebuilt from the private one, so the caller must pass a matching
        // pair: senders seal under publicB64, while decryption uses priv.
        val priv = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privatePkcs8))
        return Identity(deviceId, priv, publicB64)
    }

    private fun sharedSecret(privateKey: PrivateKey, publicRaw: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privateKey)
        ka.doPhase(publicFromRaw(publicRaw), true)
        // The secret is fed to hkdf rather than used directly as a key.
        return ka.generateSecret()
    }

    /** HKDF-SHA256 (RFC 5869) -> 32 байта: extract(salt, ikm) + expand с info. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // Extract step: the random salt is the HMAC key and the ECDH secret is the message.
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var prev = ByteArray(0)
        var i = 1
        // One SHA-256 output is 32 bytes, so the loop runs once, computing HMAC(prk, info || 0x01)
        // with prev empty.
        while (out.size() < 32) {
            mac.update(prev)
            mac.update(info)
            mac.update(i.toByte())
            prev = mac.doFinal()
            out.write(prev)
            i++
        }
        return out.toByteArray().copyOf(32)
    }

    private fun gcmEncrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag is appended to the output, so a 32-byte message key seals to 48 bytes.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return c.doFinal(data)
    }

    /** AES-GCM decrypt; null — если ключ или тег не сошлись. */
    private fun gcmDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray? = try {
        // Any failure, including a tag mismatch from a wrong key or altered data, becomes null, so
        // decryptText can return null instead of throwing.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.doFinal(data)
    } catch (e: Exception) { null }

    /** Шифр текста под все identity-ключи участников. null не возвращаем: пустой keys = некому читать. */
    fun encryptText(text: String, devices: List<Device>): JSONObject {
        val key = randomBytes(32)
        val iv = randomBytes(12)
        val ct = gcmEncrypt(key, iv, text.toByteArray(Charsets.UTF_8))

        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        // One ephemeral pair serves every device; each device still gets its own wrapping key,
        // because its public key differs, and its own random wiv.
        val eph = gen.generateKeyPair()
        val epk = rawFromPublic(eph.public)
        val salt = randomBytes(16)

        val keys = JSONObject()
        for (d in devices) {
            val kek = hkdf(sharedSecret(eph.private, unb64(d.publicKey)), salt)
            val wiv = randomBytes(12)
            // Each entry is wiv followed by the sealed key: 12 + 48 = 60 bytes before base64.
            val wrapped = wiv + gcmEncrypt(kek, wiv, key)
            keys.put(d.deviceId, base64(wrapped))
        }
        return JSONObject()
            .put("v", 1)
            .put("epk", base64(epk))
            .put("salt", base64(salt))
            .put("iv", base64(iv))
            .put("ct", base64(ct))
            .put("keys", keys)
    }

    /** Расшифровать конверт моим identity. null — если меня нет в keys или ключ поломан. */
    fun decryptText(envelope: JSONObject, identity: Identity): String? {
        val keys = envelope.optJSONObject("keys") ?: return null
        val wrapped = keys.optString(identity.deviceId)
        if (wrapped.isEmpty()) return null
        val wbytes = unb64(wrapped)
        // An entry must hold the 12-byte wiv plus ciphertext, and shorter ones are rejected before
        // slicing.
        if (wbytes.size <= 12) return null
        val wiv = wbytes.copyOfRange(0, 12)
        val wct = wbytes.copyOfRange(12, wbytes.size)
        // epk and salt are read with getString, so a missing field throws instead of returning
        // null.
        val kek = hkdf(sharedSecret(identity.privateKey, unb64(envelope.getString("epk"))),
            unb64(envelope.getString("salt")))
        // A wrong private key gives a different wrapping key, so the tag check fails here.
        val key = gcmDecrypt(kek, wiv, wct) ?: return null
        // The text is decrypted only after the message key opens, using the envelope's own iv.
        val plain = gcmDecrypt(key, unb64(envelope.getString("iv")),
            unb64(envelope.getString("ct"))) ?: return null
        return String(plain, Charsets.UTF_8)
    }

    /**
     * Fills a new array of the given size from the shared SecureRandom.
     */
    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }
}
