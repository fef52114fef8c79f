/*
 * Checks that the value classes compare, hash and print by their fields. Every instance comes from
 * a fresh helper call, so equality is always tested between distinct objects, and each
 * single-field change must break it.
 */
package world.fennec.quietlane.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BoundValuesTest {
    private fun options() = Options().apply {
        dataDir = "/d"
        tunFD = 5
        hostname = "h"
        osVersion = "15"
        deviceModel = "m"
        appVersion = "1.0"
        memoryLimitMB = 64
    }

    @Test
    fun equalsComparesEveryFieldAndHashCodeFollows() {
        assertEquals(options(), options())
        assertEquals(options().hashCode(), options().hashCode())
        // One change per lambda, each applied to a fresh baseline, so every field is shown to
        // count; hostname = null also tests null against a value.
        val changes = listOf<Options.() -> Unit>(
            { dataDir = "/e" }, { tunFD = 6 }, { hostname = null }, { osVersion = "14" },
            { deviceModel = "n" }, { appVersion = "2.0" }, { memoryLimitMB = 65 },
        )
        for (change in changes) assertNotEquals(options(), options().apply(change))
        // a null string matches only null
        val a = Member().apply { name = null }
        assertNotEquals(a, Member().apply { name = "" })
        // A new Member equals one whose name is set to null, so its name starts as null.
        assertEquals(a, Member())
        // The hash for MTU 1280 is pinned, so any change to the hashing shows up here.
        assertEquals(1311, NetworkConfig().apply { mtu = 1280 }.hashCode())
    }

    @Test
    fun toStringListsEveryFieldWithATrailingComma() {
        // Field names print in their own capitalisation, such as DataDir and TunFD.
        assertEquals(
            "Options{DataDir:/d,TunFD:5,Hostname:h,OSVersion:15,DeviceModel:m,AppVersion:1.0,MemoryLimitMB:64,}",
            options().toString(),
        )
        val service = Service().apply { name = "a"; dnsName = "b"; address = "c"; kind = "d"; url = "e" }
        assertEquals("Service{Name:a,DNSName:b,Address:c,Kind:d,URL:e,}", service.toString())
        assertEquals("NetworkConfig{MTU:1280,}", NetworkConfig().apply { mtu = 1280 }.toString())
    }

    @Test
    fun statusComparesAndPrintsItsMemberAndDevice() {
        fun member() = Member().apply { name = "Ann"; email = "ann@example"; picture = null }
        fun device() = Device().apply { name = "p"; dnsName = "p.q"; address = "100.64.0.7"; os = "android"; online = true; connection = "direct"; relay = "r" }
        fun status(member: Member) = Status().apply {
            state = "Running"; signedIn = true; allowIncoming = false; networkDomain = "q"; this.member = member; self = device()
        }
        val member = member()
        // The member setter keeps the very object it is given, not a copy.
        assertSame(member, status(member).member)
        // Two member() calls give distinct objects, so nested members compare by value.
        assertEquals(status(member), status(member()))
        assertEquals(status(member).hashCode(), status(member()).hashCode())
        assertNotEquals(status(member), status(member().apply { email = "bob@example" }))
        assertNotEquals(status(member), status(member).apply { self = device().apply { online = false } })
        // Nested values print through their own toString, and a null field prints as null.
        assertEquals(
            "Status{State:Running,SignedIn:true,AllowIncoming:false,NetworkDomain:q," +
                "Member:Member{Name:Ann,Email:ann@example,Picture:null,}," +
                "Self:Device{Name:p,DNSName:p.q,Address:100.64.0.7,OS:android,Online:true,Connection:direct,Relay:r,},}",
            status(member).toString(),
        )
    }
}
