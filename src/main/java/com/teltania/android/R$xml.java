/*
 * Holds integer IDs for XML resources as public constants, so code can refer to each resource by
 * name; the private constructor stops anyone creating an instance.
 */
package com.teltania.android;

/** Flat map of Android XML resource IDs. */
public final class R$xml {
    private R$xml() {}

    /**
     * Each value is one higher than the one before, in declaration order.
     */
    public static final int file_paths = 0x7f130000;
    public static final int preferences = 0x7f130001;
    public static final int searchable = 0x7f130002;
    public static final int standalone_badge = 0x7f130003;
    public static final int standalone_badge_gravity_bottom_end = 0x7f130004;
    public static final int standalone_badge_gravity_bottom_start = 0x7f130005;
    public static final int standalone_badge_gravity_top_start = 0x7f130006;
    public static final int standalone_badge_offset = 0x7f130007;
}
