/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package net.beldelix.farmaserveis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.beldelix.farmaserveis.permission.C2D_MESSAGE";
    }
}
