/* Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentType (the kinds of item data component). */
package io.papermc.paper.datacomponent;

/**
 * A kind of item data component.
 */
public interface DataComponentType {

    /**
     * A data component kind that carries a value of type {@code T}.
     *
     * @param <T> the value type
     */
    interface Valued<T> extends DataComponentType {
    }
}
