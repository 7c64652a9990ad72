/*
 * Stand-in for the platform's rule on implicit service intents: like the device, an application
 * that targets an SDK before 21 may start and bind a service by action alone (the popup binds the
 * music player that way); later targets must name the service. Robolectric refuses every implicit
 * service intent; robolectric.properties names this shadow so that the platform's rule holds.
 */
package device;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowImplicitServiceIntents extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
