/*
 * Carries no data; its type alone is what MainActivity's onEvent receives.
 */
package app.model;

public class Event {
}
