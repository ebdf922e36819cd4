package app.scan;

/**
 * Marker interface that declares no methods.
 */
public interface Marker {}
