/*
 * Robolectric tests of the drawing viewer. Before each test the stub server is reset and a user is
 * signed in with the drawing tree loaded. The first test opens a two-page drawing and checks the
 * gestures: a middle tap hides the tool bar, a right-margin tap turns to page 1, a rightward swipe
 * returns to page 0 and a pinch enlarges the page view. The second test drags on a fresh reader
 * that shows no page and expects it to stay without a displayed view. The pinch helper builds
 * two-finger events by hand, because ViewerSteps only makes one-finger ones.
 */
package com.gardevik.field365.viewer;

import android.view.MotionEvent;
import android.view.View;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.mainpage.pdf.Field365MuPDFReaderView;
import com.gardevik.field365.module.mainpage.pdf.Field365PageView;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static com.gardevik.field365.viewer.ViewerSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // The reset comes before sign-in, so server state from an earlier test does not carry
        // over.
        StubServer.start().reset();
        signInWithTree(host);
    }

    @Test
    public void pagesTurnByMarginTapAndSwipeAndPinchZooms() {
        OpenFileActivity page = openViewer(host, 1002, 5002);
        Field365MuPDFReaderView reader = reader(page);
        // Version 5002 of drawing 1002 has two pages, so there is a page to turn to.
        assertEquals(2, reader.getAdapter().getCount());
        assertEquals(0, pageView(page).getPage());
        int w = reader.getWidth();
        int h = reader.getHeight();

        // no link on the plain page: a tap in the middle reaches the main area and hides the tool bar
        View bar = page.findViewById(R.id.tuku_open_file_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(reader, w / 2f, h / 2f);
        assertEquals(View.GONE, bar.getVisibility());

        // The tap lands 5 px from the right edge. The 800 ms idle lets the page change finish
        // before the page is checked.
        tap(reader, w - 5, h / 2f);
        host.idle(800);
        assertEquals(1, pageView(page).getPage());
        // The finger moves right, from a quarter of the width to 10 px short of the right edge,
        // which brings back the previous page. With w = 480 it goes from 120 to 470.
        drag(reader, w / 4f, h / 2f, w - 10, h / 2f);
        host.idle(800);
        assertEquals(0, pageView(page).getPage());

        // The same page view is measured before and after, so the check needs the pinch to more
        // than double that view's width. The finger spacing grows from 200 to 800 px.
        Field365PageView first = pageView(page);
        int before = first.getWidth();
        pinch(reader, w / 2f, h / 2f, 100, 400);
        host.idle(300);
        assertTrue(first.getWidth() + " " + before, first.getWidth() > before * 2);
    }

    @Test
    public void aTouchBeforeAnyPageIsShownDoesNotFail() {
        // The reader is made here with the viewer as its context and is never added to a layout or
        // given pages. The drag must not throw, and it must leave the reader with no displayed
        // view.
        Field365MuPDFReaderView reader = new Field365MuPDFReaderView(openViewer(host, 1006, 5004));
        drag(reader, 10, 10, 50, 50);
        assertNull(reader.getDisplayedView());
    }

    /** Two fingers around (cx, cy) moving apart from gap0 to gap1 pixels. */
    private static void pinch(View v, float cx, float cy, float gap0, float gap1) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        for (int i = 0; i <= 10; i++) {
            // Eleven steps. For gap0 = 100 and gap1 = 400 the gap is 100, 130, …, 400, and the
            // fingers sit at cx ∓ gap, so they are 2 × gap apart.
            float gap = gap0 + (gap1 - gap0) * i / 10;
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = cx - gap;
            c[1].x = cx + gap;
            c[0].y = c[1].y = cy;
            c[0].pressure = c[1].pressure = c[0].size = c[1].size = 1;
            if (i == 0) {
                // The DOWN carries only the first finger (pointer count 1). The POINTER_DOWN that
                // follows adds the second.
                send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
                // Index 1, shifted into the action, marks the second pointer as the one going
                // down.
                send(v, MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
            } else {
                // Moves are 20 ms apart in event time, reaching t + 200 at the last step.
                send(v, MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            if (i == 10) {
                // At the last gap, the second finger lifts at t + 220 and the first at t + 240,
                // which ends the gesture.
                send(v, MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
                send(v, MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 1, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
    }

    private static void send(View v, MotionEvent e) {
        // Each event is recycled right after it is dispatched, so the view must not keep it.
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
