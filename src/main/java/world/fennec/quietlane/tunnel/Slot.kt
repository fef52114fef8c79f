package world.fennec.quietlane.tunnel

/**
 * a single stored string value that can be read and rewritten.
 */
interface Slot {
    /**
     * reads the stored string value back.
     */
    fun read(): String?
    fun write(value: String?)
}
