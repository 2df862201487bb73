/*
 * Holds a lookup table that turns an AdState ordinal into a switch case number from 1 to 4, so
 * code can branch on a state by its position. Any ordinal without an entry keeps the default 0.
 */
package dortanex.tech.core.mediation;

abstract public class AdStateSwitchMap {
  // Maps AdState ordinals to the case indices of switches on AdState
  static final int[] CASE_BY_ORDINAL = new int[AdState.values().length];

  static {
    // Each entry has its own try block, so a constant missing at runtime leaves only its own slot
    // at 0.
    try {
      CASE_BY_ORDINAL[AdState.LOADED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_ORDINAL[AdState.NOT_LOADED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_ORDINAL[AdState.LOADING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      CASE_BY_ORDINAL[AdState.SHOWING.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
  }
}
