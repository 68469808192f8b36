package me.ralrarex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void aMemberStaysLoggedInAcrossInstancesAndAGuestHasNoId() {
        SessionManager guest = new SessionManager(RuntimeEnvironment.getApplication());
        assertFalse(guest.isLoggedIn());
        assertEquals(-1, guest.getUserId());
        guest.setUserId(12);
        guest.setLogin(true);
        SessionManager again = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(again.isLoggedIn());
        assertEquals(12, again.getUserId());
    }
}
