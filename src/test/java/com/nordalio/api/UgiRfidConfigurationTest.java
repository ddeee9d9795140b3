/*
 * Checks the preset RFID configurations and the builder. Types 1 to 8 must map one-to-one, in a
 * fixed order, onto named presets. Each preset must keep power, Q and A/B-toggle values inside the
 * library limits, with min ≤ initial ≤ max. Its flags must match its kind: locate, single find or
 * HF. The builder test uses reflection to compare every public getter of a copy with its source,
 * and checks that the builder and its source do not share a select mask.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class UgiRfidConfigurationTest {

    @Test
    public void presetsHaveNamesAndFitTheirNamesAndTheLimits() {
        UgiRfidConfiguration[] presets = {
                UgiRfidConfiguration.LOCATE_DISTANCE, UgiRfidConfiguration.INVENTORY_SHORT_RANGE,
                UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfidConfiguration.LOCATE_SHORT_RANGE,
                UgiRfidConfiguration.LOCATE_VERY_SHORT_RANGE, UgiRfidConfiguration.SINGLE_FIND,
                UgiRfidConfiguration.HF_INVENTORY, UgiRfidConfiguration.HF_SINGLE_FIND};
        // Type 0 has no preset, so valid types run from 1 to the count returned here.
        assertEquals(8, UgiRfidConfiguration.getNumInventoryTypes());
        assertNull(UgiRfidConfiguration.forInventoryType(0));
        Set<String> names = new HashSet<>();
        for (int type = 1; type <= 8; type++) {
            UgiRfidConfiguration c = UgiRfidConfiguration.forInventoryType(type);
            // presets[type - 1] must be the very object returned, so the array order fixes the
            // numbering; for example, type 4 is LOCATE_SHORT_RANGE.
            assertSame(presets[type - 1], c);
            names.add(Objects.requireNonNull(UgiRfidConfiguration.getNameForInventoryType(type)));
            assertTrue(UgiRfidConfiguration.getMinAllowablePowerLevel() <= c.getMinPowerLevel());
            assertTrue(c.getMinPowerLevel() <= c.getInitialPowerLevel());
            assertTrue(c.getInitialPowerLevel() <= c.getMaxPowerLevel());
            assertTrue(c.getMaxPowerLevel() <= UgiRfidConfiguration.getMaxAllowablePowerLevel());
            assertTrue(UgiRfidConfiguration.getMinAllowableQValue() <= c.getMinQValue());
            assertTrue(c.getMinQValue() <= c.getInitialQValue());
            assertTrue(c.getInitialQValue() <= c.getMaxQValue());
            assertTrue(c.getMaxQValue() <= UgiRfidConfiguration.getMaxAllowableQValue());
            assertTrue(c.getRoundsWithNoFindsToToggleAB() <= UgiRfidConfiguration.getMaxAllowableRoundsWithNoFindsToToggleAB());
            // Types 1, 4 and 5 are the locate presets. They must be continual, report RSSI and use
            // the Geiger counter sound; all other types must do none of these.
            boolean locate = type == 1 || type == 4 || type == 5;
            assertEquals(locate, c.wantsContinual());
            assertEquals(locate, c.wantsReportRssi());
            assertEquals(locate, c.getSoundType() == UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER);
            // Types 6 and 8 are the single-find presets, and types 7 and 8 are the HF ones. An HF
            // preset must want both ISO 15693 and ISO 14443A; a non-HF preset must not want both.
            assertEquals(type == 6 || type == 8, c.wantsSingleFindMode());
            boolean hf = type == 7 || type == 8;
            assertEquals(hf, c.wantsHf());
            assertEquals(hf, c.wantsHfInventoryISO15693() && c.wantsHfInventoryISO14443A());
        }
        // Eight distinct names, so no two types share a name.
        assertEquals(8, names.size());
        // The two distance presets start at the highest power allowed. The short-range presets
        // start lower, and the very-short-range locate preset starts lower still.
        assertEquals(UgiRfidConfiguration.getMaxAllowablePowerLevel(), UgiRfidConfiguration.INVENTORY_DISTANCE.getInitialPowerLevel(), 0);
        assertEquals(UgiRfidConfiguration.getMaxAllowablePowerLevel(), UgiRfidConfiguration.LOCATE_DISTANCE.getInitialPowerLevel(), 0);
        assertTrue(UgiRfidConfiguration.INVENTORY_SHORT_RANGE.getInitialPowerLevel() < UgiRfidConfiguration.INVENTORY_DISTANCE.getInitialPowerLevel());
        assertTrue(UgiRfidConfiguration.LOCATE_VERY_SHORT_RANGE.getInitialPowerLevel() < UgiRfidConfiguration.LOCATE_SHORT_RANGE.getInitialPowerLevel());
    }

    @Test
    public void limitsComeBackInRfidLimitsFieldsOrder() {
        assertTrue(UgiRfidConfiguration.getMinAllowablePowerLevel() < UgiRfidConfiguration.getMaxAllowablePowerLevel());
        // Q values may range from 0 to 15.
        assertEquals(0, UgiRfidConfiguration.getMinAllowableQValue());
        assertEquals(15, UgiRfidConfiguration.getMaxAllowableQValue());
        assertTrue(UgiRfidConfiguration.getMaxAllowableRoundsWithNoFindsToToggleAB() > 0);
        assertTrue(UgiRfidConfiguration.getMaxAllowableMemoryBankBytes() > 0);
        // The native call must return six values, as many as there are limit getters checked
        // above.
        assertEquals(6, Jni.rfidConfigurationGetLimits().length);
    }

    @Test
    public void builderCopiedFromAConfigurationBuildsAnEqualOneWithItsOwnSelectMask() throws Exception {
        UgiRfidConfiguration source = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.LOCATE_SHORT_RANGE)
                .withSelectMask(new byte[] {1, 2, 3})
                .withSelectMaskBitLength(24)
                .withMaxTidBytes(12)
                .build();
        UgiRfidConfiguration.Builder builder = new UgiRfidConfiguration.Builder(source);
        UgiRfidConfiguration copy = builder.build();
        // Every public, non-static, no-argument method declared on the class is compared. A getter
        // added later is therefore checked without changing this test.
        for (Method getter : UgiRfidConfiguration.class.getDeclaredMethods()) {
            if (Modifier.isPublic(getter.getModifiers()) && !Modifier.isStatic(getter.getModifiers()) && getter.getParameterCount() == 0) {
                Object expected = getter.invoke(source), actual = getter.invoke(copy);
                // Arrays are compared by content, since assertEquals on two arrays would compare
                // references.
                if (expected instanceof byte[])
                    assertArrayEquals(getter.getName(), (byte[]) expected, (byte[]) actual);
                else
                    assertEquals(getter.getName(), expected, actual);
            }
        }
        // Writing into the builder's mask must leave the source's mask as it was, so the two must
        // not share one array.
        builder.getSelectMask()[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, source.getSelectMask());

        // The builder can still be changed and used after a build. The source stays non-HF, and
        // the select mask copied from it is kept.
        UgiRfidConfiguration customised = builder.withInitialPowerLevel(15).withHf(true).build();
        assertEquals(15, customised.getInitialPowerLevel(), 0);
        assertTrue(customised.wantsHf());
        assertFalse(source.wantsHf());
        assertNotNull(customised.getSelectMask());
    }
}
