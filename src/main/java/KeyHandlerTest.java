/**
 * Declares testKeyHandler, a package-private no-argument method with an empty body.
 */
public class KeyHandlerTest {

    void testKeyHandler() {
    }
}
