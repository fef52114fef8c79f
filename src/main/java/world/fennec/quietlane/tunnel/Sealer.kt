/*
 * a two-way byte transform; only open carries a @Throws list, so Java callers must handle its key
 * store, certificate, cipher and I/O exceptions, while seal declares none.
 */
package world.fennec.quietlane.tunnel

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * seals byte strings for storage and opens them again.
 */
interface Sealer {
    fun seal(plain: ByteArray): ByteArray

    /**
     * the listed exceptions span key store loading, key recovery, cipher setup and a failed final
     * decryption step.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(sealed: ByteArray): ByteArray
}
