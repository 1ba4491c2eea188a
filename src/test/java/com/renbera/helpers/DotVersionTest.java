/*
 * Checks how DotVersion parses and orders versions. A six-digit code reads as two digits per part
 * with leading zeros dropped. Missing trailing parts equal zero, and any version sorts above null.
 */
package com.renbera.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The version rule that the layout gate (HomeInfo) and AppSupport.moduleIsSupported rest on. */
@RunWith(com.renbera.AppTestRunner.class)
public class DotVersionTest {

    @Test
    public void sixDigitCodesReadAsDottedVersions() {
        assertEquals("14.11.0", new DotVersion("141100").getVersion());
        assertEquals("2.1.5", new DotVersion("020105").getVersion());
        // The first part decides here: 25 against 14.
        assertTrue(new DotVersion("25.12.0").compareTo(new DotVersion("141100")) > 0);
    }

    @Test
    public void missingPartsCountAsZeroAndNullSortsLowest() {
        assertEquals(new DotVersion("2.1"), new DotVersion("2.1.0"));
        assertTrue(new DotVersion("2.1").compareTo(new DotVersion("2.1.1")) < 0);
        assertTrue(new DotVersion("1.0").compareTo(null) > 0);
    }
}
