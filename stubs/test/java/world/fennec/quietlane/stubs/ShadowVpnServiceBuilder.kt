// Stand-in for the device's TUN interface behind VpnService.Builder, which Robolectric lacks: its
// String overloads (which need Android's InetAddress.parseNumericAddress) parse the address and go
// on to the real InetAddress overloads, and establish() answers one end of a pipe and keeps what the
// tunnel was built with. Registered in robolectric.properties.
package world.fennec.quietlane.stubs

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = VpnConfig(ReflectionHelpers.getField<VpnConfig>(builder, "mConfig"))
        config.addresses = ArrayList(ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes"))
        tunnel = config
        val (tun, other) = ParcelFileDescriptor.createPipe()
        other.close()
        return tun.also { descriptor = it }
    }

    companion object {
        /** what the last tunnel was built with (its routes of type RTN_THROW are the excluded ones). */
        @Volatile @JvmStatic var tunnel: VpnConfig? = null

        /** the descriptor that the last tunnel answered. */
        @Volatile @JvmStatic var descriptor: ParcelFileDescriptor? = null
    }
}
