/*
 * Companion of ResourceViewModel; it has no members of its own.
 */
package app.viewmodel;

public final class Companion {
}
