/*
 * Moves an object through the MultiTouchObjectCanvas callbacks. A down picks the object, each
 * finger landing or lifting re-anchors, each move writes a pose built from the anchored one, and
 * up or cancel releases it. The selected object, the shared gesture point and the anchor values
 * live in fields between events, so the events must come as one down-to-up stream. Only the first
 * two fingers count; any more are ignored.
 */
package com.zallalin.aplication.template.customComponents;

import android.view.MotionEvent;

/**
 * Turns finger gestures into poses for the object under the first finger. One finger moves it by
 * the finger's travel. Two fingers move it with their midpoint, scale it by the change of their
 * distance and turn it by the change of their angle, each only where the pose allows it. Every
 * gesture is measured from where its current fingers came down, against the pose at that moment.
 */
public class MultiTouchController<T>
{
    /**
     * getDraggableObjectAtPoint returns null on a miss, and getPositionAndScale fills the pose it
     * is given. The boolean from setPositionAndScale is not read by this class.
     */
    public interface MultiTouchObjectCanvas<T>
    {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);

        void nothingSelected();
    }

    /** The gesture's point: the finger, or the midpoint of two fingers. */
    public static class PointInfo
    {
        /**
         * One instance is reused for every event, so a canvas that keeps it must copy it with set.
         */
        private float x, y;

        public float getX()
        {
            return x;
        }

        public float getY()
        {
            return y;
        }

        public void set(PointInfo other)
        {
            x = other.x;
            y = other.y;
        }
    }

    public static class PositionAndScale
    {
        /**
         * The three flags tell which of scale, scaleX/scaleY and angle a two-finger gesture may
         * change. move carries them over from the start pose unchanged.
         */
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle)
        {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff()
        {
            return xOff;
        }

        public float getYOff()
        {
            return yOff;
        }

        public float getScale()
        {
            return scale;
        }

        public float getScaleX()
        {
            return scaleX;
        }

        public float getScaleY()
        {
            return scaleY;
        }

        public float getAngle()
        {
            return angle;
        }
    }

    // Below this spread in pixels, two fingers give no measure of scale along an axis.
    private static final float MIN_SPREAD = 30;
    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo point = new PointInfo();
    private final PositionAndScale startPose = new PositionAndScale();
    private final PositionAndScale newPose = new PositionAndScale();
    /**
     * Null when no gesture holds an object. Every branch of onTouchEvent except the down checks
     * this first.
     */
    private T selected;
    /**
     * Distance, spreads and angle are only written by anchor when two fingers are down. move reads
     * them only with two fingers, and a second finger always re-anchors before that.
     */
    private float startX, startY, startDistance, startSpreadX, startSpreadY, startAngle;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas)
    {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            readPoint(event, -1);
            selected = objectCanvas.getDraggableObjectAtPoint(point);
            if (selected == null)
            {
                objectCanvas.nothingSelected();
                // Returning false reports the down as unhandled, and later moves are ignored while
                // selected is null.
                return false;
            }
            objectCanvas.selectObject(selected, point);
            // Anchoring after selectObject reads the selected object's pose as it stands at the
            // touch.
            anchor(event, -1);
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Without this re-anchor, the jump of the midpoint would read as a drag. For example,
            // with one finger at (100,100), a second landing at (140,100) moves the point to
            // (120,100), which would shift the object 20 px.
            if (selected != null)
                anchor(event, -1);
            return selected != null;
        case MotionEvent.ACTION_POINTER_UP:
            // The lifted finger leaves the gesture: the rest start over from the pose reached.
            if (selected != null)
                anchor(event, event.getActionIndex());
            return selected != null;
        case MotionEvent.ACTION_MOVE:
            if (selected == null)
                return false;
            move(event);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (selected == null)
                return false;
            readPoint(event, -1);
            // Cleared first, so later events of the stream are ignored. Passing null to
            // selectObject tells the canvas that the gesture ended.
            selected = null;
            objectCanvas.selectObject(null, point);
            return true;
        }
        return false;
    }

    /**
     * Takes the current point and the object's current pose as the base, plus, when two fingers
     * remain after skippedIndex, their distance, absolute x and y spread, and angle.
     */
    private void anchor(MotionEvent event, int skippedIndex)
    {
        readPoint(event, skippedIndex);
        objectCanvas.getPositionAndScale(selected, startPose);
        startX = point.x;
        startY = point.y;
        int[] fingers = fingers(event, skippedIndex);
        if (fingers.length == 2)
        {
            float dx = event.getX(fingers[1]) - event.getX(fingers[0]);
            float dy = event.getY(fingers[1]) - event.getY(fingers[0]);
            startDistance = (float) Math.hypot(dx, dy);
            startSpreadX = Math.abs(dx);
            startSpreadY = Math.abs(dy);
            startAngle = (float) Math.atan2(dy, dx);
        }
    }

    private void move(MotionEvent event)
    {
        readPoint(event, -1);
        // Each value starts as the start pose's value, so with one finger only the offset changes.
        float scale = startPose.scale, scaleX = startPose.scaleX, scaleY = startPose.scaleY, angle = startPose.angle;
        int[] fingers = fingers(event, -1);
        if (fingers.length == 2)
        {
            float dx = event.getX(fingers[1]) - event.getX(fingers[0]);
            float dy = event.getY(fingers[1]) - event.getY(fingers[0]);
            // Scale follows the ratio of distances: fingers 40 px apart spreading to 80 px double
            // it. Below MIN_SPREAD the start distance is too small to divide by, so scale stays
            // put.
            if (startPose.updateScale && startDistance >= MIN_SPREAD)
                scale = startPose.scale * (float) Math.hypot(dx, dy) / startDistance;
            // Each axis is handled alone. In the trackball test the fingers start 40 px apart in x
            // and move to 60, so scaleX is multiplied by 1.5. The y spread starts at 0, below
            // MIN_SPREAD, so scaleY is kept.
            if (startPose.updateScaleXY && startSpreadX >= MIN_SPREAD)
                scaleX = startPose.scaleX * Math.abs(dx) / startSpreadX;
            if (startPose.updateScaleXY && startSpreadY >= MIN_SPREAD)
                scaleY = startPose.scaleY * Math.abs(dy) / startSpreadY;
            if (startPose.updateAngle)
                angle = startPose.angle + (float) Math.atan2(dy, dx) - startAngle;
        }
        // The offset moves by the travel of the point since the anchor.
        newPose.set(startPose.xOff + point.x - startX, startPose.yOff + point.y - startY, startPose.updateScale, scale, startPose.updateScaleXY, scaleX, scaleY, startPose.updateAngle, angle);
        objectCanvas.setPositionAndScale(selected, newPose, point);
    }

    /** The indices of the first two fingers, leaving out the one that is being lifted. */
    private static int[] fingers(MotionEvent event, int skippedIndex)
    {
        // Example: with pointers 0, 1, 2 and skippedIndex 1, the result is {0, 2}. With a single
        // pointer it is {0}.
        int[] fingers = new int[2];
        int count = 0;
        for (int i = 0; i < event.getPointerCount() && count < 2; i++)
        {
            if (i != skippedIndex)
                fingers[count++] = i;
        }
        return count == 2 ? fingers : new int[]{fingers[0]};
    }

    private void readPoint(MotionEvent event, int skippedIndex)
    {
        int[] fingers = fingers(event, skippedIndex);
        float x = 0, y = 0;
        for (int finger : fingers)
        {
            x += event.getX(finger);
            y += event.getY(finger);
        }
        // With one finger this is the finger itself; with two it is their midpoint.
        point.x = x / fingers.length;
        point.y = y / fingers.length;
    }
}
