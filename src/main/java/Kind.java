/**
 * Which program this run is, chosen once by Main.check_webkit from the first argument.
 */
public class Kind {

    public enum SoftwareKind { REPAIR, CLEANER, BATTERY, ACTIVITY }

    public static SoftwareKind softwareKind = SoftwareKind.REPAIR;
}
