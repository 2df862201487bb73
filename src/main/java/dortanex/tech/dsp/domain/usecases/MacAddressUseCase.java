/*
 * Finds the wlan0 interface's hardware address and joins its bytes as colon-separated hex.
 */
package dortanex.tech.dsp.domain.usecases;

import java.net.NetworkInterface;

import dortanex.tech.dsp.presentation.ads.Providers;

/**
 * The hardware address of the Wi-Fi interface as "aa:bb:cc:dd:ee:ff", or null.
 */
public final class MacAddressUseCase {
    public String fetchMacAddress(Providers.DeviceAddressProvider provider) {
        try {
            for (NetworkInterface networkInterface : provider.getInterfaces()) {
                // Only wlan0 counts, matched without regard to case. Other interfaces are skipped,
                // and if none matches the result is null.
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) return null;
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) builder.append(':');
                    // %02x prints a byte unsigned in two digits: -1 gives "ff" and 10 gives "0a".
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            // Any failure while listing or reading the interfaces yields null.
            return null;
        }
        return null;
    }
}
