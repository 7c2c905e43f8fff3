/*
 * Checks ColorMath's luminance ends, its XYZ round trip, its alpha compositing and its alpha range
 * check.
 */
package util.color

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ColorMathTest {
    @Test
    fun conversionsBlendingAndAlpha() {
        assertEquals(1.0, ColorMath.luminance(Color.WHITE), 1e-3)
        assertEquals(0.0, ColorMath.luminance(Color.BLACK), 1e-9)
        val xyz = DoubleArray(3)
        for (c in intArrayOf(Color.rgb(12, 200, 99), Color.rgb(3, 4, 5), Color.WHITE)) {
            ColorMath.colorToXyz(c, xyz)
            // Converting to XYZ and back must give the same packed color for each sample,
            // including near-black and white.
            assertEquals(c, ColorMath.xyzToRgb(xyz[0], xyz[1], xyz[2]))
        }
        val blue = Color.rgb(0, 0, 255)
        assertEquals(Color.rgb(9, 8, 7), ColorMath.compositeColors(Color.rgb(9, 8, 7), blue))
        // Red at alpha 128 over opaque blue gives red 255·128/255 = 128 and blue 255·127/255 =
        // 127.
        assertEquals(Color.rgb(128, 0, 127), ColorMath.compositeColors(Color.argb(128, 255, 0, 0), blue))
        assertEquals(0x7F123456, ColorMath.withAlpha(0xFF123456.toInt(), 0x7F))
        // Alpha values outside 0..255, such as 256 and -1, are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ColorMath.withAlpha(0, 256) }
        assertThrows(IllegalArgumentException::class.java) { ColorMath.withAlpha(0, -1) }
    }
}
