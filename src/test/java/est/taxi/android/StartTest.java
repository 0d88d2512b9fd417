package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import est.taxi.android.ui.fragments.CreateOrderFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StandInServers;

/** J1: the app opens from the manifest's launcher on its first screen, a guest's order screen. */
@RunWith(HostRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }

    @Test
    public void opensOnTheOrderScreenOnceTheCountriesAreLoaded() throws Exception {
        // the splash moves on only when the auth server's countries arrive (else: the connection error screen)
        Act act = Start.launch();
        assertEquals(CreateOrderFragment.class, Start.top(act).getClass());
        // Reads only shown views, so the text must be visible on screen, not just present in the
        // layout.
        assertTrue(Start.texts(Start.top(act).getView(), new java.util.ArrayList<>()).contains(act.getString(R.string.co_connect)));
    }
}
