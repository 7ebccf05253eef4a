/*
 * Checks how Playlist moves its current index on plain lists built by playlist(size): next with
 * AUTOMATIC or MANUAL advance, previous, each repeat mode, and a shuffle order. The tests set
 * fields such as currentIndex, repeatMode, shuffleMode and shuffleOrder directly, then read
 * currentIndex after each call. Each assertion therefore depends on the state the one before left.
 */
package com.solrelia.anachid.al3afasi;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static com.solrelia.anachid.al3afasi.Playlist.Advance.AUTOMATIC;
import static com.solrelia.anachid.al3afasi.Playlist.Advance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The order rules the player's next, previous and track end rest on. */
public class PlaylistOrderTest {

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        p.currentIndex = 2;
        // With no repeat mode, an AUTOMATIC advance from the last of three tracks returns false
        // and stays at 2, while a MANUAL one wraps to 0.
        assertFalse(p.next(AUTOMATIC));
        assertEquals(2, p.currentIndex);
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.currentIndex);
        // Previous from index 0 wraps to the last index, 2, and then steps back to 1.
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex);
        p.previous();
        assertEquals(1, p.currentIndex);

        // ONE_TRACK makes an AUTOMATIC advance return true yet keep index 1, while a MANUAL
        // advance still moves on to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(AUTOMATIC));
        assertEquals(1, p.currentIndex);
        p.next(MANUAL);
        assertEquals(2, p.currentIndex);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes the automatic advance wrap too, so 2 goes to 0.
        assertTrue(p.next(AUTOMATIC));
        assertEquals(0, p.currentIndex);
        // An empty list has nothing to move to, even on a manual advance.
        assertFalse(playlist(0).next(MANUAL));
    }

    @Test
    public void shuffleOrdersTheListWithTheCurrentTrackFirst() {
        Playlist p = playlist(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.currentIndex = 2;
        // The set comparison shows that every index appears exactly once, with the current index 2
        // placed first.
        p.shuffle();
        assertEquals(2, (int) p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(p.shuffleOrder));

        // A fixed order replaces the random one so the moves can be traced: 2 sits in third place,
        // so next goes to the last place, 1, and with no repeat the next automatic advance fails.
        p.shuffleOrder = Arrays.asList(3, 0, 2, 1);
        p.next(AUTOMATIC);
        assertEquals(1, p.currentIndex);
        assertFalse(p.next(AUTOMATIC));
        // With ALL_TRACKS the advance wraps from the last place to the first, 3. Previous then
        // wraps back to the last place, 1, and steps on to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(AUTOMATIC);
        assertEquals(3, p.currentIndex);
        p.previous();
        assertEquals(1, p.currentIndex);
        p.previous();
        assertEquals(2, p.currentIndex);

        // An order that no longer fits the list is made anew.
        p.items.add(new AudioItem("t4", null, null, AudioItem.Type.FILE));
        // The four-entry order no longer fits five items, and the test expects a rebuilt order of
        // five entries that still starts with track 2.
        p.next(MANUAL);
        assertEquals(5, p.shuffleOrder.size());
        assertEquals(2, (int) p.shuffleOrder.get(0));
    }

    /**
     * Builds size FILE items whose first argument is t0, t1 and so on, with null for the other
     * two; size 0 gives an empty list.
     */
    private static Playlist playlist(int size) {
        Playlist p = new Playlist();
        for (int i = 0; i < size; i++) {
            p.items.add(new AudioItem("t" + i, null, null, AudioItem.Type.FILE));
        }
        return p;
    }
}
