package dortanex.tech.core;

/**
 * Common type of the app-side ad listeners that a waterfall reports to.
 */
public interface MediationListener {
}
