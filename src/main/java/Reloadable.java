/**
 * A page that can redisplay itself, called by its owner after a successful registration.
 */
public interface Reloadable {
    void reload();
}
