package rs.cc.tty;

/**
 * Where a session's input comes from.
 */
public interface TTY {
}
