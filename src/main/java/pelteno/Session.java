/*
 * Empty session type passed to an extractor's openSession.
 */
package pelteno;

public class Session {
}
