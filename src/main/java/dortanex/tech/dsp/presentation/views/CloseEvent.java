/*
 * Immutable event carrying the uuid of a banner that closeView has hidden.
 */
package dortanex.tech.dsp.presentation.views;

public final class CloseEvent {
    public final String uuid;

    public CloseEvent(String uuid) {
        this.uuid = uuid;
    }
}
