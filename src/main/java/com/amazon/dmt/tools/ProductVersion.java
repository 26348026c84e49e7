package com.amazon.dmt.tools;

import java.util.Arrays;

/**
 * Always four numeric components. Extra components are ignored and missing ones are 0.
 */
class ProductVersion implements Comparable<ProductVersion> {
    private final int[] version = new int[4];

    ProductVersion(final String productVersion) {
        String[] split = productVersion.split("\\.");

        for (int i = 0; i < 4; ++i) {
            if ((split.length > i) && !"".equals(split[i])) {

                // Only leading digits count: "3-beta" gives 3 and "beta" gives 0. A digit run too
                // large for an int makes parseInt throw.
                String[] temp = split[i].split("[^0-9]");

                this.version[i] = ((temp.length == 0) || "".equals(temp[0])) ? 0 : Integer.parseInt(temp[0]);
            }
            else {
                this.version[i] = 0;
            }
        }
    }

    /**
     * Compares numerically from the most significant component, so 1.10 is above 1.9. Agrees with
     * equals.
     */
    @Override
    public int compareTo(final ProductVersion productVersion) {
        for (int i = 0; i < 4; ++i) {
            if (this.version[i] < productVersion.version[i]) {
                return -1;
            }

            if (this.version[i] > productVersion.version[i]) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (!(object instanceof ProductVersion)) return false;
        ProductVersion that = (ProductVersion) object;
        return Arrays.equals(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.version);
    }

    @Override
    public String toString() {
        return this.version[0] + "." + this.version[1] + "." + this.version[2] + "." + this.version[3];
    }
}
