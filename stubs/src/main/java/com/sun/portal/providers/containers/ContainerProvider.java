/*
 * Stand-in for the portal desktop's ContainerProvider, which is not available: a provider whose
 * channel holds other channels.
 */
package com.sun.portal.providers.containers;

public interface ContainerProvider {
}
