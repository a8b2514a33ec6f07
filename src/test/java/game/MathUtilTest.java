/*
 * Checks the static geometry helpers. append leaves its answer in the shared static
 * MathUtil.result rather than returning it, so each call's check must read result before the next
 * call. angleBetween gives whole degrees from 0 to 359, measured from the first point to the
 * second.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest
{
    @Test
    public void appendDropsTheOldestBeyondMax()
    {
        // A null array counts as empty, so the result holds just the new value.
        MathUtil.append(null, 7, 999);
        assertArrayEquals(new int[] { 7 }, MathUtil.result);
        // The array is already at the max of 3, so the oldest value (1) is dropped to make room
        // for 4.
        MathUtil.append(new int[] { 1, 2, 3 }, 4, 3);
        assertArrayEquals(new int[] { 2, 3, 4 }, MathUtil.result);
        MathUtil.append(new int[] { 1, 2 }, 3, 999);
        assertArrayEquals(new int[] { 1, 2, 3 }, MathUtil.result);
    }

    @Test
    public void angleBetweenIsScreenAtan2InEveryQuadrant()
    {
        assertEquals(0, MathUtil.angleBetween(0, 0, 10, 0));
        assertEquals(45, MathUtil.angleBetween(0, 0, 10, 10));
        assertEquals(90, MathUtil.angleBetween(0, 0, 0, 10));
        assertEquals(135, MathUtil.angleBetween(0, 0, -10, 10));
        assertEquals(180, MathUtil.angleBetween(0, 0, -10, 0));
        assertEquals(225, MathUtil.angleBetween(0, 0, -10, -10));
        assertEquals(270, MathUtil.angleBetween(120, 300, 120, -80));
        assertEquals(315, MathUtil.angleBetween(0, 0, 10, -10));
        // atan(100/200) is about 26.57 degrees, so the result is rounded to the nearest degree
        // rather than cut down.
        assertEquals(27, MathUtil.angleBetween(0, 0, 200, 100));
    }

    @Test
    public void rectanglesAndDistance()
    {
        assertTrue(MathUtil.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        // The second rectangle starts at x 10, where the first ends, so touching edges do not
        // count as intersecting.
        assertFalse(MathUtil.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        // A 3 by 4 difference gives a distance of exactly 5.
        assertEquals(5, MathUtil.distanceBetween(1, 1, 4, 5));
    }
}
