/*
 * Stand-in for the mobile rendering engine's Cache, which is not available: the pages that the
 * engine rendered with caching on, by channel name.
 */
package com.aligo.util;

import java.util.Hashtable;

public class Cache extends Hashtable<String, String> {
}
