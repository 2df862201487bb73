package dortanex.tech.core.mediation;

abstract public class AdStateSwitchMap {
  // Maps AdState ordinals to the case indices of switches on AdState
  static final int[] $SwitchMap$dortanex$tech$core$mediation$AdState = new int[AdState.values().length];

  static {
    // Each slot is set in its own try, so a constant missing at run time leaves that slot 0
    // instead of failing class initialization.
    try {
      $SwitchMap$dortanex$tech$core$mediation$AdState[AdState.LOADED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$dortanex$tech$core$mediation$AdState[AdState.NOT_LOADED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$dortanex$tech$core$mediation$AdState[AdState.LOADING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$dortanex$tech$core$mediation$AdState[AdState.SHOWING.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
  }
}
