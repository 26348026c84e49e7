package com.amazon.dmt.tools;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The initializer of an overlay class loader to which URLs can be added at runtime
 *
 */
public final class ClassLoaderInitializer {

    private ClassLoaderInitializer() {
        // Prevent instantiating.
    }

    /**
     * Registering overlay class loader.
     */
    public static void registerOverlayClassLoader() {
        // This sets the loader for the calling thread only. Other threads keep their own context
        // class loader.
        Thread.currentThread().setContextClassLoader(OverlayLoader.instance);
    }

    /**
     * Adding URL for overlay class loader.
     *
     * @param url to load classes from
     */
    public static void addOverlayUrl(URL url) {
        OverlayLoader.instance.addURL(url);
    }

    /**
     * The parent is the system class loader, so a class it can load is always taken from it. Added
     * URLs serve only classes the parent cannot find.
     */
    private static final class OverlayLoader extends URLClassLoader {

        private static OverlayLoader instance = new OverlayLoader();

        static {
            registerAsParallelCapable();
        }

        private OverlayLoader() {
            super(new URL[0], ClassLoader.getSystemClassLoader());
        }

        /**
         * This widens the protected addURL to public so that addOverlayUrl can call it.
         */
        @Override
        public void addURL(final URL url) {
            super.addURL(url);
        }
    }
}
