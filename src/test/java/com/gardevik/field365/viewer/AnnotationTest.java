/*
 * Checks that annotations drawn on the PDF viewer are saved per version and survive reopening,
 * that a tapped annotation can be moved, resized and deleted through its selection box, and that a
 * picked picture is stored as an annotation. Before each test the stub server is reset and a user
 * is signed in with the file tree. Each test then opens a file version through the shared steps,
 * drives the reader view with drags and taps, and reads the saved result back through
 * TukuHelper.getDrawing for that version id.
 */
package com.gardevik.field365.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.media.picedit.Brush;
import com.gardevik.field365.media.picedit.MyDrawing;
import com.gardevik.field365.module.mainpage.pdf.Field365MuPDFReaderView;
import com.gardevik.field365.module.mainpage.pdf.Field365PageAdapter;
import com.gardevik.field365.module.mainpage.pdf.Field365PageView;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.activity.OpenFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

import static com.gardevik.field365.viewer.ViewerSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        StubServer.start().reset();
        signInWithTree(host);
    }

    @Test
    public void penRectangleAndOvalInAChosenColourAreThereAfterReopening() {
        OpenFileActivity page = openViewer(host, 1002, 5001);
        Field365MuPDFReaderView reader = reader(page);
        Field365PageView pv = pageView(page);
        // The drag and tap steps take reader coordinates, so each point is the page view's left
        // and top offset plus a position on the page.
        int l = pv.getLeft();
        int t = pv.getTop();
        // The colour is chosen first, so each of the three tools that follow draws in blue.
        page.findViewById(R.id.editpic_bbar_color_blue).performClick();
        page.findViewById(R.id.editpic_bbar_pen2).performClick();
        drag(reader, l + 20, t + 20, l + 80, t + 60);
        page.findViewById(R.id.editpic_bbar_rect).performClick();
        drag(reader, l + 100, t + 30, l + 160, t + 90);
        page.findViewById(R.id.editpic_bbar_circle).performClick();
        drag(reader, l + 40, t + 100, l + 120, t + 140);
        // The pen keeps the chosen colour and the stroke width set by editpic_bbar_pen2 after the
        // rectangle and oval tools have been used.
        assertEquals(Color.BLUE, Brush.getPen().getColor());
        assertEquals(20f, Brush.getPen().getStrokeWidth(), 0);
        // types prints drawings in stored order, so this checks both which shapes were saved and
        // that they were saved in the order they were drawn.
        assertEquals("[PEN, RECT, OVAl]", types(TukuHelper.getDrawing(5001)));

        // The page is closed and host.follow is called before reopening, so the second viewer has
        // to load the drawings rather than reuse the first activity's in-memory list.
        page.finish();
        host.follow();
        OpenFileActivity again = openViewer(host, 1002, 5001);
        // On reopening, the drawings come from the page adapter, and the same three types in the
        // same order show that they were persisted.
        assertEquals("[PEN, RECT, OVAl]", types(((Field365PageAdapter) reader(again).getAdapter()).getDrawings()));
    }

    @Test
    public void aTappedAnnotationIsMovedResizedAndDeletedByItsHandles() {
        OpenFileActivity page = openViewer(host, 1006, 5004);
        Field365MuPDFReaderView reader = reader(page);
        Field365PageView pv = pageView(page);
        page.findViewById(R.id.editpic_bbar_rect).performClick();
        drag(reader, pv.getLeft() + 100, pv.getTop() + 60, pv.getLeft() + 180, pv.getTop() + 120);
        // The x of the rectangle's first step is the reference point for checking the move below.
        float x0 = TukuHelper.getDrawing(5004).get(0).getSteps().get(0).x;

        // The tap lands near the middle of the rectangle drawn above, at 140 by 90, which selects
        // it and gives the page view a selection box.
        tap(reader, pv.getLeft() + 140, pv.getTop() + 90);
        RectF box = pv.getItemSelectBox();
        assertNotNull(box);
        // a pan starting off the selection and ending over its delete handle deletes nothing
        drag(reader, pv.getLeft() + 10, pv.getTop() + 200, pv.getLeft() + box.centerX(), pv.getTop() + box.top - 48);
        // The idle gives any delayed handling time to run before the count is checked.
        host.idle(800);
        assertEquals(1, TukuHelper.getDrawing(5004).size());

        box = pv.getItemSelectBox();
        // A drag that starts at the box centre moves the whole shape 30 right, so the first step's
        // x must now be greater than x0.
        drag(reader, pv.getLeft() + box.centerX(), pv.getTop() + box.centerY(), pv.getLeft() + box.centerX() + 30, pv.getTop() + box.centerY() + 20);
        assertTrue(TukuHelper.getDrawing(5004).get(0).getSteps().get(0).x > x0);
        float width = TukuHelper.getDrawing(5004).get(0).getRectf(1).width();
        box = pv.getItemSelectBox();
        // A drag from the bottom-right corner of the box resizes the shape. Pulling it 40 further
        // right must widen the rectangle that getRectf(1) returns.
        drag(reader, pv.getLeft() + box.right, pv.getTop() + box.bottom, pv.getLeft() + box.right + 40, pv.getTop() + box.bottom + 30);
        assertTrue(TukuHelper.getDrawing(5004).get(0).getRectf(1).width() > width);

        box = pv.getItemSelectBox();
        // A plain tap on the delete handle removes the drawing and clears the selection, unlike
        // the pan tried earlier.
        tap(reader, pv.getLeft() + box.centerX(), pv.getTop() + box.top - 48);
        assertNull(pv.getItemSelectBox());
        assertEquals(0, TukuHelper.getDrawing(5004).size());
    }

    @Test
    public void aPickedPictureIsPlacedWhereThePageIsTapped() {
        OpenFileActivity page = openViewer(host, 1003, 5003);
        Field365MuPDFReaderView reader = reader(page);
        // The picture is placed on this one-page document's only page.
        assertEquals(1, reader.getAdapter().getCount());
        Field365PageView pv = pageView(page);
        // Menu item 1 is expected to launch a chooser for a result. Its intent is then answered
        // with a file URI, as if a photo had been picked.
        shadowOf(page).clickMenuItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/photo.jpg").getAbsoluteFile())));
        // The picked picture is placed only once the page is tapped, so the saved list is read
        // after this tap.
        tap(reader, pv.getLeft() + 100, pv.getTop() + 80);

        List<MyDrawing> saved = TukuHelper.getDrawing(5003);
        assertEquals("[CAMERA]", types(saved));
        // The saved picture is a copy under AnnotationImage/ with the same length as the source,
        // not a reference to the picked file.
        assertTrue(saved.get(0).picUrl.contains("AnnotationImage/"));
        assertEquals(new File("stubs/server/photo.jpg").length(), new File(saved.get(0).picUrl).length());
    }

    /**
     * Joins the drawing types in list form for a one-line comparison. Two drawings, PEN and RECT,
     * give "[PEN, RECT]". An empty list gives "[]", because the separator is added only after the
     * first item.
     */
    private static String types(List<MyDrawing> list) {
        StringBuilder s = new StringBuilder();
        for (MyDrawing d : list) {
            s.append(s.length() == 0 ? "" : ", ").append(d.drawingType);
        }
        return "[" + s + "]";
    }
}
