/*
 * Example: seals the text given in the arguments for two devices, opens it as each of them, as a
 * third identity that is not a recipient, and as the first identity restored from its stored form.
 */
package ru.cyvarex.puls

fun main(args: Array<String>) {
    val text = args.joinToString(" ")
    val alice = E2ECrypto.generateIdentity()
    val bob = E2ECrypto.generateIdentity()
    val devices = listOf(alice, bob).map { E2ECrypto.Device(it.deviceId, it.publicKeyB64) }
    val envelope = E2ECrypto.encryptText(text, devices)
    println("envelope: ${envelope.toString(2)}")
    println("device 1: ${E2ECrypto.decryptText(envelope, alice)}")
    println("device 2: ${E2ECrypto.decryptText(envelope, bob)}")
    println("not a recipient: ${E2ECrypto.decryptText(envelope, E2ECrypto.generateIdentity())}")

    // What a device keeps between runs: its PKCS8 private key, base64 raw public key and deviceId.
    val restored = E2ECrypto.identityFrom(alice.privateKey.encoded, alice.publicKeyB64, alice.deviceId)
    println("device 1 restored: ${E2ECrypto.decryptText(envelope, restored)}")
}
