/*
 * Holds one permission name string in a nested permission class.
 */
package valrilio.horizons;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
