/*
 * An empty StateFactory subclass that adds no members.
 */
package amazon.fluid.widget;

public final class DefaultVolumeUpdater extends StateFactory {
}
