package app.ads

import org.junit.Assert.assertEquals
import org.junit.Test

class AlphaCodecTest {
    private val codec = AlphaCodec(null)

    @Test
    fun toAlphaIdWritesBase14WithLettersAToN() {
        assertEquals("CA", codec.toAlphaId("28"))
        assertEquals("A", codec.toAlphaId("0"))
        assertEquals("N", codec.toAlphaId("-13"))
    }

    @Test
    fun ipToLongPacksTheFourParts() {
        assertEquals(3232235778L, codec.ipToLong("192.168.1.2"))
        assertEquals(0L, codec.ipToLong(""))
    }
}
