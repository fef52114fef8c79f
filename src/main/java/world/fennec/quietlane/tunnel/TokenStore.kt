package world.fennec.quietlane.tunnel

import android.content.Context
import java.util.Base64

/**
 * Sealed-at-rest storage for the device token.
 *
 * The token JSON is sealed by a [Sealer], Base64-encoded and kept in a [Slot].
 */
class TokenStore(private val sealer: Sealer, private val slot: Slot) {

    fun load(): String? {
        val raw = slot.read() ?: return null
        return try {
            // A malformed Base64 string throws here and is caught below, like a failed open.
            sealer.open(Base64.getDecoder().decode(raw)).toString(Charsets.UTF_8)
        } catch (_: Exception) {
            // Data that cannot be decoded or opened is treated as no token.
            null
        }
    }

    fun save(json: String) {
        // Base64 is needed because the slot stores only strings.
        slot.write(Base64.getEncoder().encodeToString(sealer.seal(json.toByteArray(Charsets.UTF_8))))
    }

    fun delete() = slot.write(null)

    companion object {
        fun create(context: Context): TokenStore {
            val prefs = context.getSharedPreferences("quietlane-device", Context.MODE_PRIVATE)
            return TokenStore(
                sealer = KeystoreSealer("quietlane-device-token"),
                slot = object : Slot {
                    override fun read(): String? = prefs.getString("sealed", null)
                    override fun write(value: String?) {
                        // commit() writes synchronously, so the stored value has changed on disk
                        // by the time write returns.
                        prefs.edit().apply {
                            // A null value removes the key, so a later read returns null and load
                            // reports no token.
                            if (value == null) remove("sealed") else putString("sealed", value)
                        }.commit()
                    }
                },
            )
        }
    }
}
