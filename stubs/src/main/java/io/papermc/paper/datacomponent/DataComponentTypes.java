/* Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentTypes: only the kinds the plugin's GUI uses. */
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

/**
 * The item data component kinds (stand-in: only those the plugin uses).
 */
public final class DataComponentTypes {

    /** The player profile a head shows. */
    public static final DataComponentType.Valued<ResolvableProfile> PROFILE = valued("profile");

    /** Which components the tooltip hides. */
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = valued("tooltip_display");

    private DataComponentTypes() {}

    private static <T> DataComponentType.Valued<T> valued(String key) {
        return new DataComponentType.Valued<>() {
            @Override
            public String toString() { return "minecraft:" + key; }
        };
    }
}
