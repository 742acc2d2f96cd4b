/*
 * Holds the mod identifier as one shared constant.
 */
package cn.ixvemex.dimensionpowah;

public final class GeneratedMod {
    public static final String MOD_ID = "dimensionpowah";

    /**
     * Private so the class cannot be instantiated.
     */
    private GeneratedMod() {
    }
}
