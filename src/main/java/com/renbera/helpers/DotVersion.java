/*
 * Holds a version string and orders versions numerically, one dot-separated part at a time. A
 * six-digit form without dots is first turned into dotted form.
 */
package com.renbera.helpers;

/**
 * Helper to compare versions.
 */
public class DotVersion implements Comparable<DotVersion> {

    private String version;

    public DotVersion(String VersionNumber)
    {
        version = convertToDotNotatedFormat(VersionNumber);
    }

    public DotVersion(Integer VersionNumber)
    {
        version = convertToDotNotatedFormat(VersionNumber.toString());
    }

    private String convertToDotNotatedFormat(String version)
    {
        // Only dot-free strings of exactly six characters are reshaped, two digits per part. For
        // example "010203" becomes "1.2.3" and "120005" becomes "12.0.5"; any other string is kept
        // as given.
        if(version.indexOf('.') == -1 && version.length() == 6)
        {
            String major = truncateLeadingZeroFromString(version.substring(0, 2));
            String minor = truncateLeadingZeroFromString(version.substring(2, 4));
            String build = truncateLeadingZeroFromString(version.substring(4, 6));
            version = major + "." + minor + "." + build;
        }

        return version;
    }

    private String truncateLeadingZeroFromString(String s)
    {
        // Strips leading zeros but keeps a lone final zero, so "00" becomes "0" and "07" becomes
        // "7".
        return s.replaceFirst("^0+(?!$)", "");
    }

    public final String getVersion() {
        return version;
    }

    @Override
    public int compareTo(DotVersion that) {
        // A null version sorts below any version.
        if(that == null)
            return 1;
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        // A missing part counts as zero, so "1.2" equals "1.2.0". A part that is not an integer
        // makes parseInt throw NumberFormatException.
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if(this == that)
            return true;
        if(that == null)
            return false;
        if(this.getClass() != that.getClass())
            return false;
        // Equality follows compareTo, so "1.2" and "1.2.0" are equal.
        return this.compareTo((DotVersion) that) == 0;
    }

}
