/*
 * Lets the tests count which asset sounds played, summed over every SoundPool that loaded a sound
 * during a test.
 */
package su.lanravex.krenometr;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's SoundPool records what plays by the path it was loaded from, but leaves loading
 * from an asset's file descriptor to native code, which gives no sound. This finds the asset the
 * descriptor points into and loads it by name.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    private static final List<AssetSoundPool> pools = new ArrayList<>();

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) throws IOException {
        // Each pool is recorded on its first load, so plays can sum over all of them.
        if (!pools.contains(this)) pools.add(this);
        for (String name : Host.app().getAssets().list("")) {
            if (!name.endsWith(".mp3")) continue;
            AssetFileDescriptor asset = Host.app().getAssets().openFd(name);
            // Only the offset and length are compared, so the descriptor is closed right away.
            asset.close();
            if (asset.getStartOffset() == afd.getStartOffset() && asset.getLength() == afd.getLength()) {
                // Loading by name makes the shadow record later plays under that asset's file
                // name.
                return load(name, priority);
            }
        }
        // A descriptor that matches no .mp3 asset in the assets root loads as 0.
        return 0;
    }

    static int plays(String name) {
        int count = 0;
        for (AssetSoundPool pool : pools) {
            count += pool.getPathPlaybacks(name).size();
        }
        return count;
    }

    static void reset() {
        for (AssetSoundPool pool : pools) {
            pool.clearPlayed();
        }
        // Clearing the list too keeps pools from an earlier test out of later counts.
        pools.clear();
    }
}
