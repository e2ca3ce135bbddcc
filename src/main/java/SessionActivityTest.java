/**
 * Declares keyTest, a package-private no-argument method with an empty body.
 */
public class SessionActivityTest {

    void keyTest() {
    }
}
