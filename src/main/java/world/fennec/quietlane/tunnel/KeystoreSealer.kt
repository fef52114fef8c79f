/*
 * Encrypts and decrypts byte arrays with AES-256 in GCM mode for the Sealer interface; seal and
 * open each fetch the key through key(), so neither needs any setup first.
 */
package world.fennec.quietlane.tunnel

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * seals with an AES/GCM key kept in the Android key store under [alias], made there on first use.
 * the sealed bytes are the IV followed by the ciphertext.
 */
class KeystoreSealer(private val alias: String) : Sealer {

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(alias, null) as SecretKey?)?.let { return it }
        // GCM with no padding here must match TRANSFORMATION, or the key store refuses to
        // initialise the cipher.
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).apply { init(spec) }.generateKey()
    }

    override fun seal(plain: ByteArray): ByteArray {
        // the key store picks the IV, so it is read back from the cipher.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // A 5-byte input seals to 33 bytes: a 12-byte IV, 5 ciphertext bytes and the 16-byte tag
        // that doFinal appends.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_SIZE))
        // A wrong key or altered bytes make doFinal throw AEADBadTagException; input shorter than
        // 12 bytes fails earlier, at GCMParameterSpec.
        return cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE)
    }

    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
    }
}
