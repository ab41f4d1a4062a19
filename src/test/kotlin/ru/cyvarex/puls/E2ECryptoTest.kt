/*
 * Checks E2ECrypto end to end: the identities it generates, the envelope that encryptText builds,
 * and decryptText opening that envelope. The envelope holds one shared ciphertext and one key
 * entry per recipient device. Most tests use fresh identities, so they check sizes and round trips
 * rather than fixed bytes. The last test opens a fixed envelope made outside Kotlin. Each failure
 * case expects decryptText to return null rather than throw.
 */
package ru.cyvarex.puls

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.json.JSONObject

class E2ECryptoTest {

    /**
     * Mixed scripts make the UTF-8 byte count differ from the character count, which the
     * ciphertext length check depends on.
     */
    private val text = "Привет, 世界 ✓"

    /**
     * Keeps only the public half of an identity, as encryptText receives it for each recipient.
     */
    private fun device(identity: E2ECrypto.Identity) = E2ECrypto.Device(identity.deviceId, identity.publicKeyB64)

    @Test
    fun generateIdentityMakesRawPublicKeyAndOwnDeviceId() {
        val a = E2ECrypto.generateIdentity()
        val raw = E2ECrypto.unb64(a.publicKeyB64)
        // A 65-byte value starting with 0x04 is the uncompressed encoding of a P-256 point.
        assertEquals(65, raw.size)
        assertEquals(0x04.toByte(), raw[0])
        assertNotEquals(a.deviceId, E2ECrypto.generateIdentity().deviceId)
    }

    @Test
    fun identityFromStoredFormOpensEnvelopeForOriginal() {
        val a = E2ECrypto.generateIdentity()
        val envelope = E2ECrypto.encryptText(text, listOf(device(a)))
        val restored = E2ECrypto.identityFrom(a.privateKey.encoded, a.publicKeyB64, a.deviceId)
        assertEquals(text, E2ECrypto.decryptText(envelope, restored))
    }

    @Test
    fun encryptTextBuildsEnvelopeWithEntryPerDevice() {
        val ids = listOf(E2ECrypto.generateIdentity(), E2ECrypto.generateIdentity())
        val envelope = E2ECrypto.encryptText(text, ids.map { device(it) })
        assertEquals(1, envelope.getInt("v"))
        assertEquals(65, E2ECrypto.unb64(envelope.getString("epk")).size)
        assertEquals(16, E2ECrypto.unb64(envelope.getString("salt")).size)
        assertEquals(12, E2ECrypto.unb64(envelope.getString("iv")).size)
        // The ciphertext is the UTF-8 plaintext plus a 16-byte GCM tag, so here it is the text's
        // byte count plus 16.
        assertEquals(text.toByteArray().size + 16, E2ECrypto.unb64(envelope.getString("ct")).size)
        val keys = envelope.getJSONObject("keys")
        // Entries are keyed by deviceId, exactly one for each device passed in and no others.
        assertEquals(ids.map { it.deviceId }.toSet(), keys.keySet())
        for (id in ids) assertEquals(60, E2ECrypto.unb64(keys.getString(id.deviceId)).size)
    }

    @Test
    fun decryptTextReadsTextForEachListedDevice() {
        val ids = listOf(E2ECrypto.generateIdentity(), E2ECrypto.generateIdentity())
        val envelope = E2ECrypto.encryptText(text, ids.map { device(it) })
        for (id in ids) assertEquals(text, E2ECrypto.decryptText(envelope, id))
    }

    @Test
    fun decryptTextGivesNullWhenItCannotOpen() {
        val a = E2ECrypto.generateIdentity()
        val envelope = E2ECrypto.encryptText(text, listOf(device(a)))
        // Reparsing gives each tampered case a fresh envelope, since put changes a JSONObject in
        // place.
        fun copy() = JSONObject(envelope.toString())

        assertNull(E2ECrypto.decryptText(envelope, E2ECrypto.generateIdentity()), "not in keys")

        // Same deviceId, so the entry is found, but this different private key cannot derive the
        // key that unwraps it.
        val otherKey = E2ECrypto.generateIdentity().copy(deviceId = a.deviceId)
        assertNull(E2ECrypto.decryptText(envelope, otherKey), "another private key")

        val ct = E2ECrypto.unb64(envelope.getString("ct"))
        // Flipping one bit of the ciphertext makes GCM authentication fail.
        ct[0] = (ct[0].toInt() xor 1).toByte()
        assertNull(E2ECrypto.decryptText(copy().put("ct", E2ECrypto.base64(ct)), a), "ct altered")

        val short = copy()
        // Eleven bytes is far short of the 60 each entry has, and decryptText must still answer
        // null.
        short.getJSONObject("keys").put(a.deviceId, E2ECrypto.base64(ByteArray(11)))
        assertNull(E2ECrypto.decryptText(short, a), "entry shorter than its wiv")
    }

    @Test
    fun decryptTextOpensEnvelopeMadeWithWebCrypto() {
        // Rebuilds the recipient from its stored form under the deviceId that names its entry in
        // the envelope's keys.
        val recipient = E2ECrypto.identityFrom(E2ECrypto.unb64(WEB_PKCS8), WEB_PUBLIC, "webcrypto-device")
        assertEquals("Тайна: 秘密 ✓", E2ECrypto.decryptText(JSONObject(WEB_ENVELOPE), recipient))
    }

    private companion object {
        // Made once in Node.js WebCrypto: ECDH P-256 deriveBits 256, HKDF-SHA256 with the
        // envelope's salt and info "pulse-e2e-v1", AES-GCM with a 128-bit tag.
        const val WEB_ENVELOPE = """{"v":1,"epk":"BIUUctfnWk22hdz4YbkAVpJ+H8PsaUHsLY3eXEJYKYsKmb8luuNT869+bjJcvwqLuEUQ4JvddZfBup8I/qpd5u0=","salt":"KJ/dqoZUdm845vj039yIDA==","iv":"QYb2ucMrXse+mLSx","ct":"rKta4gZ7AOS6vjZRT880fUYmkl2KJDRJhPtkAykCbSJVaUPAmhE=","keys":{"webcrypto-device":"wQrTGouXHfbCw8x866gKsqFWljxf9X3tBihyN0uv4+2YBBdNaM6bf76sSqpGe0c757LWISve89d1eoV9"}}"""
        const val WEB_PKCS8 = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgdQpzR/55D4P+CQXEULGW6vv7e3K0GqwUAXf3OnDdqROhRANCAASSJiI8jVRt4r4hauCJTTtedWAeOyLN/HMMfMmdSBBnzykHeykS46E/nfbUeABEp/KU0Fcd56P5195kvy8mN6jZ"
        const val WEB_PUBLIC = "BJImIjyNVG3iviFq4IlNO151YB47Is38cwx8yZ1IEGfPKQd7KRLjoT+d9tR4AESn8pTQVx3no/nX3mS/LyY3qNk="
    }
}
