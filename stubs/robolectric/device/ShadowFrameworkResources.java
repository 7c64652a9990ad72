/*
 * Stand-in for the device framework's boolean 17629189 (0x010d0005, automatic brightness
 * available), which SDK 35's framework does not have: Resources.getBoolean answers true for that
 * id and hands every other id to the real Resources. robolectric.properties names this shadow.
 */
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowFrameworkResources extends ShadowResources {
    static final int AUTOMATIC_BRIGHTNESS_AVAILABLE = 0x010d0005;

    @RealObject
    private Resources mRealResources;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == AUTOMATIC_BRIGHTNESS_AVAILABLE) {
            return true;
        }
        return reflector(ResourcesReflector.class, mRealResources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
