/*
 * True when the app holds fine or coarse location permission; coarse is checked only when fine is
 * denied.
 */
package dortanex.tech.dsp.domain.usecases;

import android.Manifest;
import android.app.Activity;

import dortanex.tech.dsp.presentation.ads.Providers;

public final class LocationPermissionUseCase {
    public boolean hasLocationPermission(Activity activity, Providers.ConsentProvider provider) {
        return provider.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || provider.isGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
