package dortanex.tech.dsp.unfiled;

/**
 * Состояние загрузки и отображения рекламы.
 */
public enum AdState {
    /**
     * Реклама не загружена.
     */
    NOT_LOADED,
    /**
     * Идет загрузка рекламы.
     */
    LOADING,
    /**
     * Реклама загружена и готова к показу.
     */
    LOADED,
    /**
     * Происходит показ рекламы.
     */
    SHOWING
}
