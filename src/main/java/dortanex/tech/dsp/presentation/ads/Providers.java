/*
 * Wraps each platform call that the use cases need in a small class with one method. Network
 * interfaces, layout inflation, the response body, the advertising ID, permissions and location
 * are each read through an object the caller passes in.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The platform services the load use cases read from.
 */
public final class Providers {
    private Providers() {
    }

    public static final class DeviceAddressProvider {
        public List<NetworkInterface> getInterfaces() throws SocketException {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        }
    }

    public static final class LayoutProvider {
        public View inflate(Activity activity, int layoutId) {
            // With a null root, the layout params of the layout's root are not applied, and the
            // view comes back unattached.
            return activity.getLayoutInflater().inflate(layoutId, null);
        }
    }

    public static final class RequestDataProvider {
        public String readBody(Response response) throws IOException {
            ResponseBody body = response.body();
            // A response without a body reads as an empty string. string() consumes the body, so
            // it can be read only once.
            return body == null ? "" : body.string();
        }
    }

    public static final class IfaProvider {
        /**
         * Blocks on the advertising ID service, so it must not run on the main thread.
         */
        public String getAdvertisingId(Context context) throws Exception {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
    }

    public static final class ConsentProvider {
        public boolean isGranted(Context context, String permission) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static final class LocationProvider {
        /**
         * The newest last-known fix of any provider, or null.
         */
        public Location getLastKnownLocation(Context context) throws SecurityException {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // With no location service there is nothing to ask, so the answer is null.
            if (manager == null) return null;
            // Only enabled providers are asked. Any of them may have no fix and return null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time: fixes at 1000 ms and 5000 ms give the 5000
                // one. On a tie, the provider listed earlier wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }
    }
}
