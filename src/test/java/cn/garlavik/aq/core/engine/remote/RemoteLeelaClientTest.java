package cn.garlavik.aq.core.engine.remote;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLeelaClientTest {

    /**
     * A finished game kept on the client's own board (no SSH server: the remote answers fail):
     * black owns the left ten columns, white the right nine, where a lone black stone is dead.
     * The local count leaves it out: 190 against 171, less komi 7.5.
     */
    @Test
    public void finalScoreLeavesDeadStonesOut() {
        RemoteConfig config = new RemoteConfig();
        config.mHost = "localhost";
        config.mCommand = "leelaz --gtp";
        RemoteLeelaClient client = new RemoteLeelaClient(config);
        // Black fills column 9 and white column 10, so black's area is columns 0 to 9 and white's
        // columns 10 to 18.
        for (int y = 0; y < 19; y++) {
            client.play(new Point(9, y), true);
            client.play(new Point(10, y), false);
        }
        client.play(new Point(14, 4), false);
        client.play(new Point(15, 9), true);
        // 10 × 19 = 190 and 9 × 19 = 171, with the dead black stone's point counted for white; 190
        // − 171 − 7.5 = 11.5.
        assertEquals("= B+11.5", client.finalScore());
    }
}
