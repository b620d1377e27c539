/** Real pixels, so a test can look at what the gauges show. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package su.lanravex.krenometr;

import org.robolectric.annotation.GraphicsMode;
