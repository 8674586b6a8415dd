/*
 * The text formats that Nightblast sends by SMS. A public key travels as keyMarker and its Base64
 * X.509 form. An alert travels as alertMarker, the priority, and three Base64 fields split by
 * colons: a fresh AES key sealed with the recipient's RSA key (OAEP), the GCM nonce, and the text
 * sealed with the AES key.
 */
package com.rentevel.dubster.nightblast

import android.content.Context
import android.telephony.SmsManager
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

const val connectMarker = "NIGHTBLAST:CONNECT"
const val keyMarker = "NIGHTBLAST:KEY:"
const val alertMarker = "NIGHTBLAST:ALERT:"

private const val rsaTransformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
private val oaepSpec = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)

fun ownKeyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

/**
 * Texts our public key to number, so that it can send us alerts.
 */
fun sendPublicKey(context: Context, number: String) {
    val publicKey = ownKeyStore().getCertificate(myKeyAlias).publicKey
    val manager = context.getSystemService(SmsManager::class.java)!!
    manager.sendMultipartTextMessage(number, null, manager.divideMessage(keyMarker + encode(publicKey.encoded)), null, null)
}

fun encryptAlert(publicKey: String, message: String, priority: Int): String {
    val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val rsa = Cipher.getInstance(rsaTransformation)
    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(publicKey))), oaepSpec)
    val aes = Cipher.getInstance("AES/GCM/NoPadding")
    aes.init(Cipher.ENCRYPT_MODE, aesKey)
    val body = aes.doFinal(message.toByteArray())
    return alertMarker + priority + ":" + encode(rsa.doFinal(aesKey.encoded)) + ":" + encode(aes.iv) + ":" + encode(body)
}

/**
 * Returns the priority and the text of an alert that encryptAlert sealed for privateKey.
 */
fun decryptAlert(privateKey: PrivateKey, text: String): Pair<Int, String> {
    val (priority, sealedKey, nonce, body) = text.removePrefix(alertMarker).split(":")
    val rsa = Cipher.getInstance(rsaTransformation)
    rsa.init(Cipher.DECRYPT_MODE, privateKey, oaepSpec)
    val aes = Cipher.getInstance("AES/GCM/NoPadding")
    aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(rsa.doFinal(decode(sealedKey)), "AES"), GCMParameterSpec(128, decode(nonce)))
    return priority.toInt() to String(aes.doFinal(decode(body)))
}
