/*
 * Shows a photo fitted to the view, finds faces in it with the Google Play services face detector,
 * and lays eyes, nose, head and lips sticker bitmaps over the face nearest the photo's centre,
 * which the user can then drag, scale and rotate. setBitmap must run after layout: it scales the
 * photo to the view size and fills mFaces, and the next onDraw places the stickers once while
 * stickersPending is set. Placement values pass through shared fields: the add methods write
 * lastX, lastY, lastScaleX, lastScaleY and lastAngle and set lookAtLastValues, and the Img load
 * that addImage calls consumes them once. Touch handling goes through MultiTouchController, which
 * calls back into this view to find, select and move Img objects, and the same last values are the
 * fallback when a move is refused.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.zallalin.aplication.template.EditorActivity;
import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.ExifUtil;
import com.zallalin.aplication.template.helpers.ImageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the MultiTouchController callbacks with Img as the movable object. The order of the
 * images list is also the draw order, so the last entry is drawn on top and is the first one hit
 * by touch.
 */
public class StickersArea extends View implements MultiTouchController.MultiTouchObjectCanvas<StickersArea.Img> {

    public Context context;
    static float imageWidth;
    static float imageHeight;
    public float myHeight;
    public float myWidth;
    private final static float TOUCH_TOLERANCE = 8;
    /**
     * Shared scratch pose. The add methods write it before addImage, setPos stores each accepted
     * move here, selection copies the picked image's pose here, and a refused setPos restores the
     * image's pose fields from it.
     */
    public float lastX;
    public float lastY;
    public Canvas mCanvas;
    /**
     * Offset in view pixels at which onDraw draws the fitted photo. Face coordinates are in photo
     * pixels, so the add methods add these offsets to place stickers in view space; both are 0
     * until the first onDraw.
     */
    int deltaX;
    int deltaY;
    /**
     * Pre-incremented by every addImage, so ids start at 1 and do not repeat within one view; -1
     * in currentImageId therefore never matches an image and means nothing is selected.
     */
    int nextImageID;
    public ArrayList<Img> images;
    int currentImageId = -1;
    int distance;
    OnSelectInterface listener;
    /**
     * UIMode is read as bit flags: 1 enables rotation and 2 enables separate x and y scaling.
     * trackballClicked cycles it through 0, 1 and 2, so rotation and anisotropic scaling are never
     * on at the same time.
     */
    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<>(this);
    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
    private int UIMode = UI_MODE_ROTATE;
    private Bitmap bitmap;
    private Paint linePaintTouchPointCircle = new Paint();
    /**
     * Static, so it is shared by all instances: once any StickersArea has created its offscreen
     * bitmap in onSizeChanged, later instances and later size changes skip that step.
     */
    public static boolean firstCanvasInit = true;
    float scale = 0;
    public float lastScaleX = 1;
    public float lastScaleY = 1;
    public float lastAngle = 0;
    /**
     * One-shot flag: when set, the next Img.load places the image from the last values instead of
     * centring it, and then clears the flag.
     */
    public boolean lookAtLastValues = false;
    public static final int TYPE_EYES = 1;
    public static final int TYPE_HEAD = 2;
    public static final int TYPE_NOSE = 3;
    public static final int TYPE_LIPS = 4;
    /**
     * Static, so the selection flag is shared by every StickersArea in the process rather than
     * kept per view.
     */
    public static boolean isImageSelected = false;
    private static float aspectEyes;
    private static float aspectHead;
    private static float aspectNose;
    private static float aspectLips;
    public int realWidth = 0;
    public int realHeight = 0;
    float finalScale = 1;
    /**
     * Static and recomputed by setScale as one tenth of the screen width minus 10, for example 98
     * on a 1080 pixel wide screen. setPos refuses a box that would overlap the view by less than
     * this many pixels on either axis.
     */
    private static float SCREEN_MARGIN = 100;
    private Bitmap mBitmap;
    /**
     * Faces in mBitmap pixel space. After the first placement in onDraw, it holds only the chosen
     * face, under key 0.
     */
    private SparseArray<Face> mFaces;
    private PointF leftEye = null;
    private PointF rightEye;
    private PointF nose;
    private PointF leftLips;
    private PointF rightLips;
    /**
     * Landmark positions stored as fractions of the face box, keyed by landmark type.
     * getLandmarkPosition reads them when a face has no landmark of the asked type.
     */
    private Map<Integer, PointF> mPreviousProportions = new HashMap<>();
    private int resID;
    /**
     * Static sticker bitmaps and aspect ratios shared by all instances. setBitmap clears them, and
     * the set and change methods reload them from drawables named by type prefix and index.
     */
    private static Bitmap stickerEyes;
    private static Bitmap stickerLips;
    private static Bitmap stickerHead;
    private static Bitmap stickerNose;
    Paint mPaint = new Paint();
    EditorActivity editorActivity;
    boolean canTouch = true;
    boolean toast = true;
    /**
     * Set by every constructor and cleared by placeStickersOnCenterFace, so the automatic
     * placement runs once per view.
     */
    boolean stickersPending;
    public boolean firstInit;

    /**
     * Every constructor ends up here, because the one- and two-argument ones chain through
     * this(...). Only this one creates the image list; the others repeat the scale and paint setup
     * afterwards.
     */
    public StickersArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        // setScale reads context, so context must be assigned first.
        setScale();
        images = new ArrayList<Img>();
        nextImageID = 0;
        initSquareOverImage();
        stickersPending = true;
    }

    public void initSquareOverImage() {
        this.linePaintTouchPointCircle = new Paint();
        this.linePaintTouchPointCircle.setColor(Color.RED);
        this.linePaintTouchPointCircle.setStrokeWidth(5);
        linePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
        linePaintTouchPointCircle.setAntiAlias(true);

    }

    public void setEditorActivity(EditorActivity e) {
        editorActivity = e;
    }

    public StickersArea(Context context) {
        this(context, null);
        this.context = context;
        initSquareOverImage();
        stickersPending = true;
    }

    public void setListener(OnSelectInterface s) {
        listener = s;
    }

    public interface OnSelectInterface {
        public void onSelectImage(int imageId, int resType);
    }

    /**
     * Derives the sticker decode scale from screen density, doubled on screens over 9 inches
     * diagonal and multiplied by 1.5 over 6 inches. For example, 1080 by 1920 pixels at 480 dpi
     * gives a diagonal of about 2203 pixels, or 4.6 inches. The scale then stays at the density,
     * 3.0, and Img.load asks for resource bitmaps of about 750 pixels.
     */
    public void setScale() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double x = Math.pow(metrics.widthPixels, 2);
        double y = Math.pow(metrics.heightPixels, 2);
        double diagonalPixels = Math.sqrt(x + y);
        double screenSize = diagonalPixels / (metrics.densityDpi);
        scale = metrics.density;
        if (screenSize > 9) scale = scale * 2;
        else if (screenSize > 6) scale = (float) (scale * 1.5);
        SCREEN_MARGIN = metrics.widthPixels / 10 - 10;
    }

    public StickersArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setScale();
        initSquareOverImage();
        stickersPending = true;

    }


    /**
     * Recycles everything and leaves images null. After this call, only the members that check
     * images for null (unloadImages, removeAllImages, removeLastImage and onDraw) can run without
     * a null dereference.
     */
    public void clearWorkArea() {
        unloadImages();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        images.clear();
        images = null;
        System.gc();
    }

    public void setWidth(float centerContainerWidth) {
        this.myWidth = centerContainerWidth;
    }

    public void setHeight(float centerContainerHeight) {
        this.myHeight = centerContainerHeight;
    }

    /**
     * A sticker: its bitmap, a drawable made from it, and its pose as a centre, an x and y scale
     * and an angle in radians. minX to maxY is the unrotated box that draw and the hit test use;
     * it changes only when setPos accepts a pose.
     */
    public class Img {
        public Matrix mMatrix = new Matrix();
        private int id;
        private int resourceId;
        public int resourceType;
        public Object characteristic;
        public Bitmap b;
        public Bitmap nativeBitmap;
        public int filterPosition = 38;
        public Drawable drawable;
        private boolean firstLoad = true;
        public float centerX;
        public float centerY;
        public float scaleX;
        public float scaleY;
        public float angle;
        public float minX;
        public float maxX;
        public float minY;
        public float maxY;
        public int width;
        public boolean flipY, flipX;
        public int height, displayWidth, displayHeight;
        public String path;
        Face face;
        float myScale;

        /**
         * The constructors only store data. drawable stays null, and nothing is drawn until a load
         * method runs, which addImage does right after construction.
         */
        public Img(int id, Bitmap bmp, int resId, Resources res, int resType, Object characteristic) {

            this.id = id;
            this.b = bmp;
            this.resourceId = resId;
            this.resourceType = resType;
            this.firstLoad = true;
            this.characteristic = characteristic;
            flipY = false;
            flipX = false;
            nativeBitmap = null;
            filterPosition = 38;
            getMetrics(res);
        }

        public Img(int id, String path, int resId, Resources res, int resType, Object characteristic) {

            this.id = id;
            this.path = path;
            this.resourceId = resId;
            this.resourceType = resType;
            this.characteristic = characteristic;
            flipY = false;
            flipX = false;
            nativeBitmap = null;
            filterPosition = 38;

            getMetrics(res);
        }

        /**
         * Face-fitting constructor. resourceType stays 0, which matches none of the TYPE
         * constants, and the flip flags keep their default false. load uses myScale to convert the
         * face box into view coordinates.
         */
        public Img(int id, String path, int resId, Resources res, Face characteristic, float myScale) {

            this.id = id;
            this.path = path;
            this.resourceId = resId;

            this.characteristic = characteristic;

            nativeBitmap = null;
            filterPosition = -1;
            face = characteristic;
            this.myScale = myScale;
            getMetrics(res);
        }

        public boolean isFlipY() {
            return flipY;
        }

        public boolean isFlipX() {
            return flipX;
        }

        /**
         * Orients the screen size by the current configuration. In landscape, displayWidth is the
         * longer side and displayHeight the shorter, so a 1080 by 1920 screen gives 1920 by 1080;
         * otherwise the shorter side is the width.
         */
        private void getMetrics(Resources res) {
            DisplayMetrics dm = res.getDisplayMetrics();
            displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
            displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
        }

        /**
         * Decodes on the first call only; later calls do nothing because firstLoad is cleared. A
         * resource id above zero is decoded at 250 times scale pixels, and anything else is
         * decoded from path at 125 times scale. Either result then goes through
         * ExifUtil.rotateBitmap when path is not null.
         */
        public void load(Resources res) {
            if (this.firstLoad) {
                getMetrics(res);
                if (resourceId > 0) {
                    b = ImageHelper.decodeSampledBitmapFromResource(res, resourceId, (int) ((250 * scale) + 0.5f), (int) ((250 * scale) + 0.5f));
                    if (path != null)
                        b = ExifUtil.rotateBitmap(this.path, b);
                } else {
                    b = ImageHelper.decodeSampledBitmapFromResource(path, (int) ((125 * scale) + 0.5f), (int) ((125 * scale) + 0.5f));
                    if (path != null)
                        b = ExifUtil.rotateBitmap(this.path, b);
                }

                // width and height come from the drawable's intrinsic size, and setPos builds the
                // box from them.
                this.drawable = new BitmapDrawable(getResources(), b);
                this.width = drawable.getIntrinsicWidth();
                this.height = drawable.getIntrinsicHeight();

                float cx;
                float cy;
                float sx = 1;
                float sy = 1;
                // The face box is mapped to view space by myScale, and the sticker is scaled
                // uniformly by the larger ratio so that it covers the box. A 200 by 240 box over a
                // 100 by 100 bitmap gives ratios of 2 and 2.4, so both scales become 2.4.
                if (face != null) {
                    float left = face.getPosition().x * myScale;
                    float top = face.getPosition().y * myScale;
                    float right = (face.getPosition().x + face.getWidth()) * myScale;
                    float bottom = (face.getPosition().y + face.getHeight()) * myScale;
                    cx = (right + left) / 2;
                    cy = (bottom + top) / 2;
                    sx = ((right - left) / (this.width));
                    sy = ((bottom - top) / (this.height));
                    sx = sy = Math.max(sx, sy);
                } else {
                    cx = myWidth / 2;
                    cy = myHeight / 2;
                }
                firstLoad = false;
                // With firstInit, only the last centre is reused, and the scale and angle come
                // from this load. Otherwise the full last pose is used. The flag is cleared so the
                // next load centres by default again.
                if (firstInit && lookAtLastValues) {
                    this.setPos(lastX, lastY, sx, sy, 0);
                    lookAtLastValues = false;
                } else if (lookAtLastValues) {
                    this.setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else
                    this.setPos(cx, cy, sx, sy, 0);

            }
        }

        /**
         * Uses the given bitmap as is, with no decode. The default centre comes from myWidth and
         * myHeight; if setWidth and setHeight were never called, both are 0 and the sticker is
         * centred on the view's top-left corner.
         */
        public void load(Bitmap bmp) {
            if (firstLoad) {
                b = bmp;
                this.drawable = new BitmapDrawable(getResources(), b);
                this.width = drawable.getIntrinsicWidth();
                this.height = drawable.getIntrinsicHeight();
                float cx = myWidth / 2;
                float cy = myHeight / 2;
                float sx = 1;
                float sy = 1;
                firstLoad = false;
                if (lookAtLastValues) {
                    this.setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else
                    this.setPos(cx, cy, sx, sy, 0);
            }
        }

        /**
         * Like load(Resources) for a file: it decodes path at 125 times scale pixels and places
         * the sticker from the last values or at the centre.
         */
        public void load(String path) {
            if (firstLoad) {
                b = ImageHelper.decodeSampledBitmapFromResource(path, (int) ((125 * scale) + 0.5f), (int) ((125 * scale) + 0.5f));
                this.drawable = new BitmapDrawable(getResources(), b);
                this.width = drawable.getIntrinsicWidth();
                this.height = drawable.getIntrinsicHeight();
                float cx = myWidth / 2;
                float cy = myHeight / 2;
                float sx = 1;
                float sy = 1;
                firstLoad = false;
                if (lookAtLastValues) {
                    this.setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else
                    this.setPos(cx, cy, sx, sy, 0);
            }
        }

        /**
         * Recycles both bitmaps and drops the drawable and characteristic. After this, draw only
         * logs, because drawable is null. The removal methods take the image out of the list right
         * after, and clearWorkArea and removeAllImages clear the list after unloadImages.
         */
        public void unload() {

            this.drawable = null;
            if (b != null) {
                b.recycle();
                b = null;
            }
            if (nativeBitmap != null) {
                nativeBitmap.recycle();
                nativeBitmap = null;
            }

            characteristic = null;
            System.gc();
        }

        /**
         * Outside anisotropic mode, the controller's single scale is used for both axes, so the
         * aspect ratio is kept.
         */
        public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
            return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(), (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
        }

        /**
         * Computes the unrotated box from the bitmap size and scales. For example, a 200 by 100
         * bitmap at scale 1.5 centred at (300, 400) spans 150 to 450 by 325 to 475. Halving width
         * and height is integer division, so an odd size loses half a pixel. Unless firstInit is
         * set, a box that overlaps the view by less than SCREEN_MARGIN, or any scale outside 0.1
         * to 4, is refused.
         */
        public boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
            float ws = (this.width / 2) * scaleX, hs = (this.height / 2) * scaleY;
            float newMinX = centerX - ws, newMinY = centerY - hs, newMaxX = centerX + ws, newMaxY = centerY + hs;
            float widthForCheck = myWidth;
            float heightForCheck = myHeight;
            if (!firstInit && (newMinX > widthForCheck - SCREEN_MARGIN || newMaxX < SCREEN_MARGIN || newMinY > heightForCheck - SCREEN_MARGIN || newMaxY < SCREEN_MARGIN)) {
                // The refused path restores the pose fields from the last values but leaves minX
                // to maxY untouched. The image is drawn where it was, and returning false makes
                // setPositionAndScale skip the redraw.
                this.centerX = lastX;
                this.centerY = lastY;
                this.scaleX = lastScaleX;
                this.scaleY = lastScaleY;
                this.angle = lastAngle;
                return false;
            } else if (scaleX > 4 && !firstInit || scaleY > 4 && !firstInit || (scaleX < 0.1 && !firstInit) || (scaleY < 0.1 && !firstInit)) {
                this.centerX = lastX;
                this.centerY = lastY;
                this.scaleX = lastScaleX;
                this.scaleY = lastScaleY;
                this.angle = lastAngle;
                return false;
            }

            // An accepted pose becomes the new last values, so the next refusal snaps back to this
            // pose.
            lastX = centerX;
            lastY = centerY;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
            lastAngle = angle;
            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX > 3 ? 3 : scaleX;
            this.scaleY = scaleY > 3 ? 3 : scaleY;
            // Raises a stored scale below 0.1 to 0.1. This only matters when firstInit lets such
            // scales past the range check.
            this.scaleX = scaleX < 0.1 ? 0.1f : scaleX;
            this.scaleY = scaleY < 0.1 ? 0.1f : scaleY;
            this.angle = angle;
            minX = newMinX;
            minY = newMinY;
            maxX = newMaxX;
            maxY = newMaxY;
            return true;
        }


        /**
         * rot is in degrees. Instead of rotating the box, the point is rotated back about the box
         * centre by the inverse rotation and tested against the unrotated box. The point is copied
         * first, so the caller's array is not changed.
         */
        public boolean pointInRotatedRect(float[] point, RectF bound, float rot) {
            Matrix m = new Matrix();
            float[] p = Arrays.copyOf(point, 2);
            m.setRotate(rot, bound.centerX(), bound.centerY());
            Matrix m0 = new Matrix();
            if (m.invert(m0)) {
                m0.mapPoints(p);
                return inclusiveContains(bound, p[0], p[1]);
            }
            return false;
        }


        /**
         * Inclusive bounds test, then an alpha test. The pixel is sampled at the offset from the
         * box's top-left divided by the scale, which maps screen space back into bitmap pixels; the
         * right and bottom edges read the last column and row. A point counts as inside only where
         * the sticker pixel is not fully transparent.
         */
        public boolean inclusiveContains(RectF r, float x, float y) {

            if (x > r.right) return false;
            if (x < r.left) return false;
            if (y > r.bottom) return false;
            return y >= r.top && (b.getPixel(Math.min((int) ((x - r.left) / scaleX), b.getWidth() - 1), Math.min((int) ((y - r.top) / scaleY), b.getHeight() - 1)) >>> 24 & 0xff) > 0;


        }

        public boolean containsPoint(float scrnX, float scrnY) {
            // angle is stored in radians, but pointInRotatedRect expects degrees, so it is
            // converted here; PI becomes 180.
            return pointInRotatedRect(new float[]{scrnX, scrnY}, new RectF(minX, minY, maxX, maxY), (float) (angle * 180.0f / Math.PI));

        }

        /**
         * Rotates the canvas about the box centre by the angle in degrees, draws the drawable into
         * the box truncated to whole pixels, and restores the canvas so the rotation does not
         * affect later images.
         */
        public void draw(Canvas canvas) {

            if (drawable != null) {
                canvas.save();
                float dx = (maxX + minX) / 2.0f, dy = (maxY + minY) / 2.0f;
                drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
                canvas.translate(dx, dy);
                canvas.rotate(angle * 180.0f / (float) Math.PI);
                canvas.translate(-dx, -dy);
                drawable.draw(canvas);

                canvas.restore();
            } else {
                Log.v("testLog", "drawable null");
            }

        }

        public Drawable getDrawable() {
            return this.drawable;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public float getCenterX() {
            return this.centerX;
        }

        public float getCenterY() {
            return this.centerY;
        }

        public float getScaleX() {
            return this.scaleX;
        }

        public float getScaleY() {
            return this.scaleY;
        }

        public float getAngle() {
            return this.angle;
        }

        public float getMinX() {
            return this.minX;
        }

        public float getMaxX() {
            return this.maxX;
        }

        public float getMinY() {
            return this.minY;
        }

        public float getMaxY() {
            return this.maxY;
        }
    }

    public void loadImages(int[] rez) {
    }

    public int getNumOfImages() {
        return this.images.size();
    }

    public boolean noImages() {
        return this.images.size() == 0;
    }

    public Img getImage(int position) {
        return this.images.get(position);
    }

    /**
     * The replaced image is returned without being unloaded, so its bitmaps stay with the caller.
     */
    public Img changeImageAt(int position, Img img) {
        Img oldImage = this.images.get(position);
        this.images.set(position, img);
        return oldImage;
    }

    /**
     * Unloads every image but leaves the entries in the list. The callers here clear the list
     * right after.
     */
    public void unloadImages() {
        if (this.images != null) {
            int n = this.images.size();
            for (int i = 0; i < n; i++) {
                images.get(i).unload();
            }
        }
    }

    /**
     * Must run after layout: the photo is scaled by the smaller of the view-to-photo ratios so it
     * fits whole. For example, a 1080 by 1500 view and a 3000 by 4000 photo give 0.36 and 0.375,
     * so mBitmap becomes 1080 by 1440. Face coordinates from detection are therefore in the pixel
     * space of this scaled copy.
     */
    public void setBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            stickerEyes = null;
            stickerNose = null;
            stickerHead = null;
            stickerLips = null;
            float scaleWidth = ((float) getWidth()) / bitmap.getWidth();
            float scaleHeight = ((float) getHeight()) / bitmap.getHeight();
            finalScale = Math.min(scaleWidth, scaleHeight);
            mBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * finalScale), (int) (bitmap.getHeight() * finalScale), true);
            // When Constants.CURRENT_CAMERA is 1, only the most prominent face is reported and the
            // minimum face size relative to the image is 0.35. Otherwise every face down to 0.15
            // is reported.
            FaceDetector detector = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setMode(FaceDetector.FAST_MODE)
                    .setTrackingEnabled(true)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setMinFaceSize(Constants.CURRENT_CAMERA == 1 ? 0.35f : 0.15f)
                    .setProminentFaceOnly(Constants.CURRENT_CAMERA == 1)
                    .build();
            // If the detector is not operational, mFaces keeps its previous value and no stickers
            // are prepared. A failed detection leaves no faces, so the next draw shows the
            // recognition failed dialog.
            if (detector.isOperational()) {
                try {
                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    mFaces = detector.detect(frame);
                    // Sticker bitmaps are loaded only after a detection that did not throw, so the
                    // add methods called from onDraw have bitmaps and aspect ratios to use.
                    prepareStickers();
                } catch (Exception e) {
                    mFaces = new SparseArray<>();
                }

            }
            // The detector is released on every path, including when it is not operational.
            detector.release();
            invalidate();
        }
    }

    /**
     * Loads the eyes, nose, head and lips bitmaps for the indices held in Constants, together with
     * their aspect ratios, ready for the one-time placement in onDraw.
     */
    private void prepareStickers() {
        setStickerEyes(Constants.INDEX_EYES);
        setStickerNose(Constants.INDEX_NOSE);
        setStickerHead(Constants.INDEX_HEAD);
        setStickerLips(Constants.INDEX_LIPS);
    }

    /**
     * Swaps the bitmap of the first sticker with the same type and face index, keeping its box: the
     * scale is refit to the new bitmap's size, so the hit test reads its pixels. It returns false
     * when none exists, so callers then create a new sticker. characteristic is cast to Integer
     * here, so every sticker of a matching type must carry an Integer face index.
     */
    private boolean setBitmapByType(int type, Bitmap b, int faceIndex) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).resourceType == type && (Integer) images.get(i).characteristic == faceIndex) {
                images.get(i).b = b;
                images.get(i).drawable = new BitmapDrawable(getResources(), b);
                // Example: a sticker 200 pixels wide at scale 1 that gets a 400 pixel bitmap ends
                // at scale 0.5. Scale times width stays 200, so the next setPos rebuilds the same
                // box.
                images.get(i).scaleX *= (float) images.get(i).width / images.get(i).drawable.getIntrinsicWidth();
                images.get(i).scaleY *= (float) images.get(i).height / images.get(i).drawable.getIntrinsicHeight();
                images.get(i).width = images.get(i).drawable.getIntrinsicWidth();
                images.get(i).height = images.get(i).drawable.getIntrinsicHeight();
                invalidate();
                return true;
            }
        }
        return false;

    }

    /**
     * The drawable is looked up by the name eyes_ followed by the index. The aspect ratio is
     * updated only when the decode returned a bitmap.
     */
    public void setStickerEyes(int index) {
        resID = getResources().getIdentifier("eyes_" + (index), "drawable", getContext().getPackageName());
        stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerEyes != null)
            aspectEyes = (float) stickerEyes.getWidth() / stickerEyes.getHeight();
    }

    /**
     * For each detected face, the shared landmark fields are refreshed first, because addEyes
     * reads those fields and not the face. An existing eyes sticker for that face index only gets
     * the new bitmap; otherwise a new one is placed from the landmarks. Without faces, the bitmap
     * is swapped into the face-0 sticker or added at the view centre with scale 1 and angle 0.
     */
    public void changeStickerEyes(int index) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); ++i) {
                Face face = mFaces.valueAt(i);
                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                List<Landmark> landmarks = face.getLandmarks();

                if (landmarks != null) {
                    leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
                    rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
                    nose = getLandmarkPosition(face, Landmark.NOSE_BASE);
                    leftLips = getLandmarkPosition(face, Landmark.LEFT_MOUTH);
                    rightLips = getLandmarkPosition(face, Landmark.RIGHT_MOUTH);
                    resID = getResources().getIdentifier("eyes_" + (index), "drawable", getContext().getPackageName());
                    stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    // The aspect ratio is updated only on the add path, because addEyes needs it
                    // to size the sticker. A swapped bitmap keeps the old box whatever its own
                    // aspect.
                    if (!setBitmapByType(StickersArea.TYPE_EYES, stickerEyes, i) && stickerEyes != null) {
                        aspectEyes = (float) stickerEyes.getWidth() / stickerEyes.getHeight();
                        addEyes(i);
                    }
                    invalidate();
                }
            }
        } else {

            resID = getResources().getIdentifier("eyes_" + (index), "drawable", getContext().getPackageName());
            stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(StickersArea.TYPE_EYES, stickerEyes, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerEyes, StickersArea.TYPE_EYES, 0);
            }
        }
    }

    /**
     * Same as setStickerEyes, for drawables named nose_ followed by the index.
     */
    public void setStickerNose(int index) {
        resID = getResources().getIdentifier("nose_" + (index), "drawable", getContext().getPackageName());
        stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerNose != null)
            aspectNose = (float) stickerNose.getWidth() / stickerNose.getHeight();
    }

    /**
     * Same flow as changeStickerEyes, for nose stickers placed by addNose.
     */
    public void changeStickerNose(int index) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); ++i) {
                Face face = mFaces.valueAt(i);
                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                List<Landmark> landmarks = face.getLandmarks();

                if (landmarks != null) {
                    leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
                    rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
                    nose = getLandmarkPosition(face, Landmark.NOSE_BASE);
                    leftLips = getLandmarkPosition(face, Landmark.LEFT_MOUTH);
                    rightLips = getLandmarkPosition(face, Landmark.RIGHT_MOUTH);
                    resID = getResources().getIdentifier("nose_" + (index), "drawable", getContext().getPackageName());
                    stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(StickersArea.TYPE_NOSE, stickerNose, i) && stickerNose != null) {
                        aspectNose = (float) stickerNose.getWidth() / stickerNose.getHeight();
                        addNose(i);
                    }
                    invalidate();
                }
            }
        } else {

            resID = getResources().getIdentifier("nose_" + (index), "drawable", getContext().getPackageName());
            stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(StickersArea.TYPE_NOSE, stickerNose, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerNose, StickersArea.TYPE_NOSE, 0);
            }
        }
    }

    /**
     * Same as setStickerEyes, for drawables named head_ followed by the index.
     */
    public void setStickerHead(int index) {
        resID = getResources().getIdentifier("head_" + (index), "drawable", getContext().getPackageName());
        stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerHead != null)
            aspectHead = (float) stickerHead.getWidth() / stickerHead.getHeight();
    }

    /**
     * Same flow as changeStickerEyes, for head stickers placed by addHead.
     */
    public void changeStickerHead(int index) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); ++i) {
                Face face = mFaces.valueAt(i);
                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                List<Landmark> landmarks = face.getLandmarks();

                if (landmarks != null) {
                    leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
                    rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
                    nose = getLandmarkPosition(face, Landmark.NOSE_BASE);
                    leftLips = getLandmarkPosition(face, Landmark.LEFT_MOUTH);
                    rightLips = getLandmarkPosition(face, Landmark.RIGHT_MOUTH);
                    resID = getResources().getIdentifier("head_" + (index), "drawable", getContext().getPackageName());
                    stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(StickersArea.TYPE_HEAD, stickerHead, i) && stickerHead != null) {
                        aspectHead = (float) stickerHead.getWidth() / stickerHead.getHeight();
                        addHead(i);
                    }
                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("head_" + (index), "drawable", getContext().getPackageName());
            stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(StickersArea.TYPE_HEAD, stickerHead, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerHead, StickersArea.TYPE_HEAD, 0);
            }
        }
    }

    /**
     * Lips stickers come from drawables named mouth_ followed by the index.
     */
    public void setStickerLips(int index) {
        resID = getResources().getIdentifier("mouth_" + (index), "drawable", getContext().getPackageName());
        stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerLips != null)
            aspectLips = (float) stickerLips.getWidth() / stickerLips.getHeight();
    }

    /**
     * Same flow as changeStickerEyes, for lips stickers placed by addLips.
     */
    public void changeStickerLips(int index) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); ++i) {
                Face face = mFaces.valueAt(i);
                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                List<Landmark> landmarks = face.getLandmarks();

                if (landmarks != null) {
                    leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
                    rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
                    nose = getLandmarkPosition(face, Landmark.NOSE_BASE);
                    leftLips = getLandmarkPosition(face, Landmark.LEFT_MOUTH);
                    rightLips = getLandmarkPosition(face, Landmark.RIGHT_MOUTH);
                    resID = getResources().getIdentifier("mouth_" + (index), "drawable", getContext().getPackageName());
                    stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);

                    if (!setBitmapByType(StickersArea.TYPE_LIPS, stickerLips, i) && stickerLips != null) {
                        aspectLips = (float) stickerLips.getWidth() / stickerLips.getHeight();
                        addLips(i);
                    }
                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("mouth_" + (index), "drawable", getContext().getPackageName());
            stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(StickersArea.TYPE_LIPS, stickerLips, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerLips, StickersArea.TYPE_LIPS, 0);
            }
        }
    }

    /**
     * Returns the first landmark of the given type. Failing that, it rebuilds the point from a
     * stored proportion of the face box: a face at (100, 50) sized 200 by 200 with proportion
     * (0.3, 0.4) gives (160, 130). It returns null when neither source is available, and the add
     * methods then skip that sticker.
     */
    private PointF getLandmarkPosition(Face face, int landmarkId) {
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == landmarkId)
                return landmark.getPosition();
        }
        PointF prop = mPreviousProportions.get(landmarkId);
        if (prop == null) return null;
        float x = face.getPosition().x + (prop.x * face.getWidth());
        float y = face.getPosition().y + (prop.y * face.getHeight());
        return new PointF(x, y);
    }

    /**
     * Sizes the sticker from the eye distance. Eyes 52 pixels apart give a width of 200, and with
     * an aspect of 2 the height is 100. The scales are the desired size divided by the bitmap
     * size.
     */
    private void addEyes(int faceIndex) {
        if (stickerEyes != null && rightEye != null && leftEye != null) {
            restartLastValues();
            lookAtLastValues = true;
            distance = distance(leftEye.x, leftEye.y, rightEye.x, rightEye.y);
            int imageWidth = (int) (distance / 0.26f);
            int imageHeight = (int) (imageWidth / aspectEyes);
            lastX = ((leftEye.x + rightEye.x) / 2) + deltaX;
            // The midpoint y is multiplied by 0.97, which moves it up by 3 percent of its distance
            // from the photo's top edge, before the view offset is added.
            lastY = (((leftEye.y + rightEye.y) * 0.97f) / 2) + deltaY;
            // calcRotationAngleInRadians returns 0..2PI. It already adds PI/2, so with the second
            // PI/2 a level eye line gives PI. The stored angle is in radians, which is what setPos
            // and draw expect.
            lastAngle = (float) (calcRotationAngleInRadians(leftEye, rightEye) + Math.PI / 2);
            lastScaleX = (float) imageWidth / stickerEyes.getWidth();
            lastScaleY = (float) imageHeight / stickerEyes.getHeight();
            addImage(stickerEyes, StickersArea.TYPE_EYES, faceIndex);
        }
    }

    /**
     * Centres the sticker on the nose base and scales both axes by face width over sticker width,
     * which keeps the aspect ratio. A 300 pixel wide face and a 500 pixel bitmap give 0.6. The
     * angle follows the eye line only when both eyes are known; otherwise it stays 0 from
     * restartLastValues.
     */
    private void addNose(int faceIndex) {
        if (stickerNose != null && nose != null) {
            restartLastValues();
            Face face = mFaces.valueAt(faceIndex);
            lookAtLastValues = true;
            lastX = ((nose.x + nose.x) / 2) + deltaX;
            lastY = ((nose.y + nose.y) / 2) + deltaY;
            lastScaleX = (face.getWidth()) / stickerNose.getWidth();
            lastScaleY = (face.getWidth()) / stickerNose.getWidth();
            if (leftEye != null && rightEye != null)
                lastAngle = (float) (calcRotationAngleInRadians(leftEye, rightEye) + Math.PI / 2);
            addImage(stickerNose, StickersArea.TYPE_NOSE, faceIndex);
        }
    }

    /**
     * Sizes the sticker from the mouth corner distance. Corners 72 pixels apart give a width of
     * 200, and the angle follows the mouth line.
     */
    private void addLips(int faceIndex) {
        if (stickerLips != null && rightLips != null && leftLips != null) {
            restartLastValues();
            lookAtLastValues = true;
            distance = distance(leftLips.x, leftLips.y, rightLips.x, rightLips.y);
            int imageWidth = (int) (distance / 0.36f);
            int imageHeight = (int) (imageWidth / aspectLips);
            lastAngle = (float) (calcRotationAngleInRadians(leftLips, rightLips) + Math.PI / 2);
            lastScaleX = (float) imageWidth / stickerLips.getWidth();
            lastScaleY = (float) imageHeight / stickerLips.getHeight();
            lastX = ((leftLips.x + rightLips.x) / 2) + deltaX;
            // The centre is moved down by 0.295 of the sticker height below the mouth midpoint,
            // for example 29.5 pixels for a 100 pixel tall sticker.
            lastY = ((leftLips.y + rightLips.y) / 2) + deltaY + imageHeight * 0.295f;
            addImage(stickerLips, StickersArea.TYPE_LIPS, faceIndex);
        }
    }

    /**
     * Needs no landmarks except for the angle. The sticker is 1.6 times the face width, so a 250
     * pixel face gives a width of 400, and the height follows the aspect ratio.
     */
    private void addHead(int faceIndex) {
        if (stickerHead != null) {
            Face face = mFaces.valueAt(faceIndex);
            restartLastValues();
            lookAtLastValues = true;
            float x = face.getPosition().x + face.getWidth() / 2;
            float y = face.getPosition().y + face.getHeight() / 2;
            float xOffset = face.getWidth() / 2.0f;
            float yOffset = face.getHeight() / 2.0f;
            int imageWidth = (int) (face.getWidth() / 0.625f);
            int imageHeight = (int) (imageWidth / aspectHead);
            lastX = x + deltaX;
            // The centre sits half the sticker height above the face centre, so the unrotated
            // sticker's bottom edge lies on the face centre.
            lastY = y - (imageHeight / 2) + deltaY;
            if (leftEye != null && rightEye != null)
                lastAngle = (float) (calcRotationAngleInRadians(leftEye, rightEye) + Math.PI / 2);
            lastScaleX = (float) imageWidth / stickerHead.getWidth();
            lastScaleY = (float) imageHeight / stickerHead.getHeight();
            addImage(stickerHead, StickersArea.TYPE_HEAD, faceIndex);
        }
    }

    /**
     * Adds the four stickers in the order eyes, nose, head, lips, which is also their draw order,
     * so lips cover the head. Each add method checks its own inputs, so a missing landmark skips
     * only that sticker. A face with no landmark list gets no stickers at all.
     */
    public void addStickersForFace(int faceIndex) {
        Face face = mFaces.valueAt(faceIndex);
        leftEye = null;
        rightEye = null;
        nose = null;
        leftLips = null;
        rightLips = null;
        List<Landmark> landmarks = face.getLandmarks();
        if (landmarks != null) {
            leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
            rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
            nose = getLandmarkPosition(face, Landmark.NOSE_BASE);
            leftLips = getLandmarkPosition(face, Landmark.LEFT_MOUTH);
            rightLips = getLandmarkPosition(face, Landmark.RIGHT_MOUTH);
            addEyes(faceIndex);
            addNose(faceIndex);
            addHead(faceIndex);
            addLips(faceIndex);
            // Cleared because a skipped add method leaves the flag as the previous one set it, and
            // the next unrelated addImage must not reuse these values.
            lookAtLastValues = false;
        }

    }

    /**
     * Resets the pose to centre (0, 0), scale 1 and angle 0, so values from an earlier sticker do
     * not leak into the next placement.
     */
    private void restartLastValues() {
        lastX = lastY = 0;
        lastScaleX = lastScaleY = 1;
        lastAngle = 0;
    }

    /**
     * Adds a quarter turn to atan2 and wraps negative results, so the angle falls in 0 to 2 PI.
     * From (0, 0) to (10, 0) gives PI/2, and straight up in screen coordinates, to (0, -10), gives
     * 0.
     */
    public float calcRotationAngleInRadians(PointF centerPt, PointF targetPt) {
        float theta = (float) Math.atan2(targetPt.y - centerPt.y, targetPt.x - centerPt.x);
        theta += Math.PI / 2.0;
        if (theta < 0) {
            theta += 2 * Math.PI;
        }
        return theta;
    }

    private int distance(float x1, float y1, float x2, float y2) {
        // The result is truncated to whole pixels, so a distance of 51.9 becomes 51.
        return (int) (Math.sqrt((float) Math.pow((x1 - x2), 2) + (float) Math.pow((y1 - y2), 2)));
    }

    /**
     * Requires mBitmap to be non-null. Returns the smaller of the canvas-to-photo width and height
     * ratios, with padding fixed at 0.
     */
    public double getFitRatio(Canvas canvas) {
        int padding = 0;
        int canvasWidth = canvas.getWidth() - padding;
        int canvasHeight = canvas.getHeight() - padding;

        double hRatio;
        double vRatio;
        double ratio;

        double bitmapWidth = mBitmap.getWidth();
        double bitmapHeight = mBitmap.getHeight();


        hRatio = canvasWidth / bitmapWidth;
        vRatio = canvasHeight / bitmapHeight;


        ratio = Math.min(hRatio, vRatio);
        return ratio;
    }

    /**
     * Picks the face nearest the photo's centre, by each face centre's summed x and y offsets from
     * it. Faces and mBitmap share one pixel space. Ties keep the earlier face.
     */
    private Face getCenterFace() {
        Face f = null;
        float centreX = mBitmap.getWidth() / 2f;
        float centreY = mBitmap.getHeight() / 2f;
        for (int i = 0; i < mFaces.size(); i++) {
            Face face = mFaces.valueAt(i);
            if (f == null) {
                f = face;
            } else if (face != null) {
                float currentCentreX = face.getPosition().x + face.getWidth() / 2;
                float currentCentreY = face.getPosition().y + face.getHeight() / 2;
                float candidateCentreX = f.getPosition().x + f.getWidth() / 2;
                float candidateCentreY = f.getPosition().y + f.getHeight() / 2;
                if (Math.abs(currentCentreX - centreX) + Math.abs(currentCentreY - centreY) < Math.abs(candidateCentreX - centreX) + Math.abs(candidateCentreY - centreY)) {
                    f = face;
                }
            }
        }
        return f;
    }

    /**
     * Runs once while stickersPending is set. All detected faces but the chosen one are
     * discarded, stickers are placed for it, and a dialog is shown when no face remains. The
     * context must be an Activity for the dialog cast.
     */
    private void placeStickersOnCenterFace(Canvas canvas, double scale) {
        if (stickersPending) {
            Face f = getCenterFace();
            // Only the chosen face is kept, under key 0, so addStickersForFace and the change
            // methods work with face index 0 from here on.
            mFaces.clear();
            if (f != null)
                mFaces.put(0, f);
            for (int i = 0; i < mFaces.size(); ++i) {
                addStickersForFace(i);
            }
            if (mFaces.size() == 0) {
                CustomDialogOk cdd = new CustomDialogOk((Activity) context, context.getString(R.string.recoqnitionFailed));
                cdd.show();

            }
            stickersPending = false;

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            // Centres the photo in the canvas. A 1080 by 1500 canvas and a 1080 by 1440 photo give
            // offsets of 0 and 30.
            deltaX = (int) ((canvas.getWidth() - mBitmap.getWidth()) * 0.5f);
            deltaY = (int) ((canvas.getHeight() - mBitmap.getHeight()) * 0.5f);
            canvas.drawBitmap(mBitmap,
                    deltaX, deltaY, mPaint);

        }
        if (mBitmap != null && mFaces != null) {
            // placeStickersOnCenterFace ignores the fit ratio.
            double scale = getFitRatio(canvas);
            // This runs after the offsets are computed, because the add methods add deltaX and
            // deltaY when placing stickers.
            placeStickersOnCenterFace(canvas, scale);
        }
        // Images are drawn in list order, so later entries cover earlier ones.
        if (images != null) {
            int n = images.size();
            for (int i = 0; i < n; i++) {
                images.get(i).draw(canvas);
            }
        }

    }

    /**
     * The new mode takes effect from the next getPositionAndScale, which passes the flags to the
     * controller.
     */
    public void trackballClicked() {
        UIMode = (UIMode + 1) % 3;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (firstCanvasInit) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            firstCanvasInit = false;

        }

    }

    @Override
    public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
        int n = images.size();
        float x = pt.getX(), y = pt.getY();
        Img foundImg = null;
        for (int i = n - 1; i >= 0; i--) {
            Img img = images.get(i);
            if (img.containsPoint(x, y)) {
                foundImg = img;
                break;
            }
        }
        return foundImg;
    }

    public boolean isImageSelected() {
        return isImageSelected;
    }

    /**
     * Matches by id and returns null after nothingSelected, because -1 matches no image.
     */
    public Img getSelectedImage() {
        Img img = null;
        for (Img im : images) {
            if (im.id == this.currentImageId) {
                img = im;
                break;
            }
        }
        return img;
    }

    /**
     * The loop body runs at most once, so this selects the last image, or returns null when the
     * list is empty.
     */
    public Img selectLastImage() {
        Img img = null;
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            img = images.get(i);
            currentImageId = img.id;
            if (listener != null) {
                listener.onSelectImage(currentImageId, img.resourceType);
            }
            // Moving the image to the end of the list puts it on top for drawing and first for hit
            // tests.
            images.remove(img);
            images.add(img);
            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
            break;
        }
        return img;

    }

    /**
     * Selects the topmost sticker of the given type, moves it to the top, copies its pose into the
     * last values and notifies the listener. It returns null when no sticker has that type.
     */
    public Img selectLastImageByType(int type) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            Img img = images.get(i);
            if (img.resourceType != type) continue;
            currentImageId = img.id;
            if (listener != null) {
                listener.onSelectImage(currentImageId, img.resourceType);
            }
            images.remove(img);
            images.add(img);
            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
            return img;
        }
        return null;
    }

    @Override
    public void selectObject(Img img, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (img != null) {
            currentImageId = img.id;
            if (listener != null) {
                listener.onSelectImage(currentImageId, img.resourceType);
            }
            images.remove(img);
            images.add(img);
            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
        }

        invalidate();
    }

    /**
     * Returns the topmost image, or null when the list is empty.
     */
    public StickersArea.Img getLastImage() {
        if (images.size() > 0)
            return images.get(images.size() - 1);
        return null;
    }

    /**
     * Returns the topmost image of the given type without selecting it, or null when there is
     * none.
     */
    public StickersArea.Img getLastImageByType(int type) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i).resourceType == type) {
                return images.get(i);
            }
        }
        return null;
    }

    /**
     * Unloads and removes the topmost image, then redraws.
     */
    public void removeLastImage() {
        if (images != null && images.size() > 0) {
            images.get(images.size() - 1).unload();
            images.remove(images.size() - 1);
            invalidate();
        }
    }

    /**
     * Compares by identity, removes at most one entry, and does not redraw, so the caller must
     * invalidate.
     */
    public void removeImage(StickersArea.Img image) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i) == image) {
                images.get(i).unload();
                images.remove(i);
                break;
            }
        }
    }

    /**
     * Unloads and removes every image.
     */
    public void removeAllImages() {
        if (images != null) {
            unloadImages();
            images.clear();
        }


    }

    /**
     * Removes the topmost sticker of the given type. TYPE_LIPS stickers are removed without
     * unload, so their bitmaps are not recycled here.
     */
    public void removeLastImageByType(int type) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i).resourceType != type) continue;
            if (type != TYPE_LIPS)
                images.get(i).unload();
            images.remove(i);
            invalidate();
            break;
        }
    }

    @Override
    public void getPositionAndScale(Img img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), (UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (img.getScaleX() + img.getScaleY()) / 2, (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(), img.getScaleY(), (UIMode & UI_MODE_ROTATE) != 0, img.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Img img, MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok)
            invalidate();
        return ok;

    }

    /**
     * Places a face-fitting image at once: load scales it to cover the face box mapped by myScale.
     */
    public void addImage(int resId, float myScale, Face face) {
        nextImageID++;
        images.add(new Img(nextImageID, "", resId, context.getResources(), face, myScale));
        images.get(images.size() - 1).load(context.getResources());
        invalidate();
    }

    /**
     * The image is loaded right after it is added, which consumes lookAtLastValues if it was set.
     */
    public void addImage(int resId, int resType, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, "", resId, context.getResources(), resType, characteristic));
        images.get(images.size() - 1).load(context.getResources());
        invalidate();
    }

    /**
     * Always returns true. The bitmap is shown as given and placed from the last values or at the
     * view centre.
     */
    public boolean addImage(Bitmap bmp, int resType, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, bmp, 0, context.getResources(), resType, characteristic));
        images.get(images.size() - 1).load(bmp);
        invalidate();
        return true;
    }

    /**
     * A resource id of -1 makes load(path) decode the file at 125 times scale pixels.
     */
    public void addImage(String path, int resType, Object characteristic) {
        nextImageID++;
        images.add(new Img(nextImageID, path, -1, context.getResources(), resType, characteristic));
        images.get(images.size() - 1).load(path);

        invalidate();
    }

    /**
     * Does nothing when currentImageId is -1, since no image has that id. Otherwise it unloads and
     * removes the selected image and clears the selection.
     */
    public void removeSelected() {
        for (int i = 0; i < images.size(); i++) {
            if (currentImageId == images.get(i).id) {

                images.get(i).unload();
                images.remove(i);
                nothingSelected();
                break;
            }
        }
    }

    @Override
    public void nothingSelected() {
        currentImageId = -1;
        if (listener != null) {
            listener.onSelectImage(currentImageId, -1);
        }
        isImageSelected = false;
        invalidate();

    }

}
