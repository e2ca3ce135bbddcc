package rs.cc.hardware;

import android.content.Context;

/**
 * A barcode listener that can show the scanner's request dialog in its context.
 */
public interface ContextOwner {
    Context getContext();
}
