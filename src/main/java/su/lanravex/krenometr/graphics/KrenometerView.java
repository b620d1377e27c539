/*
 * Draws two dial gauges, one for the controller's pitch reading and one for its roll reading, each
 * with a coloured scale, a rotating pointer sprite and a digital readout. Static art is painted
 * once into cached bitmaps: the full-view background plus one pointer sprite per dial. These are
 * rebuilt only when the view size, orientation, screen rotation or the redraw setting changes.
 * Each onDraw copies the background, overlays a growing or fading zero-reset arc driven by the
 * touch setters, then rotates and draws both pointers. The controller must be supplied through
 * initKrenometerView before the first draw. setWidgetMode should be called before then too,
 * because the cached art is chosen when it is built.
 */
package su.lanravex.krenometr.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import su.lanravex.krenometr.R;
import su.lanravex.krenometr.settings.AppSettings;
import su.lanravex.krenometr.utils.VarUtil;

public class KrenometerView extends View {
    private Typeface tf;
    private Paint paint;
    private Context context;
    private boolean widgetMode = false;
    /**
     * Applied to every off-screen canvas so scaled bitmaps and text get anti-aliasing and bitmap
     * filtering; the first argument 0 means no flags are cleared.
     */
    private PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    /**
     * Timestamp of the current frame; drawPointer derives the blink phase of warning digits from
     * it.
     */
    private long startDraw;
    private Bitmap bgBitmap;
    /**
     * Destination rect covering the whole view; drawCashedBms makes groundBm refer to this same
     * object, so the background is copied 1:1.
     */
    private Rect ground = new Rect();
    private Rect groundBm = new Rect();
    private Rect tempRect = new Rect();
    private Bitmap pitchBm;
    private Bitmap rollBm;
    private Rect tempRect1 = new Rect();
    private long touchTime;
    boolean menuButton;
    boolean isTouch = false;
    private boolean wasTouch = false;
    boolean isVolButton = false;
    boolean isSettingsButton = false;
    /**
     * Together with isRestoreBg, records that the pressed volume button is currently painted into
     * bgBitmap, so onDraw repaints it only when the press state flips.
     */
    private boolean isBgModifyed = false;
    private boolean isRestoreBg = false;

    /**
     * Screen rotation requested through setScrRotation; curRotation is the value the cached
     * bitmaps were built for, and a mismatch forces a rebuild.
     */
    private int rotation = 0;
    private int curRotation = 0;

    public KrenometerView(Context context) {
        super(context);
        init(context);
    }

    public KrenometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KrenometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Typeface from the app assets, used only for the digit readouts.
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/dseg.ttf");
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setTypeface(tf);
        paint.setStrokeWidth(2f);
        setBackgroundColor(ContextCompat.getColor(context, R.color.bgColor));
        images = new KrenometerImages(context);
        menuButton = VarUtil.isMenuButton(context);
    }

    private boolean isLandscapeOrient;

    /**
     * Switches to widget art and a transparent background. Calling this after the first draw does
     * not by itself trigger a rebuild of the cached bitmaps.
     */
    public void setWidgetMode() {
        widgetMode = true;
        setBackgroundColor(ContextCompat.getColor(context, R.color.bgTransparent));
    }

    /**
     * In widget mode the scales and pointers are counter-rotated by 90 degrees per rotation step,
     * so rotation 1 gives -90; otherwise the offset is 0. onDraw notices the new value and
     * rebuilds the cache.
     */
    public void setScrRotation(int rotation) {
        this.rotation = rotation;
        rotationArcWidget = (widgetMode ? rotation * 90 * -1 : 0);
    }

    private KrenometerController krenometerController;

    /**
     * onDraw and drawPointer call the controller unconditionally, so this must run before the view
     * is first drawn.
     */
    public void initKrenometerView(KrenometerController krenometerController) {
        this.krenometerController = krenometerController;
    }

    private KrenometerImages images;

    public KrenometerImages getImages() {
        return images;
    }

    public void setIsVolButton(boolean isVolButton) {
        this.isVolButton = isVolButton;
    }

    public void setIsTouch(boolean isTouch) {
        this.isTouch = isTouch;
    }

    public long getTouchTime() {
        return touchTime;
    }

    public void setTouchTime(long touchTime) {
        this.touchTime = touchTime;
    }

    public void setIsSettingsButton(boolean isSettingsButton) {
        this.isSettingsButton = isSettingsButton;
    }

    private int width;
    private int height;

    /**
     * Rebuilds the whole cache: bitmaps whose size no longer matches are dropped and reallocated,
     * and each one is registered with images under a fixed name. Then the background and both
     * pointer sprites are repainted. pitchBm and rollBm are always allocated at cashedPointerSize,
     * so they end up the same size.
     */
    private synchronized void drawCashedBms(Paint paint) {
        if (bgBitmap != null && (bgBitmap.getWidth() != width || bgBitmap.getHeight() != height)) {
            bgBitmap = null;
            images.deleteAny("bgBitmap");
        }
        if (bgBitmap == null) {
            bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            images.loadAny("bgBitmap", bgBitmap);
        }

        if (pitchBm != null && (pitchBm.getWidth() != images.cashedPointerSize.x || pitchBm.getHeight() != images.cashedPointerSize.y)) {
            pitchBm = null;
            images.deleteAny("pitchBm");
        }
        if (pitchBm == null) {
            pitchBm = Bitmap.createBitmap(images.cashedPointerSize.x, images.cashedPointerSize.y, Bitmap.Config.ARGB_8888);
            images.loadAny("pitchBm", pitchBm);
        }

        if (rollBm != null && (rollBm.getWidth() != images.cashedPointerSize.x || rollBm.getHeight() != images.cashedPointerSize.y)) {
            rollBm = null;
            images.deleteAny("rollBm");
        }
        if (rollBm == null) {
            rollBm = Bitmap.createBitmap(images.cashedPointerSize.x, images.cashedPointerSize.y, Bitmap.Config.ARGB_8888);
            images.loadAny("rollBm", rollBm);
        }

        Canvas tempCanvas = new Canvas(bgBitmap);
        tempCanvas.setDrawFilter(paintFlagsDrawFilter);
        drawCashedBackground(tempCanvas, paint);
        ground.set(0, 0, width, height);
        // Source and destination become the same Rect object, so later draws copy the background
        // without scaling.
        groundBm = ground;
        Canvas tempCanvas1 = new Canvas(pitchBm);
        tempCanvas1.setDrawFilter(paintFlagsDrawFilter);
        drawCashedPointer(tempCanvas1, paint, false);
        images.clear();
        Canvas tempCanvas2 = new Canvas(rollBm);
        tempCanvas2.setDrawFilter(paintFlagsDrawFilter);
        drawCashedPointer(tempCanvas2, paint, true);
        images.clear();
    }

    /**
     * In widget mode each scale is rotated about its own centre by rotationArcWidget. The rotation
     * is undone right after, so the second scale and the buttons are drawn on an unrotated canvas.
     */
    private void drawCashedBackground(Canvas canvas, Paint paint) {

        // Local copy so the matching rotate and unrotate calls use an identical value.
        float tempRotArc = rotationArcWidget;
        if (widgetMode) {
            canvas.rotate(tempRotArc
                    , images.c1.x, images.c1.y);
        }
        drawCashedScale(canvas, paint, images.c1, false);
        if (widgetMode) {
            canvas.rotate(-tempRotArc
                    , images.c1.x, images.c1.y);
        }
        if (widgetMode) {
            canvas.rotate(tempRotArc
                    , images.c2.x, images.c2.y);
        }
        drawCashedScale(canvas, paint, images.c2, true);
        if (widgetMode) {
            canvas.rotate(-tempRotArc
                    , images.c2.x, images.c2.y);
        }
        images.clear();


        // Buttons and the menu icon exist only outside widget mode; the sound button is baked in
        // unpressed here and repainted by drawButtonOnBg when pressed.
        if (!widgetMode) {
            //bottom button. bottom decor
            drawCashedButton(canvas, paint, images.c4, true, false);
            images.clear();
            tempRect.set(images.c_menu.x - images.buttonMenuSize.x / 2, images.c_menu.y - images.buttonMenuSize.y / 2
                    , images.c_menu.x + images.buttonMenuSize.x / 2, images.c_menu.y + images.buttonMenuSize.y / 2);
            tempRect1.set(0, 0, images.get(KrenometerImages.Images.menu).getWidth()
                    , images.get(KrenometerImages.Images.menu).getHeight());
            canvas.drawBitmap(images.get(KrenometerImages.Images.menu), tempRect1, tempRect, paint);
            images.clear();
        }
    }

    /**
     * Paints a button face scaled to buttonDecorSize, then its symbol into a square centred on
     * pos. The pressed state shrinks the symbol by 3%: a 100 px symbol width gives a half-size of
     * 50, or 48.5 rounded to 49 when pressed.
     */
    private void drawCashedButton(Canvas canvas, Paint paint, Point pos, boolean isSound, boolean isPressed) {
        if (widgetMode) return;

        tempRect.set(pos.x - images.buttonDecorSize.x / 2, pos.y - images.buttonDecorSize.y / 2
                , pos.x + images.buttonDecorSize.x / 2, pos.y + images.buttonDecorSize.y / 2);
        tempRect1.set(0, 0, images.get(KrenometerImages.Images.mButtonBm).getWidth()
                , images.get(KrenometerImages.Images.mButtonBm).getHeight());
        Bitmap bm = (isPressed ? images.get(KrenometerImages.Images.buttonPressed) : images.get(KrenometerImages.Images.mButtonBm));

        canvas.drawBitmap(bm, tempRect1, tempRect, paint);
        int percent = Math.round(images.buttonSymbolSize.x / 2 * (isPressed ? 0.97f : 1));
        tempRect.set(pos.x - percent, pos.y - percent
                , pos.x + percent, pos.y + percent);
        tempRect1.set(0, 0, images.get(KrenometerImages.Images.soundSym).getWidth()
                , images.get(KrenometerImages.Images.soundSym).getHeight());
        // The mute state is read at paint time, so a change in AppSettings.noSound shows only
        // after this button is repainted or the cache is rebuilt.
        canvas.drawBitmap((isSound ? (AppSettings.noSound ? images.get(KrenometerImages.Images.noSoundSym) : images.get(KrenometerImages.Images.soundSym)) : images.get(KrenometerImages.Images.settingsSym)), tempRect1, tempRect, paint);
    }

    /**
     * Paints the coloured ring of radius 0.56 times mainBitmapSize.x with a stroke one sixth of
     * that width. Angle -90 is the top of the dial. With warning 10 and alarm 20: green covers 10
     * degrees either side of the top, and yellow runs from 10 to 30 degrees each side. Red, drawn
     * later, starts at 20 degrees and overwrites yellow's overshoot, running to 110 degrees on one
     * side and 200 on the other. The final 1..179 arc then repaints the lower half in the neutral
     * colour.
     */
    private void drawCashedScale(Canvas canvas, Paint paint, Point c, boolean isRoll) {
        paint.setStrokeWidth(images.mainBitmapSize.x / 6);
        RectF rectF = new RectF();
        rectF.set(c.x - images.mainBitmapSize.x * 0.56f, c.y - images.mainBitmapSize.x * 0.56f
                , c.x + images.mainBitmapSize.x * 0.56f, c.y + images.mainBitmapSize.x * 0.56f);
        paint.setColor(ContextCompat.getColor(context, R.color.scaleGreen));
        canvas.drawArc(rectF, -90 - (isRoll ? AppSettings.drawRollWarning : AppSettings.drawPitchWarning), (isRoll ? AppSettings.drawRollWarning : AppSettings.drawPitchWarning) * 2, false, paint);
        paint.setColor(ContextCompat.getColor(context, R.color.scaleYellow));
        canvas.drawArc(rectF, -90 - (isRoll ? AppSettings.drawRollWarning : AppSettings.drawPitchWarning), -(isRoll ? AppSettings.drawRollAlarm : AppSettings.drawPitchAlarm), false, paint);
        canvas.drawArc(rectF, -90 + (isRoll ? AppSettings.drawRollWarning : AppSettings.drawPitchWarning), (isRoll ? AppSettings.drawRollAlarm : AppSettings.drawPitchAlarm), false, paint);
        paint.setColor(ContextCompat.getColor(context, R.color.scaleRed));
        canvas.drawArc(rectF, -90 - (isRoll ? AppSettings.drawRollAlarm : AppSettings.drawPitchAlarm), -90, false, paint);
        canvas.drawArc(rectF, -90 + (isRoll ? AppSettings.drawRollAlarm : AppSettings.drawPitchAlarm), 90, false, paint);
        paint.setColor(ContextCompat.getColor(context, R.color.scaleAnyZone));
        canvas.drawArc(rectF, 1, 178, false, paint);

        // Restores the thin default stroke before drawing decor bitmaps with the same paint.
        paint.setStrokeWidth(2);
        tempRect.set(c.x - images.decorSize.x / 2, c.y - images.decorSize.y / 2
                , c.x + images.decorSize.x / 2, c.y + images.decorSize.y / 2);
        tempRect1.set(0, 0, images.get(widgetMode ? KrenometerImages.Images.mDecorWidgetBm : KrenometerImages.Images.mDecorBm).getWidth()
                , images.get(widgetMode ? KrenometerImages.Images.mDecorWidgetBm : KrenometerImages.Images.mDecorBm).getHeight());
        canvas.drawBitmap((widgetMode ? images.get(KrenometerImages.Images.mDecorWidgetBm) : images.get(KrenometerImages.Images.mDecorBm)), tempRect1, tempRect, paint);

        // Outside widget mode each dial gets a label under its centre, placed at 98/210 (pitch) or
        // 120/210 (roll) of mainBitmapSize.x; for a width of 210 that is 98 or 120 px below the
        // centre.
        if (!widgetMode) {
            if (!isRoll) {
                tempRect.set(c.x - images.madeSize.x / 2, c.y + images.mainBitmapSize.x * 98 / 210
                        , c.x + images.madeSize.x / 2, c.y + images.mainBitmapSize.x * 98 / 210 + images.madeSize.y);
                tempRect1.set(0, 0, images.get(KrenometerImages.Images.mMadeBm).getWidth()
                        , images.get(KrenometerImages.Images.mMadeBm).getHeight());
                canvas.drawBitmap(images.get(KrenometerImages.Images.mMadeBm), tempRect1, tempRect, paint);
            } else {
                tempRect.set(c.x - images.militarySize.x / 2, c.y + images.mainBitmapSize.x * 120 / 210
                        , c.x + images.militarySize.x / 2, c.y + images.mainBitmapSize.x * 120 / 210 + images.militarySize.y);
                tempRect1.set(0, 0, images.get(KrenometerImages.Images.military).getWidth()
                        , images.get(KrenometerImages.Images.military).getHeight());
                canvas.drawBitmap(images.get(KrenometerImages.Images.military), tempRect1, tempRect, paint);
            }
        }
    }

    private Point tempPoint = new Point();

    /**
     * Paints a pointer sprite whose pivot sits horizontally centred, half a main-bitmap height
     * above the sprite's bottom edge. drawPointer later places the sprite so this pivot lands on
     * the dial centre. The arrow is drawn above the pivot at 8/13 of mainBitmapSize.x.
     */
    private void drawCashedPointer(Canvas canvas, Paint paint, boolean isRoll) {
        tempPoint.set(canvas.getWidth() / 2, canvas.getHeight() - images.mainBitmapSize.y / 2);
        tempRect.set(tempPoint.x - images.mainBitmapSize.x / 2, tempPoint.y - images.mainBitmapSize.y / 2
                , tempPoint.x + images.mainBitmapSize.x / 2, tempPoint.y + images.mainBitmapSize.y / 2);
        tempRect1.set(0, 0, images.get(widgetMode ? KrenometerImages.Images.mRollWidgetBm : KrenometerImages.Images.mRollBm).getWidth()
                , images.get(widgetMode ? KrenometerImages.Images.mRollWidgetBm : KrenometerImages.Images.mRollBm).getHeight());
        canvas.drawBitmap((isRoll ? (widgetMode ? images.get(KrenometerImages.Images.mRollWidgetBm) : images.get(KrenometerImages.Images.mRollBm)) : (widgetMode ? images.get(KrenometerImages.Images.mPitchWidgetBm) : images.get(KrenometerImages.Images.mPitchBm))), tempRect1, tempRect, paint);

        if (!widgetMode) {
            //arrow
            tempRect.set(tempPoint.x - images.arrowSize.x / 2, tempPoint.y - images.mainBitmapSize.x * 8 / 13
                    , tempPoint.x + images.arrowSize.x / 2, tempPoint.y - images.mainBitmapSize.x * 8 / 13 + images.arrowSize.y);
            tempRect1.set(0, 0, images.get(KrenometerImages.Images.mArrowBm).getWidth()
                    , images.get(KrenometerImages.Images.mArrowBm).getHeight());
            canvas.drawBitmap(images.get(KrenometerImages.Images.mArrowBm), tempRect1, tempRect, paint);
        }
    }

    private float rotationArcWidget = 0;

    /**
     * Computes the displayed angle, reports warning and alarm zones to the controller, optionally
     * paints a blinking glow, then rotates the canvas about the dial centre to draw the sprite and
     * digits. The final rotate restores the canvas for the next call.
     */
    private void drawPointer(Canvas canvas, Paint paint, boolean isRoll) {
        float tempRotArc = rotationArcWidget;
        Point c = (isRoll ? images.c2 : images.c1);

        // Pitch is sign-inverted both for the reading and for its zero offset. The live reading
        // replaces the offset only when both roll and pitch are nonzero.
        float angle = (isRoll ? AppSettings.rollZero : AppSettings.pitchZero * -1);
        if (krenometerController.getRoll() != 0 && krenometerController.getPitch() != 0) {
            angle = (isRoll ? krenometerController.getRoll() : krenometerController.getPitch() * -1)
                    - (isRoll ? AppSettings.rollZero : AppSettings.pitchZero * -1);
        }
        // Folds any angle into 0..180: -350.4 rounds to -350, its absolute value is 350, and 360 -
        // 350 gives 10.
        int angleInt = Math.abs(Math.round(angle)) % 360;
        if (angleInt > 180) {
            angleInt = 360 - angleInt;
        }
        // Pads pitch to at least two digits and roll to three, matching the 88 and 888
        // placeholders: 7 becomes 07 for pitch and 007 for roll.
        String text = (angleInt < 10 ? "0" : "") + angleInt;
        if (isRoll && angleInt < 100) {
            text = "0" + text;
        }

        // Zone tests use rollWarning, pitchWarning and the alarm values, which are separate
        // settings from the draw* values used for the painted scale.
        final boolean inWarning = (isRoll ? angleInt >= AppSettings.rollWarning : angleInt >= AppSettings.pitchWarning);
        if (isRoll) {
            krenometerController.setIsInRollWarningZone(inWarning);
        } else {
            krenometerController.setIsInPitchWarningZone(inWarning);
        }
        final boolean inAlarm = (isRoll ? angleInt >= AppSettings.rollAlarm : angleInt >= AppSettings.pitchAlarm);
        if (isRoll) {
            krenometerController.setIsInRollAlarmZone(inAlarm);
        } else {
            krenometerController.setIsInPitchAlarmZone(inAlarm);
        }

        // True only when startDraw modulo 500 is between 334 and 499, so warning digits flash
        // during roughly the last third of each 500 ms window.
        boolean isAlertWarning = (inWarning) && (startDraw % 500) > 333;
        boolean isAlert = false;

        // Alarm colour wins over warning colour; both require the blink phase, so outside it no
        // glow is drawn and the digits use the normal colour.
        if (!inAlarm && inWarning && isAlertWarning) {
            paint.setColor(ContextCompat.getColor(context, R.color.scaleDigitsWarning));
            isAlert = true;
        } else if (inAlarm && isAlertWarning) {
            paint.setColor(ContextCompat.getColor(context, R.color.scaleDigitsAlarm));
            isAlert = true;
        }
        //draw warning point
        paint.setStyle(Paint.Style.FILL);
        // The glow is a filled disc of radius 0.48 times decorSize.x. Its radial gradient runs
        // from transparent at the centre to the zone colour at half the main bitmap width, drawn
        // at alpha 160.
        if (isAlert) {
            paint.setAlpha(160);
            paint.setShader(new RadialGradient(c.x, c.y
                    , images.mainBitmapSize.x / 2, 0, paint.getColor(), Shader.TileMode.MIRROR));
            RectF rectF = new RectF();
            rectF.set(c.x - images.decorSize.x * 48 / 100, c.y - images.decorSize.x * 48 / 100
                    , c.x + images.decorSize.x * 48 / 100, c.y + images.decorSize.x * 48 / 100);
            canvas.drawArc(rectF, 0, 360, false, paint);
            paint.setAlpha(255);
            paint.setShader(null);
        }

        // Everything until the matching rotate below, including the text, turns with the pointer
        // about the dial centre.
        canvas.rotate((angle) + (tempRotArc)
                , c.x, c.y);
        // Maps the sprite so its pivot sits on c: with sprite height 300 and mainBitmapSize.y 100,
        // the rect spans from c.y-250 to c.y+50. Widget mode enlarges the width and both vertical
        // extents by 1.3.
        tempRect.set(
                Math.round((c.x * 2 - (widgetMode ? Math.round(pitchBm.getWidth() * 1.3f) : pitchBm.getWidth())) / 2f)
                , c.y - Math.round(((images.cashedPointerSize.y - images.mainBitmapSize.y / 2) * (widgetMode ? 1.3f : 1f)))
                , Math.round((c.x * 2 + (widgetMode ? Math.round(pitchBm.getWidth() * 1.3f) : pitchBm.getWidth())) / 2f)
                , c.y + Math.round(images.mainBitmapSize.y * (widgetMode ? 1.3f : 1) / 2f));
        tempRect1.set(0, 0, rollBm.getWidth()
                , rollBm.getHeight());
        canvas.setDrawFilter(paintFlagsDrawFilter);
        canvas.drawBitmap((isRoll ? rollBm : pitchBm), tempRect1, tempRect, paint);

        // Text size and offsets scale with the dial. For mainBitmapSize.x 210 the baseline starts
        // 26 px (pitch) or 39 px (roll) left of centre and 79 px below it; widget mode doubles the
        // horizontal offset and multiplies the vertical one by 1.45.
        paint.setTextSize(Math.round(images.mainBitmapSize.x / (widgetMode ? 3.2f : 7f)));
        int textOffset = Math.round((isRoll ? images.mainBitmapSize.x / 5.4f : images.mainBitmapSize.x / 8f) * (widgetMode ? 2 : 1));
        int textOffsetY = Math.round((images.mainBitmapSize.x * 3 / 8f) * (widgetMode ? 1.45f : 1));
        paint.setColor(ContextCompat.getColor(context, R.color.scaleDigitsInactive));
        // All-eights string in the inactive colour, drawn at the same origin so the real digits
        // are painted over it.
        canvas.drawText((isRoll ? "888" : "88"), c.x - textOffset
                , c.y + textOffsetY, paint);
        if (!inAlarm && inWarning && isAlertWarning) {
            paint.setColor(ContextCompat.getColor(context, R.color.scaleDigitsWarning));
        } else if (inAlarm && isAlertWarning) {
            paint.setColor(ContextCompat.getColor(context, R.color.scaleDigitsAlarm));
        } else {
            paint.setColor(ContextCompat.getColor(context, R.color.scaleDigits));
        }
        canvas.drawText(text, c.x - textOffset
                , c.y + textOffsetY, paint);

        // Puts the shared paint back to the STROKE style and full alpha that the other drawing
        // code expects.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        canvas.setDrawFilter(null);
        canvas.rotate(-1 * (angle) - (tempRotArc)
                , c.x, c.y);
    }

    /**
     * Paints the sound button (or the c3 button) straight into the cached background, so its
     * pressed look persists across frames until painted again. Widget mode makes this a no-op.
     */
    private void drawButtonOnBg(Paint paint, boolean isSoundContext, boolean isPress) {
        Point pos = (isSoundContext ? images.c4 : images.c3);
        Canvas tempCanvas = new Canvas(bgBitmap);
        tempCanvas.setDrawFilter(paintFlagsDrawFilter);
        drawCashedButton(tempCanvas, paint, pos, isSoundContext, isPress);
    }

    /**
     * Zero-mark state is kept between frames so the fade-out after release continues from the last
     * arc and alpha.
     */
    private long curZeroMarkDrawTime;
    private float resetToZeroArc;
    private int zeroMarkAlfa;

    @Override
    protected void onDraw(Canvas canvas) {
        // The controller is told a frame is in progress until the matching call at the end of
        // onDraw.
        krenometerController.setCanDraw(false);
        startDraw = System.currentTimeMillis();
        width = getWidth();
        height = getHeight();
        boolean isLandscape;
        if (width > height) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        // The cache is rebuilt when there is no background yet, when width versus height flips,
        // when the redraw setting is on, or when the screen rotation changed. The redraw flag is
        // cleared so it triggers only once. images.setSize runs first so the sizes and centres
        // match the current dimensions.
        if (bgBitmap == null || (isLandscapeOrient ^ isLandscape) || AppSettings.redraw || curRotation != rotation) {
            curRotation = rotation;

            if (AppSettings.redraw) {
                AppSettings.setRedrawFlag(false, context);
            }
            isLandscapeOrient = isLandscape;
            images.setSize(width, height);
            drawCashedBms(paint);
            images.clear();
        }
        // A press paints the pressed button once and sets both flags; later pressed frames skip
        // it. On release the unpressed button is painted once and both flags are cleared.
        if (!isVolButton) {
            if (isRestoreBg) {
                isRestoreBg = false;
                drawButtonOnBg(paint, true, false);
                isBgModifyed = false;
            }
        } else {
            if (!isBgModifyed) {
                isRestoreBg = true;
                isBgModifyed = true;
                drawButtonOnBg(paint, true, true);
            }
        }

        canvas.drawBitmap(bgBitmap, groundBm, ground, paint);

        // While touched, the arc grows to 360 degrees over resetDelay ms: with resetDelay 2000 and
        // 1000 ms elapsed it is 180. Alpha is 255*arc/370, here 124. The arcs open symmetrically
        // around the bottom (portrait) or side of each dial. Once the arc exceeds 360, touch ends
        // and the controller resets to zero.
        if (isTouch) {
            wasTouch = true;
            curZeroMarkDrawTime = System.currentTimeMillis();
            resetToZeroArc = ((curZeroMarkDrawTime - touchTime) * 360) / AppSettings.resetDelay;

            paint.setColor(ContextCompat.getColor(context, R.color.colorZeroMark));
            zeroMarkAlfa = Math.round(255 * (1 - (370 - resetToZeroArc) / 370));
            paint.setAlpha(zeroMarkAlfa);
            paint.setStrokeWidth(images.mainBitmapSize.x / 20);
            RectF rectF = new RectF();
            rectF.set(images.c1.x - images.mainBitmapSize.x / 2, images.c1.y - images.mainBitmapSize.x / 2
                    , images.c1.x + images.mainBitmapSize.x / 2, images.c1.y + images.mainBitmapSize.x / 2);
            canvas.drawArc(rectF, (isLandscapeOrient ? 0 : 90) - resetToZeroArc / 2, resetToZeroArc, false, paint);
            rectF.set(images.c2.x - images.mainBitmapSize.x / 2, images.c2.y - images.mainBitmapSize.x / 2
                    , images.c2.x + images.mainBitmapSize.x / 2, images.c2.y + images.mainBitmapSize.x / 2);
            canvas.drawArc(rectF, (isLandscapeOrient ? 180 : -90) + resetToZeroArc / 2, -resetToZeroArc, false, paint);
            paint.setStrokeWidth(2);
            paint.setAlpha(255);

            if (resetToZeroArc > 360) {
                isTouch = false;
                krenometerController.resetToZero();
            }
        } else if (wasTouch) {
            if (zeroMarkAlfa > 0) {
                zeroMarkAlfa = Math.round(zeroMarkAlfa + ((curZeroMarkDrawTime - System.currentTimeMillis()) * 255) / AppSettings.resetDelay);
                if (zeroMarkAlfa < 0) {
                    zeroMarkAlfa = 0;
                } else {
                    paint.setColor(ContextCompat.getColor(context, R.color.colorZeroMark));
                    paint.setAlpha(zeroMarkAlfa);
                    paint.setStrokeWidth(images.mainBitmapSize.x / 25);
                    RectF rectF = new RectF();
                    rectF.set(images.c1.x - images.mainBitmapSize.x / 2, images.c1.y - images.mainBitmapSize.x / 2
                            , images.c1.x + images.mainBitmapSize.x / 2, images.c1.y + images.mainBitmapSize.x / 2);
                    canvas.drawArc(rectF, (isLandscapeOrient ? 0 : 90) - resetToZeroArc / 2, resetToZeroArc, false, paint);
                    rectF.set(images.c2.x - images.mainBitmapSize.x / 2, images.c2.y - images.mainBitmapSize.x / 2
                            , images.c2.x + images.mainBitmapSize.x / 2, images.c2.y + images.mainBitmapSize.x / 2);
                    canvas.drawArc(rectF, (isLandscapeOrient ? 180 : -90) + resetToZeroArc / 2, -resetToZeroArc, false, paint);
                    paint.setStrokeWidth(2);
                    paint.setAlpha(255);
                }
            }
        }
        // Pitch pointer first, then roll; each call leaves the canvas unrotated.
        drawPointer(canvas, paint, false);
        drawPointer(canvas, paint, true);

        krenometerController.setCanDraw(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the background makes the next onDraw rebuild the cache for the new size.
        bgBitmap = null;
        images.deleteAny("bgBitmap");
    }

    /**
     * Circular hit test around c4 with radius two thirds of buttonDecorSize.x, compared in squared
     * form: width 90 gives radius 60, so a touch 36 px right and 48 px down is exactly on the edge
     * and counts.
     */
    public boolean isVolumeButtonArea(int x, int y) {
        return Math.pow(x -
                getImages().c4.x, 2) + Math.pow(y -
                getImages().c4.y, 2) <= Math.pow(getImages().buttonDecorSize.x * 2 / 3, 2);
    }

    /**
     * Same radius as the volume button, taken from buttonDecorSize rather than buttonMenuSize, but
     * centred on the menu icon.
     */
    public boolean isMainMenuButtonArea(int x, int y) {
        return Math.pow(x -
                getImages().c_menu.x, 2) + Math.pow(y -
                getImages().c_menu.y, 2) <= Math.pow(getImages().buttonDecorSize.x * 2 / 3, 2);
    }
}
