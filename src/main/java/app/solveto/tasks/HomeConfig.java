package app.solveto.tasks;

/**
 * What a HomeIdProvider is made with; the providers ignore it.
 */
public class HomeConfig {
}
