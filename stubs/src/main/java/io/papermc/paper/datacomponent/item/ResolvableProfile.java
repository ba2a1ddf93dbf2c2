/* Stand-in for Paper's io.papermc.paper.datacomponent.item.ResolvableProfile: only named as the value type of
   DataComponentTypes.PROFILE, which the GUI hides from the tooltip. */
package io.papermc.paper.datacomponent.item;

/**
 * The value of the {@code profile} data component.
 */
public interface ResolvableProfile {
}
