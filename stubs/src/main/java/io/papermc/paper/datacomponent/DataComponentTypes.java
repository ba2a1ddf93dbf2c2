/* Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentTypes: only the kinds the plugin's GUI uses. */
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

/**
 * The item data component kinds (stand-in: only those the plugin uses).
 */
public final class DataComponentTypes {

    /** The player profile a head shows. */
    public static final DataComponentType.Valued<ResolvableProfile> PROFILE = new DataComponentType.Valued<>() { };

    /** Which components the tooltip hides. */
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType.Valued<>() { };

    private DataComponentTypes() {}
}
