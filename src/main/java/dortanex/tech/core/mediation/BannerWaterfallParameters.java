/*
 * Gives a banner adapter what it needs to load, keyed on the adapter's formatted class name. The
 * unit id and server parameters are picked from the owner's combined parameters by name matching.
 * Settings, view, consent and debug flag are read live from the owning BannerWaterfall on each
 * call.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.BannerAdapterParameters;
import dortanex.tech.BannerSettings;
import dortanex.tech.BannerView;

final public class BannerWaterfallParameters implements BannerAdapterParameters {

  final BannerWaterfall owner;
  final String adapterClassName;

  public BannerWaterfallParameters(BannerWaterfall parent, String className) {
    owner = parent;
    adapterClassName = className;
  }

  @Override
  public String getAdUnitId() {
    // Matching uses contains, not equality, so any name that includes the string matches. The
    // first branch that matches wins.
    if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
      // The cast throws if the stored value is not a String; a missing key gives null.
      return (String) owner.getCombinedParams().get("coreBannerUnitID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
      return (String) owner.getCombinedParams().get("yandexBannerUnitID");

    } else {
      // Any adapter other than these two gets a null unit id.
      return null;
    }
  }

  @Override
  public String getThirdPartyAdPlacementId() {
    return null;
  }

  @Override
  public BannerSettings getBannerSettings() {
    return BannerWaterfall.getSettingsOf(owner);
  }

  @Override
  public BannerView getBannerView() {
    return BannerWaterfall.getBannerViewOf(owner);
  }

  @Override
  public HashMap<String, Object> getServerParameters() {
    if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
      // Only DortanexAdapter receives every combined parameter.
      return owner.getCombinedParams();

    } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
      HashMap<String, Object> map = new HashMap<>();
      // Yandex gets a map with just the width entry, whose value is null if the key is absent.
      map.put("yandexBannerWidth", owner.getCombinedParams().get("yandexBannerWidth"));
      return map;

    } else {
      // Other adapters get an empty map, never null.
      return new HashMap<>();
    }
  }

  @Override
  public boolean hasUserConsent() {
    return owner.hasUserConsent();
  }

  @Override
  public boolean isDebugMode() {
    return owner.isDebugMode();
  }
}
