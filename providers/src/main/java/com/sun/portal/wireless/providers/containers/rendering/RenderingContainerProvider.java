/*
 * Marker type: RenderingUtil.renderContent passes a child's markup through unrendered when the
 * child's parent implements it.
 */
package com.sun.portal.wireless.providers.containers.rendering;

public interface RenderingContainerProvider {
}
