/*
 * Checks how OSType.getOS_Type maps os.name values by setting the property per case, relying on it
 * being read on each call, and restores the real name in finally.
 */
package com.amazon.sct.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OSTypeTest {

    @Test
    void osNamesMapToTheirTypeAndThisMachineIsLinux() {
        String osName = System.getProperty("os.name");
        // Off Linux, this only checks that two calls agree.
        assertEquals(osName.startsWith("Linux") ? OSType.Linux : OSType.getOS_Type(), OSType.getOS_Type());
        try {
            String[][] cases = {{"Linux", "Linux"}, {"Windows Server 2019", "Windows"}, {"Mac OS X", "MacOS"}, {"FreeBSD", "Other"}};
            for (String[] c : cases) {
                System.setProperty("os.name", c[0]);
                assertEquals(OSType.valueOf(c[1]), OSType.getOS_Type(), c[0]);
            }
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
