package com.nordalio.api;

/**
 * The reader's configuration tables: the preset configurations, their names and the reader's
 * limits. Plain Java: no native library is loaded.
 */
class Jni {

    /**
     * The order of the limits in the array that rfidConfigurationGetLimits returns.
     */
    enum RfidLimitsFields {
        MIN_POWER,
        MAX_POWER,
        MIN_Q,
        MAX_Q,
        MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB,
        MAX_MEMORY_BANK_BYTES
    }

    /**
     * In RfidLimitsFields order: power 0 to 30, Q 0 to 15, up to 255 rounds before toggling A/B,
     * up to 64 memory bank bytes.
     */
    private static final double[] LIMITS = { 0, 30, 0, 15, 255, 64 };

    /**
     * Indexed by inventory type, 1 to 8, as UgiRfidConfiguration's presets are.
     */
    private static final String[] INVENTORY_TYPE_NAMES = {
            null,
            "Locate distance",
            "Inventory short range",
            "Inventory distance",
            "Locate short range",
            "Locate very short range",
            "Single find",
            "HF inventory",
            "HF single find"
    };

    static UgiRfidConfiguration rfidConfigurationFromInventoryType(int inventoryType) {
        // Locate types 1, 4 and 5 run continually with RSSI, the Geiger counter sound and session
        // 0. The others use session 2 and sound on first find.
        boolean locate = inventoryType == 1 || inventoryType == 4 || inventoryType == 5;
        boolean hf = inventoryType == 7 || inventoryType == 8;
        // distance types use full power; short range less, and very short range least
        double power = inventoryType == 2 || inventoryType == 4 ? 20 : inventoryType == 5 ? 12 : 30;
        // Minimum, maximum and initial power are all the same, so the power never varies during
        // the inventory.
        return new UgiRfidConfiguration.Builder()
                .withInitialPowerLevel(power)
                .withMinPowerLevel(power)
                .withMaxPowerLevel(power)
                .withInitialQValue(4)
                .withMinQValue(0)
                .withMaxQValue(15)
                .withSession(locate ? 0 : 2)
                .withRoundsWithNoFindsToToggleAB(4)
                .withContinual(locate)
                .withReportRssi(locate)
                .withSoundType(locate ? UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER
                        : UgiRfidConfiguration.SoundTypes.FIRST_FIND)
                .withSingleFindMode(inventoryType == 6 || inventoryType == 8)
                .withHf(hf)
                .withHfInventoryISO15693(hf)
                .withHfInventoryISO14443A(hf)
                .build();
    }

    static int RfidConfigurationGetNumInventoryTypes() {
        // Entry 0 is a null placeholder, so this gives 8 and valid types are 1 to 8.
        return INVENTORY_TYPE_NAMES.length - 1;
    }

    static String RfidConfigurationGetInventoryTypeName(int inventoryType) {
        // There is no range check: 0 gives null, and past 8 an ArrayIndexOutOfBoundsException is
        // thrown.
        return INVENTORY_TYPE_NAMES[inventoryType];
    }

    static double[] rfidConfigurationGetLimits() {
        // Returns a copy, so a caller changing the array does not change the shared limits.
        return LIMITS.clone();
    }
}
