// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

/** Hands the bytes of resource id to the sound player. */
public interface ResourceLoader {
    byte[] readResource(int id);
}
