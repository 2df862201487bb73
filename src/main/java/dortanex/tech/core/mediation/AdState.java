/*
 * Lists the four states an ad moves through, from not loaded to showing.
 */
package dortanex.tech.core.mediation;

public enum AdState {
    NOT_LOADED, LOADING, LOADED, SHOWING
}
