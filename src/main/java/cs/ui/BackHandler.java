package cs.ui;

/**
 * A fragment that wants a say on back: false swallows the press.
 */
public interface BackHandler {
    boolean onBackPressed();
}
