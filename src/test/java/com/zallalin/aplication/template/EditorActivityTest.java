/*
 * Drives EditorActivity end to end under Robolectric on photos from Photos, with or without a
 * face, and reads back drawn frames and sticker geometry from StickersArea. The tests cover the
 * picker path, the kind buttons, one- and two-finger gestures, the trackball mode, removal, the
 * done flow, the no-face dialog, and moves the area rolls back. Touches are MotionEvents built
 * here and sent straight to the area. The art indices are static Constants fields shared across
 * tests, so tests that click a kind button click it back to art 1.
 */
package com.zallalin.aplication.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallalin.aplication.template.customComponents.StickersArea;
import com.zallalin.aplication.template.helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest
{
    // The sticker art's colours: eyes_1, nose_1, head_1, mouth_1.
    private static final int EYES_1 = 0xFF1E50DC;
    private static final int NOSE_1 = 0xFFF08C00;
    private static final int HEAD_1 = 0xFF7828B4;
    private static final int MOUTH_1 = 0xFFDC1428;

    private EditorActivity editor;
    private StickersArea area;

    /** Launches the editor on the test photo and draws its first frame. */
    private Bitmap openPhoto(boolean withFace) throws Exception
    {
        // Launches the editor with the photo as intent data; frame then draws the area's current
        // state into a bitmap.
        editor = Photos.launchEditor(Photos.photo(withFace)).get();
        area = editor.findViewById(R.id.stickersArea);
        return Photos.frame(area);
    }

    private StickersArea.Img sticker(int type)
    {
        return area.getLastImageByType(type);
    }

    private static int colourAt(Bitmap frame, StickersArea.Img img, float fractionY)
    {
        // Samples at the sticker's centre column, at a fraction of its bounding-box height; 0.5 is
        // the vertical middle.
        return frame.getPixel((int) img.getCenterX(), (int) (img.getMinY() + fractionY * (img.getMaxY() - img.getMinY())));
    }

    /** Sends a touch event with a finger at each x, y pair. */
    private boolean touch(int action, float... xy)
    {
        // Each x, y pair becomes one finger, and a finger's id is its index.
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent so the area's own touch handling runs, and returns
        // whether the area consumed the event.
        return area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * The pointer index 1 in the action bits marks the second finger as the one landing.
     */
    private static final int SECOND_FINGER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void photoShowsFittedWithEachStickerOnTheFace() throws Exception
    {
        Bitmap frame = openPhoto(true);
        // The 400x600 photo fits the area's height, centred across its width.
        float fit = area.getHeight() / 600f;
        int left = (int) ((area.getWidth() - 400 * fit) / 2);
        // Just inside the photo's left edge the pixel is white, while just outside it is 0, so
        // nothing is drawn beside the photo.
        assertEquals(0xFFFFFFFF, frame.getPixel(left + 2, 2));
        assertEquals(0, frame.getPixel(left - 2, 2));
        // The face block spans x 100..300 and y 150..390 of the photo, its eyes at 40% of its height.
        float faceCentreX = left + 200 * fit;
        // The eye line is 96 px into the 240 px face, so it lies at 246 px of the photo, scaled by
        // fit.
        float eyeLineY = (150 + 0.4f * 240) * fit;
        assertEquals(4, area.getNumOfImages());
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        assertEquals(faceCentreX, eyes.getCenterX(), 2);
        // The eyes sticker is centred 3% above the eye line.
        assertEquals(eyeLineY * 0.97f, eyes.getCenterY(), 2);
        // An upright face gives a full turn, 2π, not 0.
        assertEquals(2 * Math.PI, eyes.getAngle(), 0.001);
        assertEquals((150 + 0.6f * 240) * fit, sticker(StickersArea.TYPE_NOSE).getCenterY(), 2);
        // The head sticker ends no lower than the middle of the face, photo y 270.
        assertTrue(sticker(StickersArea.TYPE_HEAD).getMaxY() <= (150 + 120) * fit + 1);
        assertTrue(sticker(StickersArea.TYPE_LIPS).getCenterY() > (150 + 0.8f * 240) * fit);
        assertEquals(EYES_1, colourAt(frame, eyes, 0.5f));
        assertEquals(NOSE_1, colourAt(frame, sticker(StickersArea.TYPE_NOSE), 0.5f));
        // The head and mouth colours are sampled in their upper parts, at a quarter and a fifth of
        // their height.
        assertEquals(HEAD_1, colourAt(frame, sticker(StickersArea.TYPE_HEAD), 0.25f));
        assertEquals(MOUTH_1, colourAt(frame, sticker(StickersArea.TYPE_LIPS), 0.2f));
    }

    @Test
    public void photoComesFromThePickerWithoutIntentData() throws Exception
    {
        Uri photo = Photos.photo(true);
        Activity picker = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // Without intent data the editor asks the picker for an image, and the answer is fed back
        // as its result.
        Intent asked = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        // Runs the block that loadPhoto posted, which gives the photo to the area.
        shadowOf(Looper.getMainLooper()).idle();
        area = picker.findViewById(R.id.stickersArea);
        Photos.frame(area);
        assertEquals(4, area.getNumOfImages());
    }

    @Test
    public void eachKindButtonChangesItsStickerInPlaceAndComesBackToTheFirst() throws Exception
    {
        openPhoto(true);
        int[] buttons = {R.id.eyes, R.id.nose, R.id.head, R.id.mouth};
        int[] types = {StickersArea.TYPE_EYES, StickersArea.TYPE_NOSE, StickersArea.TYPE_HEAD, StickersArea.TYPE_LIPS};
        for (int i = 0; i < buttons.length; i++)
        {
            StickersArea.Img img = sticker(types[i]);
            Bitmap first = img.b;
            float x = img.getCenterX(), y = img.getCenterY();
            editor.findViewById(buttons[i]).performClick();
            // The same Img is kept and only its bitmap b is swapped, so its centre does not move.
            assertSame(img, sticker(types[i]));
            assertTrue(first != img.b && !img.b.sameAs(first));
            assertEquals(x, img.getCenterX(), 0);
            assertEquals(y, img.getCenterY(), 0);
            // With two pieces of art per kind, a second click returns to the first.
            editor.findViewById(buttons[i]).performClick();
            assertTrue(img.b.sameAs(first));
        }
        assertEquals(4, area.getNumOfImages());
        // The second eyes art is half the size of the first: it fills the same box and a touch on
        // it still reads its own pixels.
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        float right = eyes.getMaxX();
        editor.findViewById(R.id.eyes).performClick();
        assertEquals(right, eyes.getMaxX(), 0);
        assertTrue(touch(MotionEvent.ACTION_DOWN, eyes.getCenterX(), eyes.getCenterY()));
        assertSame(eyes, area.getSelectedImage());
        editor.findViewById(R.id.eyes).performClick();
        // The two clicks above left the index at 1, the first click here moved it to 2, and this
        // last click wraps it back to 1.
        assertEquals(1, Constants.INDEX_EYES);
    }

    @Test
    public void fingersDragScaleAndTurnAStickerAndATapOnEmptySpaceSelectsNothing() throws Exception
    {
        openPhoto(true);
        View remove = editor.findViewById(R.id.remove);
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        float x = eyes.getCenterX(), y = eyes.getCenterY(), angle = eyes.getAngle();
        // Over the eyes, under the head and nose stickers' transparent pixels.
        assertTrue(touch(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(remove.isEnabled());
        // One finger moves the centre by exactly the finger's travel.
        touch(MotionEvent.ACTION_MOVE, x + 20, y + 10);
        assertEquals(x + 20, eyes.getCenterX(), 0.01);
        assertEquals(y + 10, eyes.getCenterY(), 0.01);
        touch(MotionEvent.ACTION_UP, x + 20, y + 10);

        // Two fingers 40 px apart spread to 80 px and turn a quarter.
        x += 20;
        y += 10;
        // The average of the x and y scales, used as the base that the spread doubles.
        float uniform = (eyes.getScaleX() + eyes.getScaleY()) / 2;
        touch(MotionEvent.ACTION_DOWN, x - 20, y);
        touch(SECOND_FINGER_DOWN, x - 20, y, x + 20, y);
        // The midpoint stays at (x, y), the distance goes from 40 to 80 px, and the angle goes
        // from 0 to π/2.
        touch(MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        assertEquals(2 * uniform, eyes.getScaleX(), 0.01);
        assertEquals(2 * uniform, eyes.getScaleY(), 0.01);
        assertEquals(angle + Math.PI / 2, eyes.getAngle(), 0.01);
        assertEquals(x, eyes.getCenterX(), 0.01);
        touch(MotionEvent.ACTION_UP, x, y - 40);

        // The point (2, 2) is in the empty margin, so the touch is not consumed and the listener
        // gets -1, which disables remove.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 2, 2));
        assertFalse(remove.isEnabled());
    }

    @Test
    public void trackballPressChangesTheGestureModeToScalingEachAxis() throws Exception
    {
        openPhoto(true);
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        float x = eyes.getCenterX(), y = eyes.getCenterY(), scaleY = eyes.getScaleY(), angle = eyes.getAngle();
        // A trackball press switches two-finger gestures to per-axis scaling without rotation.
        editor.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touch(MotionEvent.ACTION_DOWN, x - 20, y);
        touch(SECOND_FINGER_DOWN, x - 20, y, x + 20, y);
        touch(MotionEvent.ACTION_MOVE, x - 30, y + 1, x + 30, y - 1);
        // The x spread goes from 40 to 60 px, a ratio of 1.5.
        assertEquals(1.5f * 1.84f, eyes.getScaleX(), 0.02);
        // The y spread starts at 0, below MIN_SPREAD, so scaleY is kept.
        assertEquals(scaleY, eyes.getScaleY(), 0);
        assertEquals(angle, eyes.getAngle(), 0);
    }

    @Test
    public void removeTakesTheSelectedStickerAway() throws Exception
    {
        openPhoto(true);
        StickersArea.Img nose = sticker(StickersArea.TYPE_NOSE);
        touch(MotionEvent.ACTION_DOWN, nose.getCenterX(), nose.getCenterY());
        touch(MotionEvent.ACTION_UP, nose.getCenterX(), nose.getCenterY());
        // The nose is still selected after the finger lifts, so remove takes it.
        editor.findViewById(R.id.remove).performClick();
        assertEquals(3, area.getNumOfImages());
        assertEquals(null, sticker(StickersArea.TYPE_NOSE));
        assertFalse(editor.findViewById(R.id.remove).isEnabled());
        // removeAllImages empties the area of every sticker.
        area.removeAllImages();
        assertEquals(0, area.getNumOfImages());
    }

    @Test
    public void doneOpensTheShareScreenWithThePictureAndItsStickers() throws Exception
    {
        openPhoto(true);
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        editor.findViewById(R.id.done).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        Bitmap finish = Constants.getInstance().finishBitmap;
        // The done bitmap has exactly the area's size.
        assertEquals(area.getWidth(), finish.getWidth());
        assertEquals(area.getHeight(), finish.getHeight());
        assertEquals(EYES_1, colourAt(finish, eyes, 0.5f));
    }

    @Test
    public void photoWithoutAFaceShowsTheRecognitionFailedDialogThatOkCloses() throws Exception
    {
        openPhoto(false);
        // Without a face no sticker is placed, and the dialog shows the recognitionFailed text.
        assertEquals(0, area.getNumOfImages());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.recoqnitionFailed), ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        // A sticker added without a face sits unscaled at the centre: a touch exactly on its right
        // edge reads its last column, which is transparent.
        editor.findViewById(R.id.eyes).performClick();
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        // The touch lands on a transparent pixel, which counts as a miss, so the down is not
        // consumed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, eyes.getMaxX(), eyes.getCenterY()));
        editor.findViewById(R.id.eyes).performClick();
    }

    @Test
    public void movesPastTheMarginOrOutOfScaleAreRolledBackAndTheTopmostStickerWins() throws Exception
    {
        openPhoto(true);
        StickersArea.Img eyes = sticker(StickersArea.TYPE_EYES);
        StickersArea.Img nose = sticker(StickersArea.TYPE_NOSE);
        float x = eyes.getCenterX(), y = eyes.getCenterY(), scale = eyes.getScaleX();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A drag of 1000 px to the left goes past the allowed margin, so the centre stays where it
        // was.
        touch(MotionEvent.ACTION_MOVE, x - 1000, y);
        assertEquals(x, eyes.getCenterX(), 0);
        touch(SECOND_FINGER_DOWN, x - 20, y, x + 20, y);
        // Spreading the fingers from 40 to 120 px would triple the scale, which the area rolls
        // back.
        touch(MotionEvent.ACTION_MOVE, x - 60, y, x + 60, y);
        assertEquals(scale, eyes.getScaleX(), 0);
        // Dragged over the nose, the eyes are on top there and take the next touch.
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, nose.getCenterY());
        touch(MotionEvent.ACTION_UP, x, nose.getCenterY());
        touch(MotionEvent.ACTION_DOWN, nose.getCenterX(), nose.getCenterY());
        // The eyes now lie over the nose and are on top, so they take the touch.
        assertSame(eyes, area.getSelectedImage());
        touch(MotionEvent.ACTION_UP, nose.getCenterX(), nose.getCenterY());
        // A transparent pixel of the head sticker is a miss: its lower half lets the touch through.
        StickersArea.Img head = sticker(StickersArea.TYPE_HEAD);
        // The touch lands 60 px right of the head's centre and 80% of the way down its box, where
        // the head art is transparent.
        touch(MotionEvent.ACTION_DOWN, head.getCenterX() + 60, head.getMinY() + 0.8f * (head.getMaxY() - head.getMinY()));
        assertEquals(null, area.getSelectedImage());
    }
}
