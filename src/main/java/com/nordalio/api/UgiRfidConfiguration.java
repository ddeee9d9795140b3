package com.nordalio.api;

import java.util.Arrays;

public class UgiRfidConfiguration {

	public enum SingleFindRampPowerModes {
		NoRamp(0),
		Slow(1),
		Medium(2),
		Fast(3);

		/**
		 * TABLE lists the constants in code order, so fromInt(i) returns the mode whose internal
		 * code is i. A new mode must be appended here at the position equal to its code, or
		 * fromInt and getInternalCode stop agreeing. An index outside 0 to 3 throws
		 * ArrayIndexOutOfBoundsException rather than falling back to NoRamp.
		 */
		private static final SingleFindRampPowerModes[] TABLE = new SingleFindRampPowerModes[] { NoRamp, Slow, Medium,
				Fast };

		private final int mInternalCode;

		private SingleFindRampPowerModes(int internalCode) {
			mInternalCode = internalCode;
		}

		/**
		 * Converts a numeric code back to a ramp mode by array position. There is no range check,
		 * so callers must pass a value in 0 to 3.
		 */
		public static SingleFindRampPowerModes fromInt(int index) {
			return TABLE[index];
		}

		public int getInternalCode() {
			return mInternalCode;
		}
	}

	public enum MemoryBank {
		/**
		 * The bank codes come from the private constants declared further down in the outer class.
		 * They are compile-time constants, so using them here before their declaration still
		 * yields 0, 1, 2 and 3.
		 */
		Reserved(UGI_MEMORY_BANK_RESERVED),
		Epc(UGI_MEMORY_BANK_EPC),
		Tid(UGI_MEMORY_BANK_TID),
		User(UGI_MEMORY_BANK_USER);

		/**
		 * The position of each bank in this array must equal its internal code, so fromInt(1)
		 * returns Epc. Reordering the constants above without updating this array would make the
		 * two directions disagree.
		 */
		private static final MemoryBank[] TABLE = new MemoryBank[] { Reserved, Epc, Tid, User };

		private final int mInternalCode;

		private MemoryBank(int memoryBank) {
			mInternalCode = memoryBank;
		}

		/**
		 * Maps a bank code 0 to 3 to its enum constant by array position. Any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static MemoryBank fromInt(int index) {
			return TABLE[index];
		}

		public int getInternalCode() {
			return mInternalCode;
		}
	}

	public enum SoundTypes {
		/**
		 * The codes are not contiguous: FIRST_FIND_AND_LAST uses 6, and nothing uses 3 to 5.
		 */
		NONE(0),
		GEIGER_COUNTER(1),
		FIRST_FIND(2),
		FIRST_FIND_AND_LAST(6);

		/**
		 * Indexed directly by sound code, so the array has seven slots. Slots 3, 4 and 5 hold NONE
		 * to fill the gap before code 6, so fromInt(4) returns NONE instead of throwing. Only
		 * indexes 0 to 6 are accepted.
		 */
		private static final SoundTypes[] TABLE = new SoundTypes[] { NONE, GEIGER_COUNTER, FIRST_FIND,
				NONE, NONE, NONE, FIRST_FIND_AND_LAST };

		public int getInternalCode() {
			return this.value;
		}
		
		private SoundTypes(int internalCode) {
			this.value = internalCode;
		}

		final int value;

		/**
		 * Maps a sound code to its constant by array position. Codes 3 to 5 come back as NONE, and
		 * codes outside 0 to 6 throw ArrayIndexOutOfBoundsException.
		 */
		public static SoundTypes fromInt(int index){
			return TABLE[index];
		}
	}

	/**
	 * Upper bound, in bytes, for a select mask. Twelve bytes allow up to 96 mask bits.
	 */
	public static final int MAX_RFID_CONFIGURATION_MASK_LENGTH_BYTES = 12;

	private static final int UGI_MEMORY_BANK_RESERVED = 0;
	private static final int UGI_MEMORY_BANK_EPC = 1;
	private static final int UGI_MEMORY_BANK_TID = 2;
	private static final int UGI_MEMORY_BANK_USER = 3;

	/**
	 * Static initializers run in text order. Each type number must therefore be declared above the
	 * preset that reads it; otherwise the native call would receive the default value 0.
	 */
	private static int LOCATE_DISTANCE_TYPE = 1;
	/**
	 * Each preset is fetched once from the native layer when the class initializes. The number
	 * passed in is the inventory type and also this preset's index in INVENTORY_TYPE_MAP.
	 */
	public static final UgiRfidConfiguration LOCATE_DISTANCE = 
			Jni.rfidConfigurationFromInventoryType(LOCATE_DISTANCE_TYPE); 
	
	private static int INVENTORY_SHORT_RANGE_TYPE = 2;
	public static final UgiRfidConfiguration INVENTORY_SHORT_RANGE = 
			Jni.rfidConfigurationFromInventoryType(INVENTORY_SHORT_RANGE_TYPE);
	
	private static int INVENTORY_DISTANCE_TYPE = 3;
	public static final UgiRfidConfiguration INVENTORY_DISTANCE = 
			Jni.rfidConfigurationFromInventoryType(INVENTORY_DISTANCE_TYPE);
	
	private static int LOCATE_SHORT_RANGE_TYPE = 4;
	public static final UgiRfidConfiguration LOCATE_SHORT_RANGE = 
			Jni.rfidConfigurationFromInventoryType(LOCATE_SHORT_RANGE_TYPE);
	
	private static int LOCATE_VERY_SHORT_RANGE_TYPE = 5;
	public static final UgiRfidConfiguration LOCATE_VERY_SHORT_RANGE = 
			Jni.rfidConfigurationFromInventoryType(LOCATE_VERY_SHORT_RANGE_TYPE);

	private static int SINGLE_FIND_TYPE = 6;
	public static final UgiRfidConfiguration SINGLE_FIND = 
			Jni.rfidConfigurationFromInventoryType(SINGLE_FIND_TYPE);
	
	private static int HF_INVENTORY_TYPE = 7;
	public static final UgiRfidConfiguration HF_INVENTORY = 
			Jni.rfidConfigurationFromInventoryType(HF_INVENTORY_TYPE);

	private static int HF_SINGLE_FIND_TYPE = 8;
	public static final UgiRfidConfiguration HF_SINGLE_FIND = 
			Jni.rfidConfigurationFromInventoryType(HF_SINGLE_FIND_TYPE);
	
	/**
	 * This map must stay below every preset it lists, because static fields initialize in text
	 * order and an earlier placement would fill it with nulls. Array position equals inventory
	 * type, from 1 to 8. Position 0 holds null, so looking up type 0 returns null.
	 */
	private static final UgiRfidConfiguration[] INVENTORY_TYPE_MAP = new UgiRfidConfiguration[] {
			null, // index 0 is not used
			LOCATE_DISTANCE,
			INVENTORY_SHORT_RANGE,
			INVENTORY_DISTANCE,
			LOCATE_SHORT_RANGE,
			LOCATE_VERY_SHORT_RANGE,
			SINGLE_FIND,
			HF_INVENTORY,
			HF_SINGLE_FIND
	};

	// Config API constructor
	private UgiRfidConfiguration(Builder b) {
		// Copies every builder field into its matching final field. A field added to the builder
		// must be copied here and in Builder(UgiRfidConfiguration), or presets and rebuilt
		// configurations will silently drop it.
		this.initialPowerLevel = b.getInitialPowerLevel();
		this.minPowerLevel = b.getMinPowerLevel();
		this.maxPowerLevel = b.getMaxPowerLevel();
		this.initialQValue = b.getInitialQValue();
		this.minQValue = b.getMinQValue();
		this.maxQValue = b.getMaxQValue();
		this.session = b.getSession();
		this.roundsWithNoFindsToToggleAB = b.getRoundsWithNoFindsToToggleAB();
		this.sensitivity = b.getSensitivity();
		this.powerLevelWrite = b.getPowerLevelWrite();
		this.sensitivityWrite = b.getSensitivityWrite();
		this.setListenBeforeTalk = b.getSetListenBeforeTalk();
		this.listenBeforeTalk = b.getListenBeforeTalk();
		this.maxRoundsPerSecond = b.getMaxRoundsPerSecond();
		this.minTidBytes = b.getMinTidBytes();
		this.maxTidBytes = b.getMaxTidBytes();
		this.minUserBytes = b.getMinUserBytes();
		this.maxUserBytes = b.getMaxUserBytes();
		this.minReservedBytes = b.getMinReservedBytes();
		this.maxReservedBytes = b.getMaxReservedBytes();
		this.continual = b.wantsContinual();
		this.reportRssi = b.wantsReportRssi();
		this.detailedPerReadData = b.wantsDetailedPerReadData();
		this.detailedPerReadNumReads = b.getDetailedPerReadNumReads();
		this.detailedPerReadMemoryBank1 = b.getDetailedPerReadMemoryBank1();
		this.detailedPerReadWordOffset1 = b.getDetailedPerReadWordOffset1();
		this.detailedPerReadMemoryBank2 = b.getDetailedPerReadMemoryBank2();
		this.detailedPerReadWordOffset2 = b.getDetailedPerReadWordOffset2();
		this.reportSubsequentFinds = b.wantsReportSubsequentFinds();
		this.forceTari25 = b.wantsForceTari25();
		this.delayAfterSelect = b.wantsDelayAfterSelect();
		this.singleFindMode = b.wantsSingleFindMode();
		this.singleFindContinueInventory = b.wantsSingleFindContinueInventory();
		this.singleFindRampPowerMode = b.getSingleFindRampPowerMode();
		this.soundType = b.getSoundType();
		this.volume = b.getVolume();
		this.historyIntervalMSec = b.getHistoryIntervalMSec();
		this.historyDepth = b.getHistoryDepth();
		// A copy is stored, so later changes to the builder's array do not reach this configuration.
		this.selectMask = b.getSelectMask() == null ? null : b.getSelectMask().clone();
		this.selectMaskBitLength = b.getSelectMaskBitLength();
		this.selectOffset = b.getSelectOffset();
		this.selectBank = b.getSelectBank();
		this.useLocalSoundsIfPossible = b.wantsUseLocalSoundsIfPossible();
		this.hf = b.wantsHf();
		this.hfInventoryISO15693 = b.wantsHfInventoryISO15693();
		this.hfInventoryISO14443A = b.wantsHfInventoryISO14443A();
		this.hfIso15693use16slots = b.wantsHfIso15693use16slots();
	}

	/**
	 * Returns the preset for an inventory type 1 to 8 by array position. Type 0 returns null, and
	 * values below 0 or above 8 throw ArrayIndexOutOfBoundsException.
	 */
	public static UgiRfidConfiguration forInventoryType(int inventoryType){
		return INVENTORY_TYPE_MAP[inventoryType];
	}

	protected final double initialPowerLevel;
	protected final double minPowerLevel;
	protected final double maxPowerLevel;
	protected final int initialQValue;
	protected final int minQValue;
	protected final int maxQValue;
	protected final int session;
	protected final int roundsWithNoFindsToToggleAB;
	protected final int sensitivity;
	protected final double powerLevelWrite;
	protected final int sensitivityWrite;
	protected final boolean setListenBeforeTalk;
	protected final boolean listenBeforeTalk;
	protected final int maxRoundsPerSecond;
	protected final int minTidBytes;
	protected final int maxTidBytes;
	protected final int minUserBytes;
	protected final int maxUserBytes;
	protected final int minReservedBytes;
	protected final int maxReservedBytes;
	protected final boolean continual;
	protected final boolean reportRssi;
	protected final boolean detailedPerReadData;
	protected final int detailedPerReadNumReads;
	protected final MemoryBank detailedPerReadMemoryBank1;
	protected final int detailedPerReadWordOffset1;
	protected final MemoryBank detailedPerReadMemoryBank2;
	protected final int detailedPerReadWordOffset2;
	protected final boolean reportSubsequentFinds;
	protected final boolean forceTari25;
	protected final boolean delayAfterSelect;
	protected final boolean singleFindMode;
	protected final boolean singleFindContinueInventory;
	protected final SingleFindRampPowerModes singleFindRampPowerMode;
	protected final SoundTypes soundType;
	protected final double volume;
	protected final int historyIntervalMSec;
	protected final int historyDepth;
	protected final byte[] selectMask;
	protected final int selectMaskBitLength;
	protected final int selectOffset;
	protected final MemoryBank selectBank;
	protected final boolean useLocalSoundsIfPossible;
	protected final boolean hf;
	protected final boolean hfInventoryISO15693;
	protected final boolean hfInventoryISO14443A;
	protected final boolean hfIso15693use16slots;

	/**
	 * @return The power level to use initially
	 */
	public double getInitialPowerLevel() {
		return this.initialPowerLevel;
	}

	/**
	 * @return The minimum power level to use in Dynamic Power Mode
	 * <br> In fixed power mode use getInitialPowerLevel
	 */
	public double getMinPowerLevel() {
		return this.minPowerLevel;
	}

	/**
	 * 
	 * @return The maximum power level to use in Dynamic Power Mode
	 * <br> In fixed power mode use getInitialPowerLevel
	 */
	public double getMaxPowerLevel() {
		return this.maxPowerLevel;
	}

	/**
	 * @return Initial Q value to use in Dynamic Q mode
	 * <br> In Fixed Q mode use getMaxQValue
	 */
	public int getInitialQValue() {
		return this.initialQValue;
	}

	/**
	 * 
	 * @return The minimum Q value to use in Dynamic Q mode
	 */
	public int getMinQValue() {
		return this.minQValue;
	}

	/**
	 * 
	 * @return The maximum Q value to use in Dynamic Q mode
	 * <br> In Fixed Q mode use this value
	 */
	public int getMaxQValue() {
		return this.maxQValue;
	}

	/**
	 * 
	 * @return The RFID session
	 */
	public int getSession() {
		return this.session;
	}

	/**
	 * 
	 * @return The number of inventory rounds with no finds before toggling A/B flag
	 */
	public int getRoundsWithNoFindsToToggleAB() {
		return this.roundsWithNoFindsToToggleAB;
	}

	/**
	 * 
	 * @return The RFID sensitivity
	 */
	public int getSensitivity() {
		return this.sensitivity;
	}

	/**
	 * 
	 * @return The power level to use when writing tags
	 */
	public double getPowerLevelWrite() {
		return this.powerLevelWrite;
	}

	/**
	 *  
	 * @return The sensitivity to use when writing tags
	 */
	public int getSensitivityWrite() {
		return this.sensitivityWrite;
	}

	/**
	 * 
	 * @return true if this RFID configuration wants to update the 
	 * "Listen Before Talk" setting on the Sirit IN650
	 */
	public boolean getSetListenBeforeTalk() {
		return this.setListenBeforeTalk;
	}

	/**
	 * 
	 * @return the value to use for "Listen Before Talk" on the Sirit IN650
	 * @see #getSetListenBeforeTalk
	 */
	public boolean getListenBeforeTalk() {
		return this.listenBeforeTalk;
	}

	/**
	 * 
	 * @return The maximum number of inventory rounds to perform per second
	 */
	public int getMaxRoundsPerSecond() {
		return this.maxRoundsPerSecond;
	}

	/**
	 * 
	 * @return The minimum number of bytes to read from the Tid bank
	 */
	public int getMinTidBytes() {
		return this.minTidBytes;
	}

	/**
	 * 
	 * @return The maximum number of bytes to read from the Tid bank
	 */
	public int getMaxTidBytes() {
		return this.maxTidBytes;
	}

	/**
	 * 
	 * @return The minimum number of bytes to read from the User bank
	 */
	public int getMinUserBytes() {
		return this.minUserBytes;
	}

	/**
	 * 
	 * @return The maximum number of bytes to read from the User bank
	 */
	public int getMaxUserBytes() {
		return this.maxUserBytes;
	}

	/**
	 * 
	 * @return The minimum number of bytes to read from the Reserved bank
	 */
	public int getMinReservedBytes() {
		return this.minReservedBytes;
	}

	/**
	 * 
	 * @return The maximum number of bytes to read from the Reserved bank
	 */
	public int getMaxReservedBytes() {
		return this.maxReservedBytes;
	}

	/**
	 * Indicates whether continuous inventory is wanted
	 * @return true if continuous RFID inventory is wanted
	 */
	public boolean wantsContinual() {
		return this.continual;
	}

	/**
	 * Indicates whether RSSI reporting is wanted
	 * @return true if RSSI reporting is wanted
	 */
	public boolean wantsReportRssi() {
		return this.reportRssi;
	}

	/**
	 * Indicates whether per-read data is wanted
	 * @return true if per-read data is wanted
	 */
	public boolean wantsDetailedPerReadData() {
		return this.detailedPerReadData;
	}

	/**
	 * 
	 * @return The number of per-tag reads to perform
	 */
	public int getDetailedPerReadNumReads() {
		return this.detailedPerReadNumReads;
	}

	/**
	 * 
	 * @return The first bank from which to read during per-read
	 */
	public MemoryBank getDetailedPerReadMemoryBank1() {
		return this.detailedPerReadMemoryBank1;
	}

	/**
	 * 
	 * @return The first word offset at which to read during per-read
	 */
	public int getDetailedPerReadWordOffset1() {
		return this.detailedPerReadWordOffset1;
	}

	/**
	 * 
	 * @return The second bank from which to read during per-read
	 */
	public MemoryBank getDetailedPerReadMemoryBank2() {
		return this.detailedPerReadMemoryBank2;
	}

	/**
	 * 
	 * @return The second word offset at which to read during per-read
	 */
	public int getDetailedPerReadWordOffset2() {
		return this.detailedPerReadWordOffset2;
	}

	/**
	 * Indicates whether subsequent finds should be reported
	 * @return true if subsequent finds should be reported
	 */
	public boolean wantsReportSubsequentFinds() {
		return this.reportSubsequentFinds;
	}

	/**
	 * Indicates whether 2.5us Tari should be turned on
	 * @return true if 2.5us Tari should be turned on
	 */
	public boolean wantsForceTari25() {
		return this.forceTari25;
	}

	/**
	 * Indicates whether a delay should be added after select
	 * @return true if a delay should be added after select
	 */
	public boolean wantsDelayAfterSelect() {
		return this.delayAfterSelect;
	}

	/**
	 * Indicates whether single find beeper mode is wanted
	 * @return true if single find beeper mode is wanted
	 */
	public boolean wantsSingleFindMode() {
		return this.singleFindMode;
	}

	/**
	 * Indicates whether inventory should continue in single find mode
	 * @return true if inventory should continue in single find mode
	 */
	public boolean wantsSingleFindContinueInventory() {
		return this.singleFindContinueInventory;
	}

	/**
	 * 
	 * @return The power ramp mode to use for single find mode
	 */
	public SingleFindRampPowerModes getSingleFindRampPowerMode() {
		return singleFindRampPowerMode;
	}

	/**
	 * 
	 * @return The type of sound to play when RFID tags are found
	 */
	public SoundTypes getSoundType() {
		return this.soundType;
	}

	/**
	 * 
	 * @return The volume of the sound
	 */
	public double getVolume() {
		return this.volume;
	}

	/**
	 * 
	 * @return The interval (in milliseconds) between snapshots of the count of detected tags used to determine Geiger-type beeping delay
	 */
	public int getHistoryIntervalMSec() {
		return this.historyIntervalMSec;
	}

	/**
	 * 
	 * @return The number of past historyIntervalMSec's to keep track of for Geiger-type beeping calculation 
	 */
	public int getHistoryDepth() {
		return this.historyDepth;
	}

	/**
	 * 
	 * @return A copy of the RFID select mask, or null if none is set
	 */
	public byte[] getSelectMask() {
		// Returns a fresh copy each time, so changing the returned array does not change this
		// configuration's mask. A null mask is passed back as null instead of being copied.
		return this.selectMask == null ? null : Arrays.copyOf(this.selectMask, this.selectMask.length);
	}

	/**
	 * 
	 * @return The RFID select mask bit length
	 */
	public int getSelectMaskBitLength() {
		return this.selectMaskBitLength;
	}

	/**
	 * 
	 * @return The RFID select offset
	 */
	public int getSelectOffset() {
		return this.selectOffset;
	}

	/**
	 * 
	 * @return The RFID select bank
	 */
	public MemoryBank getSelectBank() {
		return this.selectBank;
	}

	/**
	 * 
	 * @return The number of inventory types returned by the Jni layer
	 */
	public static int getNumInventoryTypes() {
		// Asks the native layer on every call; the result is not cached here.
		return Jni.RfidConfigurationGetNumInventoryTypes();
	}

	/**
	 * 
	 * @param inventoryType The inventory type enum value
	 * @return The inventory type name
	 * @see UgiRfidConfiguration#getNumInventoryTypes
	 */
	public static String getNameForInventoryType(int inventoryType) {
		// Passes the type number straight to the native layer; no range check is done here.
		return Jni.RfidConfigurationGetInventoryTypeName(inventoryType);
	}

	/**
	 * Indicates whether it's ok to use local sounds instead of sounds on the reader
	 * @return true if it's ok to use local sounds instead of sounds on the reader
	 */
	public boolean wantsUseLocalSoundsIfPossible() {
		return this.useLocalSoundsIfPossible;
	}

	/**
	 * Indicates whether HF is wanted
	 * @return true if HF is wanted
	 */
	public boolean wantsHf() {
		return this.hf;
	}

	/**
	 * Indicates whether HF inventory of ISO 15693 tags is wanted
	 * @return true if HF inventory of ISO 15693 tags is wanted
	 */
	public boolean wantsHfInventoryISO15693() {
		return this.hfInventoryISO15693;
	}

	/**
	 * Indicates whether HF inventory of ISO 14443A tags is wanted
	 * @return true if HF inventory of ISO 14443A tags is wanted
	 */
	public boolean wantsHfInventoryISO14443A() {
		return this.hfInventoryISO14443A;
	}

	/**
	 * Indicates whether 16 slots should be used for ISO 15693 tags
	 * @return true if 16 slots should be used for ISO 15693 tags
	 */
	public boolean wantsHfIso15693use16slots() {
		return this.hfIso15693use16slots;
	}

	/**
	 * 
	 * @return The minimum power level that is allowable on the underlying reader
	 */
	public static double getMinAllowablePowerLevel() {
		// Each limit getter fetches the whole limits array from the native layer and picks one
		// entry by RfidLimitsFields ordinal. The order of that enum must therefore match the
		// layout of the native array.
		return Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MIN_POWER.ordinal()];
	}

	/**
	 * 
	 * @return The maximum power level that is allowable on the underlying reader
	 */
	public static double getMaxAllowablePowerLevel() {
		return Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_POWER.ordinal()];
	}

	/**
	 * 
	 * @return The minimum Q value that is allowable on the underlying reader
	 */
	public static int getMinAllowableQValue() {
		// The native limits are doubles; the int getters cast them, which drops any fractional
		// part, so 15.9 becomes 15.
		return (int)Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MIN_Q.ordinal()];
	}

	/**
	 * 
	 * @return The maximum Q value that is allowable on the underlying reader
	 */
	public static int getMaxAllowableQValue() {
		return (int)Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_Q.ordinal()];
	}

	/**
	 * 
	 * @return The maximum number of rounds with no finds to toggle A/B that is allowable on the underlying reader
	 */
	public static int getMaxAllowableRoundsWithNoFindsToToggleAB() {
		return (int)Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB.ordinal()];
	}

	/**
	 * 
	 * @return The maximum number of bytes per memory bank that is allowable on the underlying reader
	 */
	public static int getMaxAllowableMemoryBankBytes() {
		return (int)Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_MEMORY_BANK_BYTES.ordinal()];
	}

	/**
	 * Mutable builder for the immutable configuration. Setters only store values and never
	 * validate ranges; build() copies the current state, so one builder can produce several
	 * configurations.
	 */
	public static class Builder {

		/**
		 * Create an uninitialized RFID configuration builder
		 */
		public Builder() {	
			// do nothing
		}

		/**
		 * 
		 * Create an RFID configuration based on an existing RFID configuration (typically used with one of the UgiRfidConfiguration.* statics)  
		 * 
		 * @param source An existing RFID configuration to use as a base
		 */
		public Builder(UgiRfidConfiguration source) {
			// Reads the source's fields directly, so every setting, including the defaults of the
			// source, is carried over.
			this.initialPowerLevel = source.initialPowerLevel;
			this.minPowerLevel = source.minPowerLevel;
			this.maxPowerLevel = source.maxPowerLevel;
			this.initialQValue = source.initialQValue;
			this.minQValue = source.minQValue;
			this.maxQValue = source.maxQValue;
			this.session = source.session;
			this.roundsWithNoFindsToToggleAB = source.roundsWithNoFindsToToggleAB;
			this.sensitivity = source.sensitivity;
			this.powerLevelWrite = source.powerLevelWrite;
			this.sensitivityWrite = source.sensitivityWrite;
			this.setListenBeforeTalk = source.setListenBeforeTalk;
			this.listenBeforeTalk = source.listenBeforeTalk;
			this.maxRoundsPerSecond = source.maxRoundsPerSecond;
			this.minTidBytes = source.minTidBytes;
			this.maxTidBytes = source.maxTidBytes;
			this.minUserBytes = source.minUserBytes;
			this.maxUserBytes = source.maxUserBytes;
			this.minReservedBytes = source.minReservedBytes;
			this.maxReservedBytes = source.maxReservedBytes;
			this.continual = source.continual;
			this.reportRssi = source.reportRssi;
	        this.detailedPerReadData = source.detailedPerReadData;
	        this.detailedPerReadNumReads = source.detailedPerReadNumReads;
	        this.detailedPerReadMemoryBank1 = source.detailedPerReadMemoryBank1;
	        this.detailedPerReadWordOffset1 = source.detailedPerReadWordOffset1;
	        this.detailedPerReadMemoryBank2 = source.detailedPerReadMemoryBank2;
	        this.detailedPerReadWordOffset2 = source.detailedPerReadWordOffset2;
	        this.reportSubsequentFinds = source.reportSubsequentFinds;
	        this.forceTari25 = source.forceTari25;
	        this.delayAfterSelect = source.delayAfterSelect;
			this.singleFindMode = source.singleFindMode;
			this.singleFindContinueInventory = source.singleFindContinueInventory;
			this.singleFindRampPowerMode = source.singleFindRampPowerMode;
			this.soundType = source.soundType;
			this.volume = source.volume;
			this.historyIntervalMSec = source.historyIntervalMSec;
			this.historyDepth = source.historyDepth;
			// Goes through getSelectMask() so the builder receives its own copy, and later edits
			// to it do not reach the source configuration.
			this.selectMask = source.getSelectMask();
			this.selectMaskBitLength = source.selectMaskBitLength;
			this.selectOffset = source.selectOffset;
			this.selectBank = source.selectBank;
			this.useLocalSoundsIfPossible = source.useLocalSoundsIfPossible;
			this.hf = source.hf;
			this.hfInventoryISO15693 = source.hfInventoryISO15693;
			this.hfInventoryISO14443A = source.hfInventoryISO14443A;
			this.hfIso15693use16slots = source.hfIso15693use16slots;
		}

		/**	
		 * Create a builder initialized from an inventory type
		 * @param sourceInventoryType An inventory type
		 */
		protected Builder(int sourceInventoryType) {
			// Starts from the preset stored at this map index. Type 0 maps to null, so reading the
			// source's fields throws NullPointerException; only types 1 to 8 work.
			this(INVENTORY_TYPE_MAP[sourceInventoryType]);
		}

		/**
		 * Builds an RFID configuration from this builder
		 * @return A new RFID configuration built from this builder
		 */
		public UgiRfidConfiguration build() {
			// Each call creates a new configuration from the builder's current values.
			return new UgiRfidConfiguration(this);
		}

		private double initialPowerLevel;
		private double minPowerLevel;
		private double maxPowerLevel;
		private int initialQValue;
		private int minQValue;
		private int maxQValue;
		private int session;
		private int roundsWithNoFindsToToggleAB;
		private int sensitivity;
		private double powerLevelWrite;
		private int sensitivityWrite;
		private boolean setListenBeforeTalk;
		private boolean listenBeforeTalk;
		/**
		 * The power, Q, session and sensitivity fields above have no initializer, so a builder
		 * made with the no-argument constructor leaves them at 0 until a setter is called.
		 */
		private int maxRoundsPerSecond = 0;
		private int minTidBytes = 0;
		private int maxTidBytes = 0;
		private int minUserBytes = 0;
		private int maxUserBytes = 0;
		private int minReservedBytes = 0;
		private int maxReservedBytes = 0;
		private boolean continual;
		private boolean reportRssi;
		private boolean detailedPerReadData;
		private int detailedPerReadNumReads;
		/**
		 * Both per-read banks start as User and the select bank as Epc, so these enum fields are
		 * not null unless a setter passes null.
		 */
		private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.User;
		private int detailedPerReadWordOffset1;
		private MemoryBank detailedPerReadMemoryBank2 = MemoryBank.User;
		private int detailedPerReadWordOffset2;
		/**
		 * Subsequent finds are reported by default; the other feature flags start off.
		 */
		private boolean reportSubsequentFinds = true;
		private boolean forceTari25 = false;
		private boolean delayAfterSelect = false;
		private boolean singleFindMode = false;
		private boolean singleFindContinueInventory = false;
		private SingleFindRampPowerModes singleFindRampPowerMode = SingleFindRampPowerModes.NoRamp;
		/**
		 * The Geiger counter sound is the default, paired with full volume and the beep history
		 * settings below.
		 */
		private SoundTypes soundType = SoundTypes.GEIGER_COUNTER;
		private double volume = 1.0;
		/**
		 * With these defaults the beep rate reflects about 500 ms times 20 intervals, which is 10
		 * seconds of find counts.
		 */
		private int historyIntervalMSec = 500;  // Geiger counter beep timing interval
		private int historyDepth = 20;          // Geiger counter beep timing history depth
		private byte[] selectMask;
		private int selectMaskBitLength;
		private int selectOffset;
		private MemoryBank selectBank = MemoryBank.Epc;
		private boolean useLocalSoundsIfPossible = false;
		private boolean hf = false;
		private boolean hfInventoryISO15693 = false;
		private boolean hfInventoryISO14443A = false;
		private boolean hfIso15693use16slots = false;

		// API Initialization
		/**
		 * 
		 * @param initialPowerLevel The power level to use
		 * @return this builder
		 */
		public Builder withInitialPowerLevel(double initialPowerLevel) {
			this.initialPowerLevel = initialPowerLevel;
			return this;
		}

		/**
		 * 
		 * @param minPowerLevel The minimum power level to use in Dynamic Power Mode
		 * @return this builder
		 */
		public Builder withMinPowerLevel(double minPowerLevel) {
			this.minPowerLevel = minPowerLevel;
			return this;
		}

		/**
		 * 
		 * @param maxPowerLevel The maximum power level to use in the Dynamic Power Mode
		 * @return this builder
		 */
		public Builder withMaxPowerLevel(double maxPowerLevel) {
			this.maxPowerLevel = maxPowerLevel;
			return this;
		}

		/**
		 * 
		 * @param initialQValue The Q value to use
		 * @return this builder
		 */
		public Builder withInitialQValue(int initialQValue) {
			this.initialQValue = initialQValue;
			return this;
		}

		/**
		 * 
		 * @param minQValue The minimum Q value to use
		 * @return this builder
		 */
		public Builder withMinQValue(int minQValue) {
			this.minQValue = minQValue;
			return this;
		}

		/**
		 * 
		 * @param maxQValue The maximum Q value to use
		 * @return this builder
		 */
		public Builder withMaxQValue(int maxQValue) {
			this.maxQValue = maxQValue;
			return this;
		}

		/**
		 * 
		 * @param session The RFID session to use (Gen2 UHF specific)
		 * @return this builder
		 */ 
		public Builder withSession(int session) {
			this.session = session;
			return this;
		}

		/**
		 * 
		 * @param roundsWithNoFindsToToggleAB Number of empty inventory rounds allowed before toggling A/B (Gen2 UHF specific)
		 * @return this builder 
		 */
		public Builder withRoundsWithNoFindsToToggleAB(int roundsWithNoFindsToToggleAB) {
			this.roundsWithNoFindsToToggleAB = roundsWithNoFindsToToggleAB;
			return this;
		}

		/**
		 * 
	     * @param sensitivity Requested sensitivity, on the range of -85 (least sensitive) to -50 (most sensitive)
		 * @return this builder 
		 */
		public Builder withSensitivity(int sensitivity) {
			this.sensitivity = sensitivity;
			return this;
		}

		/**
		 * 
		 * @param powerLevelWrite Requested power level for write operations
		 * @return this builder
		 */
		public Builder withPowerLevelWrite(double powerLevelWrite) {
			this.powerLevelWrite = powerLevelWrite;
			return this;
		}

		/**
		 * 
	     * @param sensitivityWrite Requested sensitivity for write operations, on the range of -85 (least sensitive) to -50 (most sensitive)
         * @return this builder
		 */
		public Builder withSensitivityWrite(int sensitivityWrite) {
			this.sensitivityWrite = sensitivityWrite;
			return this;
		}

		/**
		 * 
		 * @param setListenBeforeTalk true if "Listen Before Talk" should be set (Sirit IN650-specific)
		 * @return this builder
		 */
		public Builder withSetListenBeforeTalk(boolean setListenBeforeTalk) {
			this.setListenBeforeTalk = setListenBeforeTalk;
			return this;
		}

		/**
		 * 
		 * @param listenBeforeTalk Whether to set "Listen Before Talk" (must be used with setListenBeforeTalk = true) (Sirit IN650-specific)
		 * @return this builder
		 */
		public Builder withListenBeforeTalk(boolean listenBeforeTalk) {
			this.listenBeforeTalk = listenBeforeTalk;
			return this;
		}

		/**
		 * 
		 * @param maxRoundsPerSecond The maximum number of inventory rounds per second
		 * @return this builder
		 */
		public Builder withMaxRoundsPerSecond(int maxRoundsPerSecond){
			this.maxRoundsPerSecond = maxRoundsPerSecond;
			return this;
		}

		/**
		 * 
		 * @param minTidBytes The minimum number of bytes to read from the TID bank 
		 * @return this builder
		 */
		public Builder withMinTidBytes(int minTidBytes) {
			this.minTidBytes = minTidBytes;
			return this;
		}

		/**
		 * 
		 * @param maxTidBytes The maximum number of bytes to read from the TID bank 
		 * @return this builder
		 */
		public Builder withMaxTidBytes(int maxTidBytes) {
			this.maxTidBytes = maxTidBytes;
			return this;
		}

		/**
		 * 
		 * @param minUserBytes The minimum number of bytes to read from the User bank 
		 * @return this builder
		 */
		public Builder withMinUserBytes(int minUserBytes) {
			this.minUserBytes = minUserBytes;
			return this;
		}

		/**
		 * 
		 * @param maxUserBytes The maximum number of bytes to read from the User bank 
		 * @return this builder
		 */
		public Builder withMaxUserBytes(int maxUserBytes) {
			this.maxUserBytes = maxUserBytes;
			return this;
		}

		/**
		 * 
		 * @param minReservedBytes The minimum number of bytes to read from the Reserved bank
		 * @return this builder
		 */
		public Builder withMinReservedBytes(int minReservedBytes) {
			this.minReservedBytes = minReservedBytes;
			return this;
		}

		/**
		 * 
		 * @param maxReservedBytes The maximum number of bytes to read from the Reserved bank
		 * @return this builder
		 */
		public Builder withMaxReservedBytes(int maxReservedBytes) {
			this.maxReservedBytes = maxReservedBytes;
			return this;
		}

		/**
		 * 
		 * @param continual True for continuous inventory, false otherwise
		 * @return this builder
		 */
		public Builder withContinual(boolean continual) {
			this.continual = continual;
			return this;
		}

		/**
		 * 
		 * @param reportRssi True to report RSSI values, false otherwise
		 * @return this builder
		 */
		public Builder withReportRssi(boolean reportRssi) {
			this.reportRssi = reportRssi;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadData True to report detailed per-read data, false otherwise
		 * @return this builder
		 */
		public Builder withDetailedPerReadData(boolean detailedPerReadData) {
			this.detailedPerReadData = detailedPerReadData;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadNumReads If enabling detailed per-read data, the number of reads to perform
		 * @return this builder
		 */
		public Builder withDetailedPerReadNumReads(int detailedPerReadNumReads){
			this.detailedPerReadNumReads = detailedPerReadNumReads;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadMemoryBank1 If enabling detailed per-read data, the first bank to read data from
		 * @return this builder
		 */
		public Builder withDetailedPerReadMemoryBank1(MemoryBank detailedPerReadMemoryBank1){
			this.detailedPerReadMemoryBank1 = detailedPerReadMemoryBank1;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadWordOffset1 If enabling detailed per-read data, the first word offset within detailedPerReadMemoryBank1 from which to read
		 * @return this builder
		 */
		public Builder withDetailedPerReadWordOffset1(int detailedPerReadWordOffset1){
			this.detailedPerReadWordOffset1 = detailedPerReadWordOffset1;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadMemoryBank2 If enabling detailed per-read data, the second bank to read data from
		 * @return this builder
		 */
		public Builder withDetailedPerReadMemoryBank2(MemoryBank detailedPerReadMemoryBank2){
			this.detailedPerReadMemoryBank2 = detailedPerReadMemoryBank2;
			return this;
		}

		/**
		 * 
		 * @param detailedPerReadWordOffset2 If enabling detailed per-read data, the second word offset within detailedPerReadMemoryBank2 from which to read
		 * @return this builder
		 */
		public Builder withDetailedPerReadWordOffset2(int detailedPerReadWordOffset2){
			this.detailedPerReadWordOffset2 = detailedPerReadWordOffset2;
			return this;
		}

		/**
		 * 
		 * @param reportSubsequentFinds If true, subsequent finds of the same tag will be reported
		 * @return this builder
		 */
		public Builder withReportSubsequentFinds(boolean reportSubsequentFinds){
			this.reportSubsequentFinds = reportSubsequentFinds;
			return this;
		}

		/**
		 * 
		 * @param forceTari25 If true, the shortest Tari (25) will be forced
		 * @return this builder
		 */
		public Builder withForceTari25(boolean forceTari25){
			this.forceTari25 = forceTari25;
			return this;
		}

		/**
		 * 
		 * @param delayAfterSelect If true, a delay is added after the RFID select command
		 * @return this builder
		 */
		public Builder withDelayAfterSelect(boolean delayAfterSelect){
			this.delayAfterSelect = delayAfterSelect;
			return this;
		}

		/**
		 * 
		 * @param singleFindMode If true, inventory will be done in single find mode
		 * @return this builder
		 */
		public Builder withSingleFindMode(boolean singleFindMode){
			this.singleFindMode = singleFindMode;
			return this;
		}

		/**
		 * 
		 * @param singleFindContinueInventory If true, single find inventory will continue to return additional tags after finding the first tag
		 * @return this builder
		 */
		public Builder withSingleFindContinueInventory(boolean singleFindContinueInventory){
			this.singleFindContinueInventory = singleFindContinueInventory;
			return this;
		}

		/** 
		 * 
		 * @param singleFindRampPowerMode The power ramp mode to use if the inventory mode is single find
		 * @return this builder
		 */
		public Builder withSingleFindRampPowerMode(SingleFindRampPowerModes singleFindRampPowerMode){
			this.singleFindRampPowerMode = singleFindRampPowerMode;
			return this;
		}

		/**
		 * 
		 * @param soundType The type of sound to play
		 * @return this builder
		 */
		public Builder withSoundType(SoundTypes soundType) {
			this.soundType = soundType;
			return this;
		}

		/**
		 * 
	     * @param volume Volume with which sounds should be played (0.0 to 1.0)
         * @return this builder
		 */
		public Builder withVolume(double volume) {
			this.volume = volume;
			return this;
		}

		/**
		 * 
		 * @param historyIntervalMSec The interval in milliseconds between snapshots of the count of detected tags used to determine beeping timing
		 * @return this builder
		 */
		public Builder withHistoryIntervalMSec(int historyIntervalMSec) {
			this.historyIntervalMSec = historyIntervalMSec;
			return this;
		}

		/**
		 *
		 * @param historyDepth The number of past historyIntervalMSec's to keep
		 * @return this builder
		 */
		public Builder withHistoryDepth(int historyDepth) {
			this.historyDepth = historyDepth;
			return this;
		}

		/**
		 * 
		 * @param selectMask The mask that must be used by RFID Gen2 select
		 * @return this builder
		 */
		public Builder withSelectMask(byte[] selectMask) {
			// Stores the caller's array without copying, so changes the caller makes before
			// build() are picked up.
			this.selectMask = selectMask;
			return this;
		}

		/**
		 * 
		 * @param selectMaskBitLength  The bit length of the mask specified by selectMask
		 *        <br> Unused bits in selectMask should be set to 0
		 * @return this builder
		 */
		public Builder withSelectMaskBitLength(int selectMaskBitLength) {
			// Bits beyond this length in the last used mask byte are expected to be 0; for
			// example, a 12-bit mask spans 2 bytes and leaves the low 4 bits of the second byte
			// unused.
			this.selectMaskBitLength = selectMaskBitLength;
			return this;
		}

		/**
		 *  
		 * @param selectOffset the number of bits from the beginning of the specified bank from which to start the Select
		 * @return this builder
		 */
		public Builder withSelectOffset(int selectOffset) {
			this.selectOffset = selectOffset;
			return this;
		}

		/**
		 * 
		 * @param selectBank The RFID select bank
		 * @return this builder
		 */
		public Builder withSelectBank(MemoryBank selectBank) {
			this.selectBank = selectBank;
			return this;
		}

		/**
		 * 
		 * @param useLocalSoundsIfPossible True to use local sounds instead of reader sounds whenever possible
		 * @return this builder
		 */
		public Builder withUseLocalSoundsIfPossible(boolean useLocalSoundsIfPossible) {
			this.useLocalSoundsIfPossible = useLocalSoundsIfPossible;
			return this;
		}

		/**
		 * 
		 * @param hf true if HF is wanted
		 * @return this builder
		 */
		public Builder withHf(boolean hf){
			this.hf = hf;
			return this;
		}

		/**
		 * 
		 * @param hfInventoryISO15693 true if inventory of ISO 15693 tags is wanted
		 * @return this builder
		 */
		public Builder withHfInventoryISO15693(boolean hfInventoryISO15693){
			this.hfInventoryISO15693 = hfInventoryISO15693;
			return this;
		}

		/**
		 * 
		 * @param hfInventoryISO14443A true if inventory of ISO 14443A tags is wanted
		 * @return this builder
		 */
		public Builder withHfInventoryISO14443A(boolean hfInventoryISO14443A){
			this.hfInventoryISO14443A = hfInventoryISO14443A;
			return this;
		}

		/**
		 * 
		 * @param hfIso15693use16slots true to use 16 slots on ISO 15693 tags
		 * @return this builder
		 */
		public Builder withHfIso15693use16slots(boolean hfIso15693use16slots){
			this.hfIso15693use16slots = hfIso15693use16slots;
			return this;
		}

		// API Getters
		double getInitialPowerLevel() { return this.initialPowerLevel; }
		double getMinPowerLevel() { return this.minPowerLevel; }
		double getMaxPowerLevel() { return this.maxPowerLevel; }
		int getInitialQValue() { return this.initialQValue; }
		int getMinQValue() { return this.minQValue; }
		int getMaxQValue() { return this.maxQValue; }
		int getSession() { return this.session; }
		int getRoundsWithNoFindsToToggleAB() { return this.roundsWithNoFindsToToggleAB; }
		int getSensitivity() { return this.sensitivity; }
		double getPowerLevelWrite() { return this.powerLevelWrite; }
		int getSensitivityWrite() { return this.sensitivityWrite; }
		boolean getSetListenBeforeTalk() { return this.setListenBeforeTalk; }
		boolean getListenBeforeTalk() { return this.listenBeforeTalk; }
		int getMaxRoundsPerSecond() { return this.maxRoundsPerSecond; }
		int getMinTidBytes() { return this.minTidBytes; }
		int getMaxTidBytes() { return this.maxTidBytes; }
		int getMinUserBytes() { return this.minUserBytes; }
		int getMaxUserBytes() { return this.maxUserBytes; }
		int getMinReservedBytes() { return this.minReservedBytes; }
		int getMaxReservedBytes() { return this.maxReservedBytes; }
		boolean wantsContinual() { return this.continual; }
		boolean wantsReportRssi() { return this.reportRssi; }
		boolean wantsDetailedPerReadData() { return this.detailedPerReadData; }
		int getDetailedPerReadNumReads() { return this.detailedPerReadNumReads; }
		MemoryBank getDetailedPerReadMemoryBank1() { return this.detailedPerReadMemoryBank1; }
		int getDetailedPerReadWordOffset1() { return this.detailedPerReadWordOffset1; }
		MemoryBank getDetailedPerReadMemoryBank2() { return this.detailedPerReadMemoryBank2; }
		int getDetailedPerReadWordOffset2() { return this.detailedPerReadWordOffset2; }
		boolean wantsReportSubsequentFinds(){ return this.reportSubsequentFinds; }
		boolean wantsForceTari25(){ return this.forceTari25; }
		boolean wantsDelayAfterSelect(){ return this.delayAfterSelect; }
		boolean wantsSingleFindMode(){ return this.singleFindMode; }
		boolean wantsSingleFindContinueInventory(){ return this.singleFindContinueInventory; }
		SingleFindRampPowerModes getSingleFindRampPowerMode() { return this.singleFindRampPowerMode; }
		SoundTypes getSoundType() { return this.soundType; }
		double getVolume() { return this.volume; }
		int getHistoryIntervalMSec() { return this.historyIntervalMSec; }
		int getHistoryDepth() { return this.historyDepth; }
		byte[] getSelectMask() { return this.selectMask; }
		int getSelectMaskBitLength() { return this.selectMaskBitLength; }
		int getSelectOffset() { return this.selectOffset; }
		MemoryBank getSelectBank() { return this.selectBank; }
		boolean wantsUseLocalSoundsIfPossible(){ return this.useLocalSoundsIfPossible; }
		boolean wantsHf(){ return this.hf; }
		boolean wantsHfInventoryISO15693(){ return this.hfInventoryISO15693; }
		boolean wantsHfInventoryISO14443A(){ return this.hfInventoryISO14443A; }
		boolean wantsHfIso15693use16slots(){ return this.hfIso15693use16slots; }
	}
}
