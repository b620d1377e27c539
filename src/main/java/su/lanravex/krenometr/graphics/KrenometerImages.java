/*
 * Lays out the two gauges and three buttons for a view size, scaling every part from one car-image
 * width. It decodes each part's bitmap the first time get asks for it. The car-dependent parts
 * come from the car chosen in AppSettings at decode time and are cached under the part's name
 * alone, so after a car change clear must run before get returns the new images. The same cache
 * also holds bitmaps that the caller stores by key.
 */
package su.lanravex.krenometr.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import su.lanravex.krenometr.R;
import su.lanravex.krenometr.cache.ImageCashe;
import su.lanravex.krenometr.settings.AppSettings;

/**
 * Positions and sizes of the gauge parts for a view size, and the part bitmaps, decoded on demand
 * and kept in an ImageCashe until clear().
 */
public class KrenometerImages {

    public enum Images {
        menu, mButtonBm, buttonPressed, soundSym, noSoundSym, settingsSym, mDecorBm, mDecorWidgetBm,
        mArrowBm, mPitchBm, mRollBm, mPitchWidgetBm, mRollWidgetBm, mMadeBm, military
    }

    /** Centres: pitch gauge, roll gauge, settings, sound button and menu button. */
    public Point c1 = new Point();
    public Point c2 = new Point();
    public Point c3 = new Point();
    public Point c4 = new Point();
    public Point c_menu = new Point();

    public Point mainBitmapSize = new Point();
    public Point decorSize = new Point();
    public Point madeSize = new Point();
    public Point militarySize = new Point();
    public Point arrowSize = new Point();
    public Point buttonDecorSize = new Point();
    public Point buttonSymbolSize = new Point();
    public Point buttonMenuSize = new Point();
    public Point cashedPointerSize = new Point();

    private Context context;
    private ImageCashe cache = new ImageCashe();

    public KrenometerImages(Context context) {
        this.context = context;
    }

    /**
     * Each gauge gets a square cell, side by side when the view is wider than tall and one above
     * the other otherwise; the buttons take a strip beside them (at the right or at the bottom).
     * The car image is two thirds of the cell wide, so the scale ring (0.64 of its width from the
     * centre), the badges under it and the arrow above it all stay inside the cell.
     */
    public void setSize(int width, int height) {
        boolean isLandscape = width > height;
        // The strip is a fifth of the shorter side. For 320x470: strip 64, cells 320x203, cell
        // 203, main 135. For 470x320 the numbers are the same, with the cells side by side.
        int strip = Math.min(width, height) / 5;
        int cellWidth = isLandscape ? (width - strip) / 2 : width;
        int cellHeight = isLandscape ? height : (height - strip) / 2;
        int cell = Math.min(cellWidth, cellHeight);
        int main = cell * 2 / 3;

        // With main 135: car 135x67, decor 175x175, badge 54x13, military 16x16, arrow 11x16.
        mainBitmapSize.set(main, main / 2);
        decorSize.set(main * 13 / 10, main * 13 / 10);
        madeSize.set(main * 2 / 5, main / 10);
        militarySize.set(main / 8, main / 8);
        arrowSize.set(main / 12, main / 8);
        // The car image at the bottom, the room for the arrow above it, as drawCashedPointer draws.
        cashedPointerSize.set(main, mainBitmapSize.y / 2 + main * 8 / 13);

        // Buttons fill four fifths of the strip, and their symbols three fifths of a button: 51
        // and 30 px for a 64 px strip.
        int button = strip * 4 / 5;
        buttonDecorSize.set(button, button);
        buttonMenuSize.set(button, button);
        buttonSymbolSize.set(button * 3 / 5, button * 3 / 5);

        if (isLandscape) {
            // For 470x320: pitch at (101,160), roll at (304,160), and the menu, settings and sound
            // buttons down the right edge at x 438, y 80, 160 and 240.
            c1.set(cellWidth / 2, height / 2);
            c2.set(cellWidth + cellWidth / 2, height / 2);
            int x = width - strip / 2;
            c_menu.set(x, height / 4);
            c3.set(x, height / 2);
            c4.set(x, height * 3 / 4);
        } else {
            // For 320x470: pitch at (160,101), roll at (160,304), and the sound, settings and menu
            // buttons along the bottom at y 438, x 80, 160 and 240.
            c1.set(width / 2, cellHeight / 2);
            c2.set(width / 2, cellHeight + cellHeight / 2);
            int y = height - strip / 2;
            c4.set(width / 4, y);
            c3.set(width / 2, y);
            c_menu.set(width * 3 / 4, y);
        }
    }

    public Bitmap get(Images image) {
        Bitmap bitmap = cache.getBitmapFromMemCache(image.name());
        // A miss decodes the resource and stores it, so each part is decoded once until clear
        // runs.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), getResource(image));
            cache.addToCache(image.name(), bitmap);
        }
        return bitmap;
    }

    private int getResource(Images image) {
        AppSettings.CarImage car = AppSettings.getCarImage();
        switch (image) {
            case menu: return R.drawable.gauge_menu;
            case mButtonBm: return R.drawable.gauge_button;
            case buttonPressed: return R.drawable.gauge_button_pressed;
            case soundSym: return R.drawable.gauge_sound;
            case noSoundSym: return R.drawable.gauge_no_sound;
            case settingsSym: return R.drawable.gauge_settings;
            case mDecorBm: return R.drawable.gauge_decor;
            case mDecorWidgetBm: return R.drawable.gauge_decor_widget;
            case mArrowBm: return R.drawable.gauge_arrow;
            case mPitchBm: return car.getPitch();
            case mRollBm: return car.getRoll();
            case mPitchWidgetBm: return car.getPitchWidget();
            case mRollWidgetBm: return car.getRollWidget();
            case mMadeBm: return car.getMade();
            // Only military is left for the default branch.
            default: return car.getMilitary();
        }
    }

    /**
     * Drops the decoded parts; the view's own bitmaps kept by loadAny stay.
     */
    public void clear() {
        for (Images image : Images.values()) {
            // Removal goes by enum name only, so a loadAny key equal to one of these names is
            // dropped too.
            cache.removeFromCache(image.name());
        }
    }

    public void loadAny(String key, Bitmap bitmap) {
        cache.addToCache(key, bitmap);
    }

    public void deleteAny(String key) {
        cache.removeFromCache(key);
    }
}
