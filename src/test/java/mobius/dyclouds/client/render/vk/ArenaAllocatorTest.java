package mobius.dyclouds.client.render.vk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArenaAllocatorTest {

    @Test
    void firstFitTakesTheLowestHoleThatFits() {
        ArenaAllocator a = new ArenaAllocator(100);
        assertEquals(0, a.allocate(10));
        assertEquals(10, a.allocate(20));
        assertEquals(30, a.allocate(30));
        a.release(0, 10);
        // The 10-face hole at 0 cannot hold 15, so the allocation goes after the last block at 60.
        assertEquals(60, a.allocate(15));   // the 10-face hole at 0 is too small
        assertEquals(0, a.allocate(4));     // first fit, not best fit
        // Free space is 4..10 and 75..100.
        assertEquals(-1, a.allocate(26));   // 6 + 25 free, but not in one piece
        // A zero-size request is rejected with -1.
        assertEquals(-1, a.allocate(0));
    }

    @Test
    void releasedNeighboursCoalesce() {
        ArenaAllocator a = new ArenaAllocator(90);
        int x = a.allocate(30), y = a.allocate(30), z = a.allocate(30);
        a.release(x, 30);
        a.release(z, 30);
        // The two 30-face holes are not adjacent, so 60 does not fit.
        assertEquals(-1, a.allocate(60));
        a.release(y, 30);                   // joins both sides
        assertEquals(0, a.allocate(90));
    }
}
