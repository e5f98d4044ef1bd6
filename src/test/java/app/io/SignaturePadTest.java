/*
 * Robolectric tests for SignaturePad: touches become an encoded stroke string, that string loads
 * back into the same paths and last point, layout attributes reach the view, and malformed strings
 * are trimmed.
 */
package app.io;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignaturePadTest {

    /**
     * Uses the current uptime for both down and event time and calls onTouchEvent directly, with
     * no view dispatch.
     */
    private static void touch(SignaturePad pad, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void strokesAreEncodedAndLoadBack() {
        SignaturePad pad = new SignaturePad(RuntimeEnvironment.getApplication(), null);
        assertEquals(2.0f, pad.scale, 0);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 61, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 62, 62);
        touch(pad, MotionEvent.ACTION_UP, 62, 62);
        // A second down starts a new stroke, which is the second '|' segment; a down and up at one
        // point store a single pair.
        touch(pad, MotionEvent.ACTION_DOWN, 300, 4);
        touch(pad, MotionEvent.ACTION_UP, 300, 4);

        // stored units are pixels / 2; 5 = "AFAA", 30 = "BOAA", 150 = 0x96 = "JGAA", 2 = "ACAA"
        assertEquals("|AFAAAFAABOAABOAA|JGAAACAA", pad.data);
        assertEquals(2, pad.paths.size());
        assertEquals(true, pad.dirty);

        SignaturePad loaded = new SignaturePad(RuntimeEnvironment.getApplication(), null);
        loaded.load(pad.data);
        assertEquals(2, loaded.paths.size());
        assertEquals(pad.data, loaded.data);
        // The stored value is 150, but lastX reads 300, so load multiplies by scale again.
        assertEquals(300, loaded.lastX);
        assertEquals(4, loaded.lastY);
        // Loading does not count as drawing, so dirty stays false.
        assertEquals(false, loaded.dirty);
    }

    @Test
    public void aPadFromALayoutKeepsItsAttributes() {
        SignaturePad pad = new SignaturePad(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/text1").build());
        assertEquals(com.meltanix.dupdate2.R.id.text1, pad.getId());
    }

    @Test
    public void aTruncatedLastPairIsDropped() {
        SignaturePad pad = new SignaturePad(RuntimeEnvironment.getApplication(), null);
        // The trailing JG is shorter than one four-letter value and is dropped, leaving one stroke
        // that ends at 30 × 2 = 60.
        pad.load("|AFAAAFAABOAABOAAJG");
        assertEquals(1, pad.paths.size());
        assertEquals(60, pad.lastX);
        // The second stroke has an x but no y, so the whole stroke is dropped and lastX stays at
        // 10 from the first.
        pad.load("|AFAAAFAA|JGAA");
        assertEquals(1, pad.paths.size());
        assertEquals(10, pad.lastX);
        pad.load("no strokes");
        assertEquals(0, pad.paths.size());
        assertEquals("", pad.data);
    }
}
