package esa.co.za.esa;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's native library loader, which Robolectric, the host here, lacks:
 * Fresco.initialize calls SoLoader.init, which reads the app's native library folder.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
    }
}
