package dz.badis.tech.ostadi.classes

import Triangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rectangle and Triangle, used directly (no lesson kind reaches them). */
class ShapesTest {
    @Test
    fun rectangleKnownPerimeter() {
        assertEquals("P = 14", Rectangle(Unknowns("3"), Unknowns("4"), P = Unknowns("14")).getAnswer('P'))
    }

    @Test
    fun sidesThatMakeNoTriangle() {
        // 1, 1 and 5: the law of cosines gives NaN angles, kept as NaN in degrees
        assertTrue(Triangle(arrayListOf(1.0, 1.0, 5.0)).apply { defineAngles() }.angleDegree().all { it.isNaN() })
    }
}
