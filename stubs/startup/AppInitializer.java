package startup;

import android.content.Context;

/**
 * Stand-in for the maker's start-up initializer, which no registry serves. Nothing the app uses
 * needs setting up before onCreate, so init does nothing.
 */
public class AppInitializer {
    public static void init(Context context) {
    }
}
