/**
 * Nothing reads a preference, so there is nothing to save.
 */
public class Preferences {

    public static void savePreferencesInfo() {
    }
}
