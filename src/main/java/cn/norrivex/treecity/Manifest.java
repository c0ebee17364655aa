/*
 * Holds the name of the app's custom permission as a string constant.
 */
package cn.norrivex.treecity;

public final class Manifest {
    public static final class permission {
        public static final String KW_SDK_BROADCAST = "cn.norrivex.treecity.permission.KW_SDK_BROADCAST";
    }
}
