/* Stand-in for Paper's io.papermc.paper.datacomponent.item.TooltipDisplay: which data components an item's
   tooltip hides. */
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * The value of the {@code tooltip_display} data component.
 */
public final class TooltipDisplay {

    private final Set<DataComponentType> hiddenComponents;

    private TooltipDisplay(Set<DataComponentType> hiddenComponents) {
        this.hiddenComponents = Set.copyOf(hiddenComponents);
    }

    /** A builder with nothing hidden. */
    public static @NotNull Builder tooltipDisplay() {
        return new Builder();
    }

    /**
     * Builds a {@link TooltipDisplay}.
     */
    public static final class Builder {

        private final Set<DataComponentType> hidden = new LinkedHashSet<>();

        private Builder() {}

        /** Hides these components from the tooltip. */
        public @NotNull Builder addHiddenComponents(@NotNull DataComponentType... components) {
            hidden.addAll(Arrays.asList(components));
            return this;
        }

        /** The tooltip display. */
        public @NotNull TooltipDisplay build() {
            return new TooltipDisplay(hidden);
        }
    }
}
