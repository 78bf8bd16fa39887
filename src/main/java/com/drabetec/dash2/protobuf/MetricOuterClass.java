/*
 * Defines five protocol-buffer enum types, Metric, Span, Unit, Category and Operation, together
 * with the file descriptor they all share. Each enum converts in three directions: from a wire
 * number to a constant with forNumber, from a constant to a number with getNumber, and between
 * constants and reflection metadata with getValueDescriptor and valueOf(EnumValueDescriptor).
 * Every enum's getDescriptor picks its type by position out of the one FileDescriptor that this
 * outer class builds in its static initializer, so the first descriptor call on any enum triggers
 * that initialization. Within each enum, the named numbers start at 0 and have no gaps, so
 * ordinals equal numbers, and the trailing UNRECOGNIZED sentinel carries -1. No extensions are
 * declared, so extension registration adds nothing.
 */
package com.drabetec.dash2.protobuf;

/**
 * Holds only static members: the five nested enums and the shared file descriptor. The enums reach
 * their reflection metadata through this class's static getDescriptor. Any enum call that needs a
 * descriptor therefore forces this class's static initializer to finish first, and a failure there
 * shows up at the first such call.
 */
public final class MetricOuterClass {
  /**
   * Adds nothing to the registry because the body is empty; this file declares no extensions to
   * register. Because the parameter is never read, even a null argument passes through without
   * effect. Callers can still invoke it the same way they invoke the registration methods of other
   * message files.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full ExtensionRegistry, which in the protobuf library is a subtype of
   * ExtensionRegistryLite. It lets callers that hold either kind of registry use the same method
   * name, and it ends up in the same empty method.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The explicit cast is what selects the ExtensionRegistryLite overload. Without it, overload
    // resolution would pick this same method again, and the call would recurse until the stack
    // overflowed.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Wire enum of 166 named metrics numbered 0 through 165 with no gaps, followed by UNRECOGNIZED.
   * Because the numbers start at 0 and rise by one in declaration order, each named constant's
   * ordinal equals its number: kMetricPower has ordinal 8 and number 8. getValueDescriptor and
   * valueOf(EnumValueDescriptor) rely on that ordering. Inserting or reordering constants without
   * matching changes to the switch, the _VALUE fields and the serialized descriptor would send
   * lookups to the wrong entries.
   */
  public enum Metric
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>kMetricNone = 0;</code>
     */
    kMetricNone(0),
    /**
     * <code>kMetricCadence = 1;</code>
     */
    kMetricCadence(1),
    /**
     * <code>kMetricCalories = 2;</code>
     */
    kMetricCalories(2),
    /**
     * <code>kMetricKilojoules = 3;</code>
     */
    kMetricKilojoules(3),
    /**
     * <code>kMetricHeartRate = 4;</code>
     */
    kMetricHeartRate(4),
    /**
     * <code>kMetricHeartRateZone = 5;</code>
     */
    kMetricHeartRateZone(5),
    /**
     * <code>kMetricPedalBalanceUnknown = 6;</code>
     */
    kMetricPedalBalanceUnknown(6),
    /**
     * <code>kMetricMovement = 7;</code>
     */
    kMetricMovement(7),
    /**
     * <code>kMetricPower = 8;</code>
     */
    kMetricPower(8),
    /**
     * <code>kMetricPowerZone = 9;</code>
     */
    kMetricPowerZone(9),
    /**
     * <code>kMetricSpeed = 10;</code>
     */
    kMetricSpeed(10),
    /**
     * <code>kMetricTorque = 11;</code>
     */
    kMetricTorque(11),
    /**
     * <code>kMetricAngularVelocity = 12;</code>
     */
    kMetricAngularVelocity(12),
    /**
     * <code>kMetricGPSPosition = 13;</code>
     */
    kMetricGPSPosition(13),
    /**
     * <code>kMetricGPSQOS = 14;</code>
     */
    kMetricGPSQOS(14),
    /**
     * <code>kMetricBarometer = 15;</code>
     */
    kMetricBarometer(15),
    /**
     * <code>kMetricTemperature = 16;</code>
     */
    kMetricTemperature(16),
    /**
     * <code>kMetricBatterySoc = 17;</code>
     */
    kMetricBatterySoc(17),
    /**
     * <code>kMetricDistance = 18;</code>
     */
    kMetricDistance(18),
    /**
     * <code>kMetricDuration = 19;</code>
     */
    kMetricDuration(19),
    /**
     * <code>kMetricElevation = 20;</code>
     */
    kMetricElevation(20),
    /**
     * <code>kMetricAscent = 21;</code>
     */
    kMetricAscent(21),
    /**
     * <code>kMetricGrade = 22;</code>
     */
    kMetricGrade(22),
    /**
     * <code>kMetricTSS = 23;</code>
     */
    kMetricTSS(23),
    /**
     * <code>kMetricLap = 24;</code>
     */
    kMetricLap(24),
    /**
     * <code>kMetricAccel = 25;</code>
     */
    kMetricAccel(25),
    /**
     * <code>kMetricALS = 26;</code>
     */
    kMetricALS(26),
    /**
     * <code>kMetricCourseGrade = 27;</code>
     */
    kMetricCourseGrade(27),
    /**
     * <code>kMetricCourseMap = 28;</code>
     */
    kMetricCourseMap(28),
    /**
     * <code>kMetricLapNext = 29;</code>
     */
    kMetricLapNext(29),
    /**
     * <code>kMetricLapHistory = 30;</code>
     */
    kMetricLapHistory(30),
    /**
     * <code>kMetricHrmPercentMax = 31;</code>
     */
    kMetricHrmPercentMax(31),
    /**
     * <code>kMetricGPSHeading = 32;</code>
     */
    kMetricGPSHeading(32),
    /**
     * <code>kMetricGPSAltitude = 33;</code>
     */
    kMetricGPSAltitude(33),
    /**
     * <code>kMetricGPSSpeed = 34;</code>
     */
    kMetricGPSSpeed(34),
    /**
     * <code>kMetricGPSDistance = 35;</code>
     */
    kMetricGPSDistance(35),
    /**
     * <code>kMetricGPSOreintation = 36;</code>
     */
    kMetricGPSOreintation(36),
    /**
     * <code>kMetricVAM = 37;</code>
     */
    kMetricVAM(37),
    /**
     * <code>kMetricVersion = 38;</code>
     */
    kMetricVersion(38),
    /**
     * <code>kMetricPowerBle = 39;</code>
     */
    kMetricPowerBle(39),
    /**
     * <code>kMetricVerticalSpeed = 40;</code>
     */
    kMetricVerticalSpeed(40),
    /**
     * <code>kMetricPowerNormalized = 41;</code>
     */
    kMetricPowerNormalized(41),
    /**
     * <code>kMetricRideTime = 42;</code>
     */
    kMetricRideTime(42),
    /**
     * <code>kMetricLapStart = 43;</code>
     */
    kMetricLapStart(43),
    /**
     * <code>kMetricRidePause = 44;</code>
     */
    kMetricRidePause(44),
    /**
     * <code>kMetricRideResume = 45;</code>
     */
    kMetricRideResume(45),
    /**
     * <code>kMetricRideStart = 46;</code>
     */
    kMetricRideStart(46),
    /**
     * <code>kMetricRideEnd = 47;</code>
     */
    kMetricRideEnd(47),
    /**
     * <code>kMetricPowerCrank = 48;</code>
     */
    kMetricPowerCrank(48),
    /**
     * <code>kMetricPowerWheel = 49;</code>
     */
    kMetricPowerWheel(49),
    /**
     * <code>kMetricPowerCTF = 50;</code>
     */
    kMetricPowerCTF(50),
    /**
     * <code>kMetricPowerBasic = 51;</code>
     */
    kMetricPowerBasic(51),
    /**
     * <code>kMetricPedalStats = 52;</code>
     */
    kMetricPedalStats(52),
    /**
     * <code>kMetricPedalSmoothLeft = 53;</code>
     */
    kMetricPedalSmoothLeft(53),
    /**
     * <code>kMetricPedalSmoothRight = 54;</code>
     */
    kMetricPedalSmoothRight(54),
    /**
     * <code>kMetricPedalBalance = 55;</code>
     */
    kMetricPedalBalance(55),
    /**
     * <code>kMetricTorqueEffLeft = 56;</code>
     */
    kMetricTorqueEffLeft(56),
    /**
     * <code>kMetricTorqueEffRight = 57;</code>
     */
    kMetricTorqueEffRight(57),
    /**
     * <code>kMetricLapTime = 58;</code>
     */
    kMetricLapTime(58),
    /**
     * <code>kMetricPowerWattPerKilogram = 59;</code>
     */
    kMetricPowerWattPerKilogram(59),
    /**
     * <code>kMetricPowerEnergy = 60;</code>
     */
    kMetricPowerEnergy(60),
    /**
     * <code>kMetricHrmOperatingTime = 61;</code>
     */
    kMetricHrmOperatingTime(61),
    /**
     * <code>kMetricSensorSpeed = 62;</code>
     */
    kMetricSensorSpeed(62),
    /**
     * <code>kMetricSensorDistance = 63;</code>
     */
    kMetricSensorDistance(63),
    /**
     * <code>kMetricSensorCadence = 64;</code>
     */
    kMetricSensorCadence(64),
    /**
     * <code>kMetricPowerSpeed = 65;</code>
     */
    kMetricPowerSpeed(65),
    /**
     * <code>kMetricAntHeartRate = 66;</code>
     */
    kMetricAntHeartRate(66),
    /**
     * <code>kMetricBleHeartRate = 67;</code>
     */
    kMetricBleHeartRate(67),
    /**
     * <code>kMetricLapCount = 68;</code>
     */
    kMetricLapCount(68),
    /**
     * <code>kMetricDescent = 69;</code>
     */
    kMetricDescent(69),
    /**
     * <code>kMetricIntensityFactor = 70;</code>
     */
    kMetricIntensityFactor(70),
    /**
     * <code>kMetricPercentFTP = 71;</code>
     */
    kMetricPercentFTP(71),
    /**
     * <code>kMetricPedalBalanceL = 72;</code>
     */
    kMetricPedalBalanceL(72),
    /**
     * <code>kMetricPedalBalanceR = 73;</code>
     */
    kMetricPedalBalanceR(73),
    /**
     * <code>kMetricTimers = 74;</code>
     */
    kMetricTimers(74),
    /**
     * <code>kMetricHrmPercentFThr = 75;</code>
     */
    kMetricHrmPercentFThr(75),
    /**
     * <code>kMetricHrmPercentEff = 76;</code>
     */
    kMetricHrmPercentEff(76),
    /**
     * <code>kMetricHrmT_Score = 77;</code>
     */
    kMetricHrmT_Score(77),
    /**
     * <code>kMetricHrmBattery = 78;</code>
     */
    kMetricHrmBattery(78),
    /**
     * <code>kMetricBpwrBattery = 79;</code>
     */
    kMetricBpwrBattery(79),
    /**
     * <code>kMetricTimeOfDay = 80;</code>
     */
    kMetricTimeOfDay(80),
    /**
     * <code>kMetricGpsDateTime = 81;</code>
     */
    kMetricGpsDateTime(81),
    /**
     * <code>kMetricPedalBalanceDisplay = 82;</code>
     */
    kMetricPedalBalanceDisplay(82),
    /**
     * <code>kMetricTorqueEffDisplay = 83;</code>
     */
    kMetricTorqueEffDisplay(83),
    /**
     * <code>kMetricPedalSmoothDisplay = 84;</code>
     */
    kMetricPedalSmoothDisplay(84),
    /**
     * <code>kMetricTimeElapsed = 85;</code>
     */
    kMetricTimeElapsed(85),
    /**
     * <code>kMetricT_Score = 86;</code>
     */
    kMetricT_Score(86),
    /**
     * <code>kMetricAntCalibration = 87;</code>
     */
    kMetricAntCalibration(87),
    /**
     * <code>kMetricBleCalibration = 88;</code>
     */
    kMetricBleCalibration(88),
    /**
     * <code>kMetricShifterBattery = 89;</code>
     */
    kMetricShifterBattery(89),
    /**
     * <code>kMetricCurrentRearGear = 90;</code>
     */
    kMetricCurrentRearGear(90),
    /**
     * <code>kMetricCurrentFrontGear = 91;</code>
     */
    kMetricCurrentFrontGear(91),
    /**
     * <code>kMetricTimeInGear = 92;</code>
     */
    kMetricTimeInGear(92),
    /**
     * <code>kMetricNumberOfShifts = 93;</code>
     */
    kMetricNumberOfShifts(93),
    /**
     * <code>kMetricAntCrankParameters = 94;</code>
     */
    kMetricAntCrankParameters(94),
    /**
     * <code>kMetricAntAdvancedCapabilities = 95;</code>
     */
    kMetricAntAdvancedCapabilities(95),
    /**
     * <code>kMetricTotalCalories = 96;</code>
     */
    kMetricTotalCalories(96),
    /**
     * <code>kMetricUpcomingLaps = 97;</code>
     */
    kMetricUpcomingLaps(97),
    /**
     * <code>kMetricUpcomingText = 98;</code>
     */
    kMetricUpcomingText(98),
    /**
     * <code>kMetricTargetPower = 99;</code>
     */
    kMetricTargetPower(99),
    /**
     * <code>kMetricTargetCadence = 100;</code>
     */
    kMetricTargetCadence(100),
    /**
     * <code>kMetricTargetHR = 101;</code>
     */
    kMetricTargetHR(101),
    /**
     * <code>kMetricTargetRPE = 102;</code>
     */
    kMetricTargetRPE(102),
    /**
     * <code>kMetricPlannedLapTime = 103;</code>
     */
    kMetricPlannedLapTime(103),
    /**
     * <code>kMetricTimeLeftInLap = 104;</code>
     */
    kMetricTimeLeftInLap(104),
    /**
     * <code>kMetricBleBattery = 105;</code>
     */
    kMetricBleBattery(105),
    /**
     * <code>kMetricAntBattery = 106;</code>
     */
    kMetricAntBattery(106),
    /**
     * <code>kMetricWorkoutLap = 107;</code>
     */
    kMetricWorkoutLap(107),
    /**
     * <code>kMetricButtonEvent = 108;</code>
     */
    kMetricButtonEvent(108),
    /**
     * <code>kMetricPedalBalanceBle = 109;</code>
     */
    kMetricPedalBalanceBle(109),
    /**
     * <code>kMetricBleCrankParameters = 110;</code>
     */
    kMetricBleCrankParameters(110),
    /**
     * <code>kMetricPowerAdjusted = 111;</code>
     */
    kMetricPowerAdjusted(111),
    /**
     * <code>kMetricGPSPositionLon = 112;</code>
     */
    kMetricGPSPositionLon(112),
    /**
     * <code>kMetricGPSPositionLat = 113;</code>
     */
    kMetricGPSPositionLat(113),
    /**
     * <code>kMetricGPSQOSnSV = 114;</code>
     */
    kMetricGPSQOSnSV(114),
    /**
     * <code>kMetricGPSQOSMode = 115;</code>
     */
    kMetricGPSQOSMode(115),
    /**
     * <code>kMetricMuscleOxygen = 116;</code>
     */
    kMetricMuscleOxygen(116),
    /**
     * <code>kMetrictHB = 117;</code>
     */
    kMetrictHB(117),
    /**
     * <code>kMetricTimePedaling = 118;</code>
     */
    kMetricTimePedaling(118),
    /**
     * <code>kMetricTimeStanding = 119;</code>
     */
    kMetricTimeStanding(119),
    /**
     * <code>kMetricResistance = 120;</code>
     */
    kMetricResistance(120),
    /**
     * <code>kMetricAccumulatedPower = 121;</code>
     */
    kMetricAccumulatedPower(121),
    /**
     * <code>kMetricTHConcentration = 122;</code>
     */
    kMetricTHConcentration(122),
    /**
     * <code>kMetricTHPercent = 123;</code>
     */
    kMetricTHPercent(123),
    /**
     * <code>kMetricStandCount = 124;</code>
     */
    kMetricStandCount(124),
    /**
     * <code>kMetricTSSPerHour = 125;</code>
     */
    kMetricTSSPerHour(125),
    /**
     * <code>kMetricT_ScorePerHour = 126;</code>
     */
    kMetricT_ScorePerHour(126),
    /**
     * <code>kMetricCaloriesPerHour = 127;</code>
     */
    kMetricCaloriesPerHour(127),
    /**
     * <code>kMetricPowerEnergyPerHour = 128;</code>
     */
    kMetricPowerEnergyPerHour(128),
    /**
     * <code>kMetricWorkoutDuration = 129;</code>
     */
    kMetricWorkoutDuration(129),
    /**
     * <code>kMetricWorkoutTarget = 130;</code>
     */
    kMetricWorkoutTarget(130),
    /**
     * <code>kMetricAscentRemaining = 131;</code>
     */
    kMetricAscentRemaining(131),
    /**
     * <code>kMetricMap = 132;</code>
     */
    kMetricMap(132),
    /**
     * <code>kMetricElevationProfile = 133;</code>
     */
    kMetricElevationProfile(133),
    /**
     * <code>kMetricCueSheet = 134;</code>
     */
    kMetricCueSheet(134),
    /**
     * <code>kMetricWorkoutTargetSecondary = 135;</code>
     */
    kMetricWorkoutTargetSecondary(135),
    /**
     * <code>kMetricWorkoutIntensity = 136;</code>
     */
    kMetricWorkoutIntensity(136),
    /**
     * <code>kMetricDistanceToNext = 137;</code>
     */
    kMetricDistanceToNext(137),
    /**
     * <code>kMetricDistanceToEnd = 138;</code>
     */
    kMetricDistanceToEnd(138),
    /**
     * <code>kMetricAscentToNext = 139;</code>
     */
    kMetricAscentToNext(139),
    /**
     * <code>kMetricAscentToEnd = 140;</code>
     */
    kMetricAscentToEnd(140),
    /**
     * <code>kMetricOffCourse = 141;</code>
     */
    kMetricOffCourse(141),
    /**
     * <code>kMetricCompliance = 142;</code>
     */
    kMetricCompliance(142),
    /**
     * <code>kMetricNextStep = 143;</code>
     */
    kMetricNextStep(143),
    /**
     * <code>kMetricPreviousStep = 144;</code>
     */
    kMetricPreviousStep(144),
    /**
     * <code>kMetricPowerEffortBarVertical = 145;</code>
     */
    kMetricPowerEffortBarVertical(145),
    /**
     * <code>kMetricPowerEffortBarHorizontal = 146;</code>
     */
    kMetricPowerEffortBarHorizontal(146),
    /**
     * <code>kMetricHeartRateEffortBarVertical = 147;</code>
     */
    kMetricHeartRateEffortBarVertical(147),
    /**
     * <code>kMetricHeartRateEffortBarHorizontal = 148;</code>
     */
    kMetricHeartRateEffortBarHorizontal(148),
    /**
     * <code>kMetricWorkoutChart = 149;</code>
     */
    kMetricWorkoutChart(149),
    /**
     * <code>kMetricStepsSheet = 150;</code>
     */
    kMetricStepsSheet(150),
    /**
     * <code>kMetricAntError = 151;</code>
     */
    kMetricAntError(151),
    /**
     * <code>kMetricColorWheelPower = 152;</code>
     */
    kMetricColorWheelPower(152),
    /**
     * <code>kMetricColorWheelPowerZone = 153;</code>
     */
    kMetricColorWheelPowerZone(153),
    /**
     * <code>kMetricColorWheelHeartRate = 154;</code>
     */
    kMetricColorWheelHeartRate(154),
    /**
     * <code>kMetricColorWheelHeartRateZone = 155;</code>
     */
    kMetricColorWheelHeartRateZone(155),
    /**
     * <code>kMetricNavigation = 156;</code>
     */
    kMetricNavigation(156),
    /**
     * <code>kMetricWorkoutSteps = 157;</code>
     */
    kMetricWorkoutSteps(157),
    /**
     * <code>kMetricCue = 158;</code>
     */
    kMetricCue(158),
    /**
     * <code>kMetricTrainer = 159;</code>
     */
    kMetricTrainer(159),
    /**
     * <code>kMetricGraphPower = 160;</code>
     */
    kMetricGraphPower(160),
    /**
     * <code>kMetricGraphHeartRate = 161;</code>
     */
    kMetricGraphHeartRate(161),
    /**
     * <code>kMetricGraphSpeed = 162;</code>
     */
    kMetricGraphSpeed(162),
    /**
     * <code>kMetricGraphCadence = 163;</code>
     */
    kMetricGraphCadence(163),
    /**
     * <code>kMetricGraphElevation = 164;</code>
     */
    kMetricGraphElevation(164),
    /**
     * <code>kMetricGraphElevationData = 165;</code>
     */
    kMetricGraphElevationData(165),
    /**
     * Sentinel for a number this enum does not name. It sits last, so it does not shift the
     * ordinals of the named constants, and it has ordinal 166 itself. Its -1 is never returned by
     * getNumber, which throws for it, and forNumber never produces it. It is reachable only
     * through valueOf(EnumValueDescriptor) or by direct reference.
     */
    UNRECOGNIZED(-1),
    /**
     * Ends the constant list. The _VALUE ints that follow are compile-time constants with the same
     * numbers. They can serve as case labels in a switch over a raw int wire number, where the
     * enum constants themselves cannot be used.
     */
    ;

    /**
     * <code>kMetricNone = 0;</code>
     */
    public static final int kMetricNone_VALUE = 0;
    /**
     * <code>kMetricCadence = 1;</code>
     */
    public static final int kMetricCadence_VALUE = 1;
    /**
     * <code>kMetricCalories = 2;</code>
     */
    public static final int kMetricCalories_VALUE = 2;
    /**
     * <code>kMetricKilojoules = 3;</code>
     */
    public static final int kMetricKilojoules_VALUE = 3;
    /**
     * <code>kMetricHeartRate = 4;</code>
     */
    public static final int kMetricHeartRate_VALUE = 4;
    /**
     * <code>kMetricHeartRateZone = 5;</code>
     */
    public static final int kMetricHeartRateZone_VALUE = 5;
    /**
     * <code>kMetricPedalBalanceUnknown = 6;</code>
     */
    public static final int kMetricPedalBalanceUnknown_VALUE = 6;
    /**
     * <code>kMetricMovement = 7;</code>
     */
    public static final int kMetricMovement_VALUE = 7;
    /**
     * <code>kMetricPower = 8;</code>
     */
    public static final int kMetricPower_VALUE = 8;
    /**
     * <code>kMetricPowerZone = 9;</code>
     */
    public static final int kMetricPowerZone_VALUE = 9;
    /**
     * <code>kMetricSpeed = 10;</code>
     */
    public static final int kMetricSpeed_VALUE = 10;
    /**
     * <code>kMetricTorque = 11;</code>
     */
    public static final int kMetricTorque_VALUE = 11;
    /**
     * <code>kMetricAngularVelocity = 12;</code>
     */
    public static final int kMetricAngularVelocity_VALUE = 12;
    /**
     * <code>kMetricGPSPosition = 13;</code>
     */
    public static final int kMetricGPSPosition_VALUE = 13;
    /**
     * <code>kMetricGPSQOS = 14;</code>
     */
    public static final int kMetricGPSQOS_VALUE = 14;
    /**
     * <code>kMetricBarometer = 15;</code>
     */
    public static final int kMetricBarometer_VALUE = 15;
    /**
     * <code>kMetricTemperature = 16;</code>
     */
    public static final int kMetricTemperature_VALUE = 16;
    /**
     * <code>kMetricBatterySoc = 17;</code>
     */
    public static final int kMetricBatterySoc_VALUE = 17;
    /**
     * <code>kMetricDistance = 18;</code>
     */
    public static final int kMetricDistance_VALUE = 18;
    /**
     * <code>kMetricDuration = 19;</code>
     */
    public static final int kMetricDuration_VALUE = 19;
    /**
     * <code>kMetricElevation = 20;</code>
     */
    public static final int kMetricElevation_VALUE = 20;
    /**
     * <code>kMetricAscent = 21;</code>
     */
    public static final int kMetricAscent_VALUE = 21;
    /**
     * <code>kMetricGrade = 22;</code>
     */
    public static final int kMetricGrade_VALUE = 22;
    /**
     * <code>kMetricTSS = 23;</code>
     */
    public static final int kMetricTSS_VALUE = 23;
    /**
     * <code>kMetricLap = 24;</code>
     */
    public static final int kMetricLap_VALUE = 24;
    /**
     * <code>kMetricAccel = 25;</code>
     */
    public static final int kMetricAccel_VALUE = 25;
    /**
     * <code>kMetricALS = 26;</code>
     */
    public static final int kMetricALS_VALUE = 26;
    /**
     * <code>kMetricCourseGrade = 27;</code>
     */
    public static final int kMetricCourseGrade_VALUE = 27;
    /**
     * <code>kMetricCourseMap = 28;</code>
     */
    public static final int kMetricCourseMap_VALUE = 28;
    /**
     * <code>kMetricLapNext = 29;</code>
     */
    public static final int kMetricLapNext_VALUE = 29;
    /**
     * <code>kMetricLapHistory = 30;</code>
     */
    public static final int kMetricLapHistory_VALUE = 30;
    /**
     * <code>kMetricHrmPercentMax = 31;</code>
     */
    public static final int kMetricHrmPercentMax_VALUE = 31;
    /**
     * <code>kMetricGPSHeading = 32;</code>
     */
    public static final int kMetricGPSHeading_VALUE = 32;
    /**
     * <code>kMetricGPSAltitude = 33;</code>
     */
    public static final int kMetricGPSAltitude_VALUE = 33;
    /**
     * <code>kMetricGPSSpeed = 34;</code>
     */
    public static final int kMetricGPSSpeed_VALUE = 34;
    /**
     * <code>kMetricGPSDistance = 35;</code>
     */
    public static final int kMetricGPSDistance_VALUE = 35;
    /**
     * <code>kMetricGPSOreintation = 36;</code>
     */
    public static final int kMetricGPSOreintation_VALUE = 36;
    /**
     * <code>kMetricVAM = 37;</code>
     */
    public static final int kMetricVAM_VALUE = 37;
    /**
     * <code>kMetricVersion = 38;</code>
     */
    public static final int kMetricVersion_VALUE = 38;
    /**
     * <code>kMetricPowerBle = 39;</code>
     */
    public static final int kMetricPowerBle_VALUE = 39;
    /**
     * <code>kMetricVerticalSpeed = 40;</code>
     */
    public static final int kMetricVerticalSpeed_VALUE = 40;
    /**
     * <code>kMetricPowerNormalized = 41;</code>
     */
    public static final int kMetricPowerNormalized_VALUE = 41;
    /**
     * <code>kMetricRideTime = 42;</code>
     */
    public static final int kMetricRideTime_VALUE = 42;
    /**
     * <code>kMetricLapStart = 43;</code>
     */
    public static final int kMetricLapStart_VALUE = 43;
    /**
     * <code>kMetricRidePause = 44;</code>
     */
    public static final int kMetricRidePause_VALUE = 44;
    /**
     * <code>kMetricRideResume = 45;</code>
     */
    public static final int kMetricRideResume_VALUE = 45;
    /**
     * <code>kMetricRideStart = 46;</code>
     */
    public static final int kMetricRideStart_VALUE = 46;
    /**
     * <code>kMetricRideEnd = 47;</code>
     */
    public static final int kMetricRideEnd_VALUE = 47;
    /**
     * <code>kMetricPowerCrank = 48;</code>
     */
    public static final int kMetricPowerCrank_VALUE = 48;
    /**
     * <code>kMetricPowerWheel = 49;</code>
     */
    public static final int kMetricPowerWheel_VALUE = 49;
    /**
     * <code>kMetricPowerCTF = 50;</code>
     */
    public static final int kMetricPowerCTF_VALUE = 50;
    /**
     * <code>kMetricPowerBasic = 51;</code>
     */
    public static final int kMetricPowerBasic_VALUE = 51;
    /**
     * <code>kMetricPedalStats = 52;</code>
     */
    public static final int kMetricPedalStats_VALUE = 52;
    /**
     * <code>kMetricPedalSmoothLeft = 53;</code>
     */
    public static final int kMetricPedalSmoothLeft_VALUE = 53;
    /**
     * <code>kMetricPedalSmoothRight = 54;</code>
     */
    public static final int kMetricPedalSmoothRight_VALUE = 54;
    /**
     * <code>kMetricPedalBalance = 55;</code>
     */
    public static final int kMetricPedalBalance_VALUE = 55;
    /**
     * <code>kMetricTorqueEffLeft = 56;</code>
     */
    public static final int kMetricTorqueEffLeft_VALUE = 56;
    /**
     * <code>kMetricTorqueEffRight = 57;</code>
     */
    public static final int kMetricTorqueEffRight_VALUE = 57;
    /**
     * <code>kMetricLapTime = 58;</code>
     */
    public static final int kMetricLapTime_VALUE = 58;
    /**
     * <code>kMetricPowerWattPerKilogram = 59;</code>
     */
    public static final int kMetricPowerWattPerKilogram_VALUE = 59;
    /**
     * <code>kMetricPowerEnergy = 60;</code>
     */
    public static final int kMetricPowerEnergy_VALUE = 60;
    /**
     * <code>kMetricHrmOperatingTime = 61;</code>
     */
    public static final int kMetricHrmOperatingTime_VALUE = 61;
    /**
     * <code>kMetricSensorSpeed = 62;</code>
     */
    public static final int kMetricSensorSpeed_VALUE = 62;
    /**
     * <code>kMetricSensorDistance = 63;</code>
     */
    public static final int kMetricSensorDistance_VALUE = 63;
    /**
     * <code>kMetricSensorCadence = 64;</code>
     */
    public static final int kMetricSensorCadence_VALUE = 64;
    /**
     * <code>kMetricPowerSpeed = 65;</code>
     */
    public static final int kMetricPowerSpeed_VALUE = 65;
    /**
     * <code>kMetricAntHeartRate = 66;</code>
     */
    public static final int kMetricAntHeartRate_VALUE = 66;
    /**
     * <code>kMetricBleHeartRate = 67;</code>
     */
    public static final int kMetricBleHeartRate_VALUE = 67;
    /**
     * <code>kMetricLapCount = 68;</code>
     */
    public static final int kMetricLapCount_VALUE = 68;
    /**
     * <code>kMetricDescent = 69;</code>
     */
    public static final int kMetricDescent_VALUE = 69;
    /**
     * <code>kMetricIntensityFactor = 70;</code>
     */
    public static final int kMetricIntensityFactor_VALUE = 70;
    /**
     * <code>kMetricPercentFTP = 71;</code>
     */
    public static final int kMetricPercentFTP_VALUE = 71;
    /**
     * <code>kMetricPedalBalanceL = 72;</code>
     */
    public static final int kMetricPedalBalanceL_VALUE = 72;
    /**
     * <code>kMetricPedalBalanceR = 73;</code>
     */
    public static final int kMetricPedalBalanceR_VALUE = 73;
    /**
     * <code>kMetricTimers = 74;</code>
     */
    public static final int kMetricTimers_VALUE = 74;
    /**
     * <code>kMetricHrmPercentFThr = 75;</code>
     */
    public static final int kMetricHrmPercentFThr_VALUE = 75;
    /**
     * <code>kMetricHrmPercentEff = 76;</code>
     */
    public static final int kMetricHrmPercentEff_VALUE = 76;
    /**
     * <code>kMetricHrmT_Score = 77;</code>
     */
    public static final int kMetricHrmT_Score_VALUE = 77;
    /**
     * <code>kMetricHrmBattery = 78;</code>
     */
    public static final int kMetricHrmBattery_VALUE = 78;
    /**
     * <code>kMetricBpwrBattery = 79;</code>
     */
    public static final int kMetricBpwrBattery_VALUE = 79;
    /**
     * <code>kMetricTimeOfDay = 80;</code>
     */
    public static final int kMetricTimeOfDay_VALUE = 80;
    /**
     * <code>kMetricGpsDateTime = 81;</code>
     */
    public static final int kMetricGpsDateTime_VALUE = 81;
    /**
     * <code>kMetricPedalBalanceDisplay = 82;</code>
     */
    public static final int kMetricPedalBalanceDisplay_VALUE = 82;
    /**
     * <code>kMetricTorqueEffDisplay = 83;</code>
     */
    public static final int kMetricTorqueEffDisplay_VALUE = 83;
    /**
     * <code>kMetricPedalSmoothDisplay = 84;</code>
     */
    public static final int kMetricPedalSmoothDisplay_VALUE = 84;
    /**
     * <code>kMetricTimeElapsed = 85;</code>
     */
    public static final int kMetricTimeElapsed_VALUE = 85;
    /**
     * <code>kMetricT_Score = 86;</code>
     */
    public static final int kMetricT_Score_VALUE = 86;
    /**
     * <code>kMetricAntCalibration = 87;</code>
     */
    public static final int kMetricAntCalibration_VALUE = 87;
    /**
     * <code>kMetricBleCalibration = 88;</code>
     */
    public static final int kMetricBleCalibration_VALUE = 88;
    /**
     * <code>kMetricShifterBattery = 89;</code>
     */
    public static final int kMetricShifterBattery_VALUE = 89;
    /**
     * <code>kMetricCurrentRearGear = 90;</code>
     */
    public static final int kMetricCurrentRearGear_VALUE = 90;
    /**
     * <code>kMetricCurrentFrontGear = 91;</code>
     */
    public static final int kMetricCurrentFrontGear_VALUE = 91;
    /**
     * <code>kMetricTimeInGear = 92;</code>
     */
    public static final int kMetricTimeInGear_VALUE = 92;
    /**
     * <code>kMetricNumberOfShifts = 93;</code>
     */
    public static final int kMetricNumberOfShifts_VALUE = 93;
    /**
     * <code>kMetricAntCrankParameters = 94;</code>
     */
    public static final int kMetricAntCrankParameters_VALUE = 94;
    /**
     * <code>kMetricAntAdvancedCapabilities = 95;</code>
     */
    public static final int kMetricAntAdvancedCapabilities_VALUE = 95;
    /**
     * <code>kMetricTotalCalories = 96;</code>
     */
    public static final int kMetricTotalCalories_VALUE = 96;
    /**
     * <code>kMetricUpcomingLaps = 97;</code>
     */
    public static final int kMetricUpcomingLaps_VALUE = 97;
    /**
     * <code>kMetricUpcomingText = 98;</code>
     */
    public static final int kMetricUpcomingText_VALUE = 98;
    /**
     * <code>kMetricTargetPower = 99;</code>
     */
    public static final int kMetricTargetPower_VALUE = 99;
    /**
     * <code>kMetricTargetCadence = 100;</code>
     */
    public static final int kMetricTargetCadence_VALUE = 100;
    /**
     * <code>kMetricTargetHR = 101;</code>
     */
    public static final int kMetricTargetHR_VALUE = 101;
    /**
     * <code>kMetricTargetRPE = 102;</code>
     */
    public static final int kMetricTargetRPE_VALUE = 102;
    /**
     * <code>kMetricPlannedLapTime = 103;</code>
     */
    public static final int kMetricPlannedLapTime_VALUE = 103;
    /**
     * <code>kMetricTimeLeftInLap = 104;</code>
     */
    public static final int kMetricTimeLeftInLap_VALUE = 104;
    /**
     * <code>kMetricBleBattery = 105;</code>
     */
    public static final int kMetricBleBattery_VALUE = 105;
    /**
     * <code>kMetricAntBattery = 106;</code>
     */
    public static final int kMetricAntBattery_VALUE = 106;
    /**
     * <code>kMetricWorkoutLap = 107;</code>
     */
    public static final int kMetricWorkoutLap_VALUE = 107;
    /**
     * <code>kMetricButtonEvent = 108;</code>
     */
    public static final int kMetricButtonEvent_VALUE = 108;
    /**
     * <code>kMetricPedalBalanceBle = 109;</code>
     */
    public static final int kMetricPedalBalanceBle_VALUE = 109;
    /**
     * <code>kMetricBleCrankParameters = 110;</code>
     */
    public static final int kMetricBleCrankParameters_VALUE = 110;
    /**
     * <code>kMetricPowerAdjusted = 111;</code>
     */
    public static final int kMetricPowerAdjusted_VALUE = 111;
    /**
     * <code>kMetricGPSPositionLon = 112;</code>
     */
    public static final int kMetricGPSPositionLon_VALUE = 112;
    /**
     * <code>kMetricGPSPositionLat = 113;</code>
     */
    public static final int kMetricGPSPositionLat_VALUE = 113;
    /**
     * <code>kMetricGPSQOSnSV = 114;</code>
     */
    public static final int kMetricGPSQOSnSV_VALUE = 114;
    /**
     * <code>kMetricGPSQOSMode = 115;</code>
     */
    public static final int kMetricGPSQOSMode_VALUE = 115;
    /**
     * <code>kMetricMuscleOxygen = 116;</code>
     */
    public static final int kMetricMuscleOxygen_VALUE = 116;
    /**
     * <code>kMetrictHB = 117;</code>
     */
    public static final int kMetrictHB_VALUE = 117;
    /**
     * <code>kMetricTimePedaling = 118;</code>
     */
    public static final int kMetricTimePedaling_VALUE = 118;
    /**
     * <code>kMetricTimeStanding = 119;</code>
     */
    public static final int kMetricTimeStanding_VALUE = 119;
    /**
     * <code>kMetricResistance = 120;</code>
     */
    public static final int kMetricResistance_VALUE = 120;
    /**
     * <code>kMetricAccumulatedPower = 121;</code>
     */
    public static final int kMetricAccumulatedPower_VALUE = 121;
    /**
     * <code>kMetricTHConcentration = 122;</code>
     */
    public static final int kMetricTHConcentration_VALUE = 122;
    /**
     * <code>kMetricTHPercent = 123;</code>
     */
    public static final int kMetricTHPercent_VALUE = 123;
    /**
     * <code>kMetricStandCount = 124;</code>
     */
    public static final int kMetricStandCount_VALUE = 124;
    /**
     * <code>kMetricTSSPerHour = 125;</code>
     */
    public static final int kMetricTSSPerHour_VALUE = 125;
    /**
     * <code>kMetricT_ScorePerHour = 126;</code>
     */
    public static final int kMetricT_ScorePerHour_VALUE = 126;
    /**
     * <code>kMetricCaloriesPerHour = 127;</code>
     */
    public static final int kMetricCaloriesPerHour_VALUE = 127;
    /**
     * <code>kMetricPowerEnergyPerHour = 128;</code>
     */
    public static final int kMetricPowerEnergyPerHour_VALUE = 128;
    /**
     * <code>kMetricWorkoutDuration = 129;</code>
     */
    public static final int kMetricWorkoutDuration_VALUE = 129;
    /**
     * <code>kMetricWorkoutTarget = 130;</code>
     */
    public static final int kMetricWorkoutTarget_VALUE = 130;
    /**
     * <code>kMetricAscentRemaining = 131;</code>
     */
    public static final int kMetricAscentRemaining_VALUE = 131;
    /**
     * <code>kMetricMap = 132;</code>
     */
    public static final int kMetricMap_VALUE = 132;
    /**
     * <code>kMetricElevationProfile = 133;</code>
     */
    public static final int kMetricElevationProfile_VALUE = 133;
    /**
     * <code>kMetricCueSheet = 134;</code>
     */
    public static final int kMetricCueSheet_VALUE = 134;
    /**
     * <code>kMetricWorkoutTargetSecondary = 135;</code>
     */
    public static final int kMetricWorkoutTargetSecondary_VALUE = 135;
    /**
     * <code>kMetricWorkoutIntensity = 136;</code>
     */
    public static final int kMetricWorkoutIntensity_VALUE = 136;
    /**
     * <code>kMetricDistanceToNext = 137;</code>
     */
    public static final int kMetricDistanceToNext_VALUE = 137;
    /**
     * <code>kMetricDistanceToEnd = 138;</code>
     */
    public static final int kMetricDistanceToEnd_VALUE = 138;
    /**
     * <code>kMetricAscentToNext = 139;</code>
     */
    public static final int kMetricAscentToNext_VALUE = 139;
    /**
     * <code>kMetricAscentToEnd = 140;</code>
     */
    public static final int kMetricAscentToEnd_VALUE = 140;
    /**
     * <code>kMetricOffCourse = 141;</code>
     */
    public static final int kMetricOffCourse_VALUE = 141;
    /**
     * <code>kMetricCompliance = 142;</code>
     */
    public static final int kMetricCompliance_VALUE = 142;
    /**
     * <code>kMetricNextStep = 143;</code>
     */
    public static final int kMetricNextStep_VALUE = 143;
    /**
     * <code>kMetricPreviousStep = 144;</code>
     */
    public static final int kMetricPreviousStep_VALUE = 144;
    /**
     * <code>kMetricPowerEffortBarVertical = 145;</code>
     */
    public static final int kMetricPowerEffortBarVertical_VALUE = 145;
    /**
     * <code>kMetricPowerEffortBarHorizontal = 146;</code>
     */
    public static final int kMetricPowerEffortBarHorizontal_VALUE = 146;
    /**
     * <code>kMetricHeartRateEffortBarVertical = 147;</code>
     */
    public static final int kMetricHeartRateEffortBarVertical_VALUE = 147;
    /**
     * <code>kMetricHeartRateEffortBarHorizontal = 148;</code>
     */
    public static final int kMetricHeartRateEffortBarHorizontal_VALUE = 148;
    /**
     * <code>kMetricWorkoutChart = 149;</code>
     */
    public static final int kMetricWorkoutChart_VALUE = 149;
    /**
     * <code>kMetricStepsSheet = 150;</code>
     */
    public static final int kMetricStepsSheet_VALUE = 150;
    /**
     * <code>kMetricAntError = 151;</code>
     */
    public static final int kMetricAntError_VALUE = 151;
    /**
     * <code>kMetricColorWheelPower = 152;</code>
     */
    public static final int kMetricColorWheelPower_VALUE = 152;
    /**
     * <code>kMetricColorWheelPowerZone = 153;</code>
     */
    public static final int kMetricColorWheelPowerZone_VALUE = 153;
    /**
     * <code>kMetricColorWheelHeartRate = 154;</code>
     */
    public static final int kMetricColorWheelHeartRate_VALUE = 154;
    /**
     * <code>kMetricColorWheelHeartRateZone = 155;</code>
     */
    public static final int kMetricColorWheelHeartRateZone_VALUE = 155;
    /**
     * <code>kMetricNavigation = 156;</code>
     */
    public static final int kMetricNavigation_VALUE = 156;
    /**
     * <code>kMetricWorkoutSteps = 157;</code>
     */
    public static final int kMetricWorkoutSteps_VALUE = 157;
    /**
     * <code>kMetricCue = 158;</code>
     */
    public static final int kMetricCue_VALUE = 158;
    /**
     * <code>kMetricTrainer = 159;</code>
     */
    public static final int kMetricTrainer_VALUE = 159;
    /**
     * <code>kMetricGraphPower = 160;</code>
     */
    public static final int kMetricGraphPower_VALUE = 160;
    /**
     * <code>kMetricGraphHeartRate = 161;</code>
     */
    public static final int kMetricGraphHeartRate_VALUE = 161;
    /**
     * <code>kMetricGraphSpeed = 162;</code>
     */
    public static final int kMetricGraphSpeed_VALUE = 162;
    /**
     * <code>kMetricGraphCadence = 163;</code>
     */
    public static final int kMetricGraphCadence_VALUE = 163;
    /**
     * <code>kMetricGraphElevation = 164;</code>
     */
    public static final int kMetricGraphElevation_VALUE = 164;
    /**
     * <code>kMetricGraphElevationData = 165;</code>
     */
    public static final int kMetricGraphElevationData_VALUE = 165;


    /**
     * Returns the stored wire number unchanged; kMetricHeartRate yields 4 and
     * kMetricGraphElevationData yields 165.
     */
    public final int getNumber() {
      // UNRECOGNIZED has no real number, and handing back its -1 would let an invalid value reach
      // serialization. The method throws IllegalArgumentException instead, so code that may hold
      // the sentinel must test for it before calling.
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Metric valueOf(int value) {
      // Delegates straight to forNumber, so it shares forNumber's null result for unknown numbers.
      // The name also overloads valueOf(EnumValueDescriptor) below and the valueOf(String) that
      // every Java enum receives, so the static argument type decides which one runs.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Metric forNumber(int value) {
      // Maps a wire number to its constant through a direct switch over 0..165. forNumber(22)
      // returns kMetricGrade. Numbers outside that range, such as 166, -1 or Integer.MAX_VALUE,
      // fall to the default, so callers that decode received or stored numbers get null there, not
      // UNRECOGNIZED.
      switch (value) {
        case 0: return kMetricNone;
        case 1: return kMetricCadence;
        case 2: return kMetricCalories;
        case 3: return kMetricKilojoules;
        case 4: return kMetricHeartRate;
        case 5: return kMetricHeartRateZone;
        case 6: return kMetricPedalBalanceUnknown;
        case 7: return kMetricMovement;
        case 8: return kMetricPower;
        case 9: return kMetricPowerZone;
        case 10: return kMetricSpeed;
        case 11: return kMetricTorque;
        case 12: return kMetricAngularVelocity;
        case 13: return kMetricGPSPosition;
        case 14: return kMetricGPSQOS;
        case 15: return kMetricBarometer;
        case 16: return kMetricTemperature;
        case 17: return kMetricBatterySoc;
        case 18: return kMetricDistance;
        case 19: return kMetricDuration;
        case 20: return kMetricElevation;
        case 21: return kMetricAscent;
        case 22: return kMetricGrade;
        case 23: return kMetricTSS;
        case 24: return kMetricLap;
        case 25: return kMetricAccel;
        case 26: return kMetricALS;
        case 27: return kMetricCourseGrade;
        case 28: return kMetricCourseMap;
        case 29: return kMetricLapNext;
        case 30: return kMetricLapHistory;
        case 31: return kMetricHrmPercentMax;
        case 32: return kMetricGPSHeading;
        case 33: return kMetricGPSAltitude;
        case 34: return kMetricGPSSpeed;
        case 35: return kMetricGPSDistance;
        case 36: return kMetricGPSOreintation;
        case 37: return kMetricVAM;
        case 38: return kMetricVersion;
        case 39: return kMetricPowerBle;
        case 40: return kMetricVerticalSpeed;
        case 41: return kMetricPowerNormalized;
        case 42: return kMetricRideTime;
        case 43: return kMetricLapStart;
        case 44: return kMetricRidePause;
        case 45: return kMetricRideResume;
        case 46: return kMetricRideStart;
        case 47: return kMetricRideEnd;
        case 48: return kMetricPowerCrank;
        case 49: return kMetricPowerWheel;
        case 50: return kMetricPowerCTF;
        case 51: return kMetricPowerBasic;
        case 52: return kMetricPedalStats;
        case 53: return kMetricPedalSmoothLeft;
        case 54: return kMetricPedalSmoothRight;
        case 55: return kMetricPedalBalance;
        case 56: return kMetricTorqueEffLeft;
        case 57: return kMetricTorqueEffRight;
        case 58: return kMetricLapTime;
        case 59: return kMetricPowerWattPerKilogram;
        case 60: return kMetricPowerEnergy;
        case 61: return kMetricHrmOperatingTime;
        case 62: return kMetricSensorSpeed;
        case 63: return kMetricSensorDistance;
        case 64: return kMetricSensorCadence;
        case 65: return kMetricPowerSpeed;
        case 66: return kMetricAntHeartRate;
        case 67: return kMetricBleHeartRate;
        case 68: return kMetricLapCount;
        case 69: return kMetricDescent;
        case 70: return kMetricIntensityFactor;
        case 71: return kMetricPercentFTP;
        case 72: return kMetricPedalBalanceL;
        case 73: return kMetricPedalBalanceR;
        case 74: return kMetricTimers;
        case 75: return kMetricHrmPercentFThr;
        case 76: return kMetricHrmPercentEff;
        case 77: return kMetricHrmT_Score;
        case 78: return kMetricHrmBattery;
        case 79: return kMetricBpwrBattery;
        case 80: return kMetricTimeOfDay;
        case 81: return kMetricGpsDateTime;
        case 82: return kMetricPedalBalanceDisplay;
        case 83: return kMetricTorqueEffDisplay;
        case 84: return kMetricPedalSmoothDisplay;
        case 85: return kMetricTimeElapsed;
        case 86: return kMetricT_Score;
        case 87: return kMetricAntCalibration;
        case 88: return kMetricBleCalibration;
        case 89: return kMetricShifterBattery;
        case 90: return kMetricCurrentRearGear;
        case 91: return kMetricCurrentFrontGear;
        case 92: return kMetricTimeInGear;
        case 93: return kMetricNumberOfShifts;
        case 94: return kMetricAntCrankParameters;
        case 95: return kMetricAntAdvancedCapabilities;
        case 96: return kMetricTotalCalories;
        case 97: return kMetricUpcomingLaps;
        case 98: return kMetricUpcomingText;
        case 99: return kMetricTargetPower;
        case 100: return kMetricTargetCadence;
        case 101: return kMetricTargetHR;
        case 102: return kMetricTargetRPE;
        case 103: return kMetricPlannedLapTime;
        case 104: return kMetricTimeLeftInLap;
        case 105: return kMetricBleBattery;
        case 106: return kMetricAntBattery;
        case 107: return kMetricWorkoutLap;
        case 108: return kMetricButtonEvent;
        case 109: return kMetricPedalBalanceBle;
        case 110: return kMetricBleCrankParameters;
        case 111: return kMetricPowerAdjusted;
        case 112: return kMetricGPSPositionLon;
        case 113: return kMetricGPSPositionLat;
        case 114: return kMetricGPSQOSnSV;
        case 115: return kMetricGPSQOSMode;
        case 116: return kMetricMuscleOxygen;
        case 117: return kMetrictHB;
        case 118: return kMetricTimePedaling;
        case 119: return kMetricTimeStanding;
        case 120: return kMetricResistance;
        case 121: return kMetricAccumulatedPower;
        case 122: return kMetricTHConcentration;
        case 123: return kMetricTHPercent;
        case 124: return kMetricStandCount;
        case 125: return kMetricTSSPerHour;
        case 126: return kMetricT_ScorePerHour;
        case 127: return kMetricCaloriesPerHour;
        case 128: return kMetricPowerEnergyPerHour;
        case 129: return kMetricWorkoutDuration;
        case 130: return kMetricWorkoutTarget;
        case 131: return kMetricAscentRemaining;
        case 132: return kMetricMap;
        case 133: return kMetricElevationProfile;
        case 134: return kMetricCueSheet;
        case 135: return kMetricWorkoutTargetSecondary;
        case 136: return kMetricWorkoutIntensity;
        case 137: return kMetricDistanceToNext;
        case 138: return kMetricDistanceToEnd;
        case 139: return kMetricAscentToNext;
        case 140: return kMetricAscentToEnd;
        case 141: return kMetricOffCourse;
        case 142: return kMetricCompliance;
        case 143: return kMetricNextStep;
        case 144: return kMetricPreviousStep;
        case 145: return kMetricPowerEffortBarVertical;
        case 146: return kMetricPowerEffortBarHorizontal;
        case 147: return kMetricHeartRateEffortBarVertical;
        case 148: return kMetricHeartRateEffortBarHorizontal;
        case 149: return kMetricWorkoutChart;
        case 150: return kMetricStepsSheet;
        case 151: return kMetricAntError;
        case 152: return kMetricColorWheelPower;
        case 153: return kMetricColorWheelPowerZone;
        case 154: return kMetricColorWheelHeartRate;
        case 155: return kMetricColorWheelHeartRateZone;
        case 156: return kMetricNavigation;
        case 157: return kMetricWorkoutSteps;
        case 158: return kMetricCue;
        case 159: return kMetricTrainer;
        case 160: return kMetricGraphPower;
        case 161: return kMetricGraphHeartRate;
        case 162: return kMetricGraphSpeed;
        case 163: return kMetricGraphCadence;
        case 164: return kMetricGraphElevation;
        case 165: return kMetricGraphElevationData;
        // An unknown number is reported as null rather than as the sentinel. The EnumLiteMap
        // adapter below passes this null on unchanged, so the library and direct callers see the
        // same answer for an unknown number.
        default: return null;
      }
    }

    /**
     * Returns the one static adapter instance; repeated calls hand back the same object, so
     * callers may cache it or compare it by identity.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Metric>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Adapter implementing the protobuf library's EnumLiteMap, which lets library code resolve
     * numbers without knowing the concrete enum type. It is created once while Metric initializes
     * and holds no state of its own, so it can be shared freely between threads.
     */
    public static final com.google.protobuf.Internal.EnumLiteMap<
        Metric> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Metric>() {

            // Resolves a number for library code by deferring entirely to forNumber.
            public Metric findValueByNumber(int number) {
              // Pure delegation: findValueByNumber(8) gives kMetricPower, and
              // findValueByNumber(200) gives null.
              return Metric.forNumber(number);
            }
          };

    /**
     * Returns reflection metadata for this constant by its position in the enum type's value list.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // ordinal() indexes the descriptor's value list. This holds only while the constants are
      // declared in the same order as the descriptor lists its values. Example: kMetricSpeed has
      // ordinal 10, so it reads entry 10 of getValues().
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance form of the static getDescriptor, so code that holds only a constant can reach the
     * enum type's metadata; it returns the same object for every Metric constant.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Resolves the Metric enum type from the shared file descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes position 0 of the file's enum types; Metric, Span, Unit, Category and Operation use
      // positions 0 to 4 in that order, which must track the order of enums in the serialized
      // data. Calling the outer class's static getDescriptor initializes the outer class, so the
      // descriptor exists before it is read.
      return com.drabetec.dash2.protobuf.MetricOuterClass.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached result of values(). Java returns a fresh copy of the constant array on each values()
     * call, so holding one avoids a copy on every descriptor lookup below. It has 167 entries
     * including UNRECOGNIZED, and index i holds the constant whose ordinal is i.
     */
    public static final Metric[] VALUES = values();

    /**
     * Converts a value descriptor back into a constant, checking first that the descriptor belongs
     * to this enum type.
     */
    public static Metric valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity comparison on the enum type: a value descriptor taken from Span, Unit or any
      // other enum is rejected here, even if its index would fall in range, rather than being
      // mapped to an unrelated Metric constant.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // A descriptor index of -1 has no slot in VALUES. Answering with the sentinel keeps it from
      // being used as an array index, which would throw ArrayIndexOutOfBoundsException.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Uses the descriptor's position as the ordinal, so VALUES order must match descriptor
      // order. A descriptor at index 24 yields kMetricLap.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number fixed at construction, -1 only for UNRECOGNIZED. Because the field is public,
     * code can read it directly without the exception that getNumber throws for the sentinel.
     */
    public final int value;

    /**
     * Runs once per constant during Metric's class initialization and records the number given in
     * the constant list; enum constructors are implicitly private, so no other values can be
     * created.
     */
    private Metric(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:dash.protobuf.Metric)
  }

  /**
   * Wire enum of 17 named spans numbered 0 through 16 with no gaps, plus UNRECOGNIZED, built the
   * same way as Metric. Ordinal equals number for each named span, so kSpanLap is 10 both ways.
   * kSpan1Second is declared after kSpanLastLap, so it takes number 13 and ordinal 13, and its
   * descriptor entry comes after kSpanLastLap's, not next to kSpan3Seconds.
   */
  public enum Span
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>kSpanNone = 0;</code>
     */
    kSpanNone(0),
    /**
     * <code>kSpanInstant = 1;</code>
     */
    kSpanInstant(1),
    /**
     * <code>kSpan3Seconds = 2;</code>
     */
    kSpan3Seconds(2),
    /**
     * <code>kSpan10Seconds = 3;</code>
     */
    kSpan10Seconds(3),
    /**
     * <code>kSpan30Seconds = 4;</code>
     */
    kSpan30Seconds(4),
    /**
     * <code>kSpan1Minute = 5;</code>
     */
    kSpan1Minute(5),
    /**
     * <code>kSpan5Minutes = 6;</code>
     */
    kSpan5Minutes(6),
    /**
     * <code>kSpan10Minutes = 7;</code>
     */
    kSpan10Minutes(7),
    /**
     * <code>kSpan20Minutes = 8;</code>
     */
    kSpan20Minutes(8),
    /**
     * <code>kSpan1Hour = 9;</code>
     */
    kSpan1Hour(9),
    /**
     * <code>kSpanLap = 10;</code>
     */
    kSpanLap(10),
    /**
     * <code>kSpanRide = 11;</code>
     */
    kSpanRide(11),
    /**
     * <code>kSpanLastLap = 12;</code>
     */
    kSpanLastLap(12),
    /**
     * <code>kSpan1Second = 13;</code>
     */
    kSpan1Second(13),
    /**
     * <code>kSpanShort = 14;</code>
     */
    kSpanShort(14),
    /**
     * <code>kSpanMedium = 15;</code>
     */
    kSpanMedium(15),
    /**
     * <code>kSpanLong = 16;</code>
     */
    kSpanLong(16),
    /**
     * Sentinel with ordinal 17, placed after every named span so that each named span keeps an
     * ordinal equal to its number.
     */
    UNRECOGNIZED(-1),
    /**
     * Closes the constant list. The _VALUE ints below repeat the numbers 0..16 as compile-time
     * constants that can label cases in a switch over a raw int.
     */
    ;

    /**
     * <code>kSpanNone = 0;</code>
     */
    public static final int kSpanNone_VALUE = 0;
    /**
     * <code>kSpanInstant = 1;</code>
     */
    public static final int kSpanInstant_VALUE = 1;
    /**
     * <code>kSpan3Seconds = 2;</code>
     */
    public static final int kSpan3Seconds_VALUE = 2;
    /**
     * <code>kSpan10Seconds = 3;</code>
     */
    public static final int kSpan10Seconds_VALUE = 3;
    /**
     * <code>kSpan30Seconds = 4;</code>
     */
    public static final int kSpan30Seconds_VALUE = 4;
    /**
     * <code>kSpan1Minute = 5;</code>
     */
    public static final int kSpan1Minute_VALUE = 5;
    /**
     * <code>kSpan5Minutes = 6;</code>
     */
    public static final int kSpan5Minutes_VALUE = 6;
    /**
     * <code>kSpan10Minutes = 7;</code>
     */
    public static final int kSpan10Minutes_VALUE = 7;
    /**
     * <code>kSpan20Minutes = 8;</code>
     */
    public static final int kSpan20Minutes_VALUE = 8;
    /**
     * <code>kSpan1Hour = 9;</code>
     */
    public static final int kSpan1Hour_VALUE = 9;
    /**
     * <code>kSpanLap = 10;</code>
     */
    public static final int kSpanLap_VALUE = 10;
    /**
     * <code>kSpanRide = 11;</code>
     */
    public static final int kSpanRide_VALUE = 11;
    /**
     * <code>kSpanLastLap = 12;</code>
     */
    public static final int kSpanLastLap_VALUE = 12;
    /**
     * <code>kSpan1Second = 13;</code>
     */
    public static final int kSpan1Second_VALUE = 13;
    /**
     * <code>kSpanShort = 14;</code>
     */
    public static final int kSpanShort_VALUE = 14;
    /**
     * <code>kSpanMedium = 15;</code>
     */
    public static final int kSpanMedium_VALUE = 15;
    /**
     * <code>kSpanLong = 16;</code>
     */
    public static final int kSpanLong_VALUE = 16;


    /**
     * Returns the stored number, for example 2 for kSpan3Seconds. It throws for UNRECOGNIZED
     * because -1 is not a legal wire number for a span.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Span valueOf(int value) {
      // Deprecated alias of forNumber that yields the same constant, or null for unknown numbers.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Span forNumber(int value) {
      // Switch from wire number to constant; only 0..16 resolve. forNumber(16) gives kSpanLong,
      // while forNumber(17) or any negative number falls to the default.
      switch (value) {
        case 0: return kSpanNone;
        case 1: return kSpanInstant;
        case 2: return kSpan3Seconds;
        case 3: return kSpan10Seconds;
        case 4: return kSpan30Seconds;
        case 5: return kSpan1Minute;
        case 6: return kSpan5Minutes;
        case 7: return kSpan10Minutes;
        case 8: return kSpan20Minutes;
        case 9: return kSpan1Hour;
        case 10: return kSpanLap;
        case 11: return kSpanRide;
        case 12: return kSpanLastLap;
        case 13: return kSpan1Second;
        case 14: return kSpanShort;
        case 15: return kSpanMedium;
        case 16: return kSpanLong;
        // Unknown numbers give null, not UNRECOGNIZED, so code that decodes span numbers must
        // handle null before dereferencing.
        default: return null;
      }
    }

    /**
     * Returns the single static EnumLiteMap for Span, the same instance on each call.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Span>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless number-lookup adapter that the protobuf library uses for Span, created once when
     * Span initializes.
     */
    public static final com.google.protobuf.Internal.EnumLiteMap<
        Span> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Span>() {

            // Delegates to forNumber: findValueByNumber(11) gives kSpanRide, and
            // findValueByNumber(40) gives null.
            public Span findValueByNumber(int number) {
              return Span.forNumber(number);
            }
          };

    /**
     * Reflection metadata for this span, found by ordinal.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Reads the Span value list at this constant's ordinal, so kSpanRide, with ordinal 11, reads
      // entry 11; correct only while declaration order matches descriptor order.
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance access to Span's type descriptor; the same object is returned for every Span
     * constant.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Resolves the Span enum type from the shared file descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Span is the second enum type of the file, so it reads position 1; changing the enum order
      // in the serialized data would require changing this index.
      return com.drabetec.dash2.protobuf.MetricOuterClass.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * Cached values() array of 18 entries, indexed by ordinal, used by
     * valueOf(EnumValueDescriptor) so that no new array is cloned per lookup.
     */
    public static final Span[] VALUES = values();

    /**
     * Maps a Span value descriptor back to its constant, after rejecting descriptors that belong
     * to other enum types.
     */
    public static Span valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity test on the type: a descriptor from Unit or Metric fails here with
      // IllegalArgumentException instead of being read as a span.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // A descriptor index of -1 maps to the sentinel instead of reaching the array lookup, where
      // it would throw.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Descriptor position equals ordinal, so index 12 yields kSpanLastLap and index 13 yields
      // kSpan1Second.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number stored by the constructor; -1 only for UNRECOGNIZED. Reading it directly avoids
     * getNumber's exception for the sentinel.
     */
    public final int value;

    /**
     * Called once per constant during Span's class initialization with the number given in the
     * constant list.
     */
    private Span(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:dash.protobuf.Span)
  }

  /**
   * Wire enum of 62 named units numbered 0 through 61 with no gaps, plus UNRECOGNIZED at ordinal
   * 62. Ordinal equals number for each named unit, so kUnitWatt is 29 both ways. Adding a unit
   * means using number 62, declaring it after kUnitUserSelected and before UNRECOGNIZED, and
   * adding a switch case and a _VALUE constant; the serialized descriptor must list it too, or
   * getValueDescriptor would index past the listed values.
   */
  public enum Unit
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>kUnitNone = 0;</code>
     */
    kUnitNone(0),
    /**
     * <code>kUnitMPH = 1;</code>
     */
    kUnitMPH(1),
    /**
     * <code>kUnitDegrees = 2;</code>
     */
    kUnitDegrees(2),
    /**
     * <code>kUnitRadians = 3;</code>
     */
    kUnitRadians(3),
    /**
     * <code>kUnitNm = 4;</code>
     */
    kUnitNm(4),
    /**
     * <code>kUnitGPSQOSMode = 5;</code>
     */
    kUnitGPSQOSMode(5),
    /**
     * <code>kUnitGPSQOSnSV = 6;</code>
     */
    kUnitGPSQOSnSV(6),
    /**
     * <code>kUnitGPSLat = 7;</code>
     */
    kUnitGPSLat(7),
    /**
     * <code>kUnitGPSLon = 8;</code>
     */
    kUnitGPSLon(8),
    /**
     * <code>kUnitHPA = 9;</code>
     */
    kUnitHPA(9),
    /**
     * <code>kUnitC = 10;</code>
     */
    kUnitC(10),
    /**
     * <code>kUnitPercent = 11;</code>
     */
    kUnitPercent(11),
    /**
     * <code>kUnitSeconds = 12;</code>
     */
    kUnitSeconds(12),
    /**
     * <code>kUnitMilliseconds = 13;</code>
     */
    kUnitMilliseconds(13),
    /**
     * <code>kUnitFeet = 14;</code>
     */
    kUnitFeet(14),
    /**
     * <code>kUnitMiles = 15;</code>
     */
    kUnitMiles(15),
    /**
     * <code>kUnitCompassPoints = 16;</code>
     */
    kUnitCompassPoints(16),
    /**
     * <code>kUnitLap = 17;</code>
     */
    kUnitLap(17),
    /**
     * <code>kUnitmV = 18;</code>
     */
    kUnitmV(18),
    /**
     * <code>kUnitKPH = 19;</code>
     */
    kUnitKPH(19),
    /**
     * <code>kUnitKilometers = 20;</code>
     */
    kUnitKilometers(20),
    /**
     * <code>kUnitMeter = 21;</code>
     */
    kUnitMeter(21),
    /**
     * <code>kUnitVAM = 22;</code>
     */
    kUnitVAM(22),
    /**
     * <code>kUnitVAM_UP = 23;</code>
     */
    kUnitVAM_UP(23),
    /**
     * <code>kUnitF = 24;</code>
     */
    kUnitF(24),
    /**
     * <code>kUnitVolts = 25;</code>
     */
    kUnitVolts(25),
    /**
     * <code>kUnitFperS = 26;</code>
     */
    kUnitFperS(26),
    /**
     * <code>kUnitMperS = 27;</code>
     */
    kUnitMperS(27),
    /**
     * <code>kUnitGperdL = 28;</code>
     */
    kUnitGperdL(28),
    /**
     * <code>kUnitWatt = 29;</code>
     */
    kUnitWatt(29),
    /**
     * <code>kUnitLRBalance = 30;</code>
     */
    kUnitLRBalance(30),
    /**
     * <code>kUnitPwrZone = 31;</code>
     */
    kUnitPwrZone(31),
    /**
     * <code>kUnitWperKg = 32;</code>
     */
    kUnitWperKg(32),
    /**
     * <code>kUnitWperLb = 33;</code>
     */
    kUnitWperLb(33),
    /**
     * <code>kUnitPedalSmooth = 34;</code>
     */
    kUnitPedalSmooth(34),
    /**
     * <code>kUnitTqrEff = 35;</code>
     */
    kUnitTqrEff(35),
    /**
     * <code>kUnitNP = 36;</code>
     */
    kUnitNP(36),
    /**
     * <code>kUnitAdjWatts = 37;</code>
     */
    kUnitAdjWatts(37),
    /**
     * <code>kUnitIF = 38;</code>
     */
    kUnitIF(38),
    /**
     * <code>kUnitPwrTSS = 39;</code>
     */
    kUnitPwrTSS(39),
    /**
     * <code>kUnitPwrTSc = 40;</code>
     */
    kUnitPwrTSc(40),
    /**
     * <code>kUnitKilojoules = 41;</code>
     */
    kUnitKilojoules(41),
    /**
     * <code>kUnitPercentFtp = 42;</code>
     */
    kUnitPercentFtp(42),
    /**
     * <code>kUnitCalorie = 43;</code>
     */
    kUnitCalorie(43),
    /**
     * <code>kUnitPwrBattery = 44;</code>
     */
    kUnitPwrBattery(44),
    /**
     * <code>kUnitBPM = 45;</code>
     */
    kUnitBPM(45),
    /**
     * <code>kUnitFThr = 46;</code>
     */
    kUnitFThr(46),
    /**
     * <code>kUnitHrZone = 47;</code>
     */
    kUnitHrZone(47),
    /**
     * <code>kUnitHrPEff = 48;</code>
     */
    kUnitHrPEff(48),
    /**
     * <code>kUnitHrTSS = 49;</code>
     */
    kUnitHrTSS(49),
    /**
     * <code>kUnitHrTSc = 50;</code>
     */
    kUnitHrTSc(50),
    /**
     * <code>kUnitHrBattery = 51;</code>
     */
    kUnitHrBattery(51),
    /**
     * <code>kUnitTimeElapsed = 52;</code>
     */
    kUnitTimeElapsed(52),
    /**
     * <code>kUnitRPM = 53;</code>
     */
    kUnitRPM(53),
    /**
     * <code>kUnitTimePdl = 54;</code>
     */
    kUnitTimePdl(54),
    /**
     * <code>kUnitTimeCst = 55;</code>
     */
    kUnitTimeCst(55),
    /**
     * <code>kUnitShiftBat = 56;</code>
     */
    kUnitShiftBat(56),
    /**
     * <code>kUnitSysBat = 57;</code>
     */
    kUnitSysBat(57),
    /**
     * <code>kUnitGPSAccuracy = 58;</code>
     */
    kUnitGPSAccuracy(58),
    /**
     * <code>kUnitSmO2 = 59;</code>
     */
    kUnitSmO2(59),
    /**
     * <code>kUnitHrmPercentMax = 60;</code>
     */
    kUnitHrmPercentMax(60),
    /**
     * <code>kUnitUserSelected = 61;</code>
     */
    kUnitUserSelected(61),
    /**
     * Sentinel with ordinal 62, last so that it leaves each named unit's ordinal equal to its
     * number.
     */
    UNRECOGNIZED(-1),
    /**
     * Closes the constant list. The _VALUE ints below restate 0..61 as compile-time constants for
     * switches over raw int values.
     */
    ;

    /**
     * <code>kUnitNone = 0;</code>
     */
    public static final int kUnitNone_VALUE = 0;
    /**
     * <code>kUnitMPH = 1;</code>
     */
    public static final int kUnitMPH_VALUE = 1;
    /**
     * <code>kUnitDegrees = 2;</code>
     */
    public static final int kUnitDegrees_VALUE = 2;
    /**
     * <code>kUnitRadians = 3;</code>
     */
    public static final int kUnitRadians_VALUE = 3;
    /**
     * <code>kUnitNm = 4;</code>
     */
    public static final int kUnitNm_VALUE = 4;
    /**
     * <code>kUnitGPSQOSMode = 5;</code>
     */
    public static final int kUnitGPSQOSMode_VALUE = 5;
    /**
     * <code>kUnitGPSQOSnSV = 6;</code>
     */
    public static final int kUnitGPSQOSnSV_VALUE = 6;
    /**
     * <code>kUnitGPSLat = 7;</code>
     */
    public static final int kUnitGPSLat_VALUE = 7;
    /**
     * <code>kUnitGPSLon = 8;</code>
     */
    public static final int kUnitGPSLon_VALUE = 8;
    /**
     * <code>kUnitHPA = 9;</code>
     */
    public static final int kUnitHPA_VALUE = 9;
    /**
     * <code>kUnitC = 10;</code>
     */
    public static final int kUnitC_VALUE = 10;
    /**
     * <code>kUnitPercent = 11;</code>
     */
    public static final int kUnitPercent_VALUE = 11;
    /**
     * <code>kUnitSeconds = 12;</code>
     */
    public static final int kUnitSeconds_VALUE = 12;
    /**
     * <code>kUnitMilliseconds = 13;</code>
     */
    public static final int kUnitMilliseconds_VALUE = 13;
    /**
     * <code>kUnitFeet = 14;</code>
     */
    public static final int kUnitFeet_VALUE = 14;
    /**
     * <code>kUnitMiles = 15;</code>
     */
    public static final int kUnitMiles_VALUE = 15;
    /**
     * <code>kUnitCompassPoints = 16;</code>
     */
    public static final int kUnitCompassPoints_VALUE = 16;
    /**
     * <code>kUnitLap = 17;</code>
     */
    public static final int kUnitLap_VALUE = 17;
    /**
     * <code>kUnitmV = 18;</code>
     */
    public static final int kUnitmV_VALUE = 18;
    /**
     * <code>kUnitKPH = 19;</code>
     */
    public static final int kUnitKPH_VALUE = 19;
    /**
     * <code>kUnitKilometers = 20;</code>
     */
    public static final int kUnitKilometers_VALUE = 20;
    /**
     * <code>kUnitMeter = 21;</code>
     */
    public static final int kUnitMeter_VALUE = 21;
    /**
     * <code>kUnitVAM = 22;</code>
     */
    public static final int kUnitVAM_VALUE = 22;
    /**
     * <code>kUnitVAM_UP = 23;</code>
     */
    public static final int kUnitVAM_UP_VALUE = 23;
    /**
     * <code>kUnitF = 24;</code>
     */
    public static final int kUnitF_VALUE = 24;
    /**
     * <code>kUnitVolts = 25;</code>
     */
    public static final int kUnitVolts_VALUE = 25;
    /**
     * <code>kUnitFperS = 26;</code>
     */
    public static final int kUnitFperS_VALUE = 26;
    /**
     * <code>kUnitMperS = 27;</code>
     */
    public static final int kUnitMperS_VALUE = 27;
    /**
     * <code>kUnitGperdL = 28;</code>
     */
    public static final int kUnitGperdL_VALUE = 28;
    /**
     * <code>kUnitWatt = 29;</code>
     */
    public static final int kUnitWatt_VALUE = 29;
    /**
     * <code>kUnitLRBalance = 30;</code>
     */
    public static final int kUnitLRBalance_VALUE = 30;
    /**
     * <code>kUnitPwrZone = 31;</code>
     */
    public static final int kUnitPwrZone_VALUE = 31;
    /**
     * <code>kUnitWperKg = 32;</code>
     */
    public static final int kUnitWperKg_VALUE = 32;
    /**
     * <code>kUnitWperLb = 33;</code>
     */
    public static final int kUnitWperLb_VALUE = 33;
    /**
     * <code>kUnitPedalSmooth = 34;</code>
     */
    public static final int kUnitPedalSmooth_VALUE = 34;
    /**
     * <code>kUnitTqrEff = 35;</code>
     */
    public static final int kUnitTqrEff_VALUE = 35;
    /**
     * <code>kUnitNP = 36;</code>
     */
    public static final int kUnitNP_VALUE = 36;
    /**
     * <code>kUnitAdjWatts = 37;</code>
     */
    public static final int kUnitAdjWatts_VALUE = 37;
    /**
     * <code>kUnitIF = 38;</code>
     */
    public static final int kUnitIF_VALUE = 38;
    /**
     * <code>kUnitPwrTSS = 39;</code>
     */
    public static final int kUnitPwrTSS_VALUE = 39;
    /**
     * <code>kUnitPwrTSc = 40;</code>
     */
    public static final int kUnitPwrTSc_VALUE = 40;
    /**
     * <code>kUnitKilojoules = 41;</code>
     */
    public static final int kUnitKilojoules_VALUE = 41;
    /**
     * <code>kUnitPercentFtp = 42;</code>
     */
    public static final int kUnitPercentFtp_VALUE = 42;
    /**
     * <code>kUnitCalorie = 43;</code>
     */
    public static final int kUnitCalorie_VALUE = 43;
    /**
     * <code>kUnitPwrBattery = 44;</code>
     */
    public static final int kUnitPwrBattery_VALUE = 44;
    /**
     * <code>kUnitBPM = 45;</code>
     */
    public static final int kUnitBPM_VALUE = 45;
    /**
     * <code>kUnitFThr = 46;</code>
     */
    public static final int kUnitFThr_VALUE = 46;
    /**
     * <code>kUnitHrZone = 47;</code>
     */
    public static final int kUnitHrZone_VALUE = 47;
    /**
     * <code>kUnitHrPEff = 48;</code>
     */
    public static final int kUnitHrPEff_VALUE = 48;
    /**
     * <code>kUnitHrTSS = 49;</code>
     */
    public static final int kUnitHrTSS_VALUE = 49;
    /**
     * <code>kUnitHrTSc = 50;</code>
     */
    public static final int kUnitHrTSc_VALUE = 50;
    /**
     * <code>kUnitHrBattery = 51;</code>
     */
    public static final int kUnitHrBattery_VALUE = 51;
    /**
     * <code>kUnitTimeElapsed = 52;</code>
     */
    public static final int kUnitTimeElapsed_VALUE = 52;
    /**
     * <code>kUnitRPM = 53;</code>
     */
    public static final int kUnitRPM_VALUE = 53;
    /**
     * <code>kUnitTimePdl = 54;</code>
     */
    public static final int kUnitTimePdl_VALUE = 54;
    /**
     * <code>kUnitTimeCst = 55;</code>
     */
    public static final int kUnitTimeCst_VALUE = 55;
    /**
     * <code>kUnitShiftBat = 56;</code>
     */
    public static final int kUnitShiftBat_VALUE = 56;
    /**
     * <code>kUnitSysBat = 57;</code>
     */
    public static final int kUnitSysBat_VALUE = 57;
    /**
     * <code>kUnitGPSAccuracy = 58;</code>
     */
    public static final int kUnitGPSAccuracy_VALUE = 58;
    /**
     * <code>kUnitSmO2 = 59;</code>
     */
    public static final int kUnitSmO2_VALUE = 59;
    /**
     * <code>kUnitHrmPercentMax = 60;</code>
     */
    public static final int kUnitHrmPercentMax_VALUE = 60;
    /**
     * <code>kUnitUserSelected = 61;</code>
     */
    public static final int kUnitUserSelected_VALUE = 61;


    /**
     * Returns the stored number, for example 45 for kUnitBPM or 0 for kUnitNone. It throws for
     * UNRECOGNIZED, whose -1 is not a legal wire number.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Unit valueOf(int value) {
      // Deprecated alias of forNumber, with the same null result for unknown numbers.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Unit forNumber(int value) {
      // Switch from wire number to constant over 0..61: forNumber(61) gives kUnitUserSelected, and
      // forNumber(62) falls to the default.
      switch (value) {
        case 0: return kUnitNone;
        case 1: return kUnitMPH;
        case 2: return kUnitDegrees;
        case 3: return kUnitRadians;
        case 4: return kUnitNm;
        case 5: return kUnitGPSQOSMode;
        case 6: return kUnitGPSQOSnSV;
        case 7: return kUnitGPSLat;
        case 8: return kUnitGPSLon;
        case 9: return kUnitHPA;
        case 10: return kUnitC;
        case 11: return kUnitPercent;
        case 12: return kUnitSeconds;
        case 13: return kUnitMilliseconds;
        case 14: return kUnitFeet;
        case 15: return kUnitMiles;
        case 16: return kUnitCompassPoints;
        case 17: return kUnitLap;
        case 18: return kUnitmV;
        case 19: return kUnitKPH;
        case 20: return kUnitKilometers;
        case 21: return kUnitMeter;
        case 22: return kUnitVAM;
        case 23: return kUnitVAM_UP;
        case 24: return kUnitF;
        case 25: return kUnitVolts;
        case 26: return kUnitFperS;
        case 27: return kUnitMperS;
        case 28: return kUnitGperdL;
        case 29: return kUnitWatt;
        case 30: return kUnitLRBalance;
        case 31: return kUnitPwrZone;
        case 32: return kUnitWperKg;
        case 33: return kUnitWperLb;
        case 34: return kUnitPedalSmooth;
        case 35: return kUnitTqrEff;
        case 36: return kUnitNP;
        case 37: return kUnitAdjWatts;
        case 38: return kUnitIF;
        case 39: return kUnitPwrTSS;
        case 40: return kUnitPwrTSc;
        case 41: return kUnitKilojoules;
        case 42: return kUnitPercentFtp;
        case 43: return kUnitCalorie;
        case 44: return kUnitPwrBattery;
        case 45: return kUnitBPM;
        case 46: return kUnitFThr;
        case 47: return kUnitHrZone;
        case 48: return kUnitHrPEff;
        case 49: return kUnitHrTSS;
        case 50: return kUnitHrTSc;
        case 51: return kUnitHrBattery;
        case 52: return kUnitTimeElapsed;
        case 53: return kUnitRPM;
        case 54: return kUnitTimePdl;
        case 55: return kUnitTimeCst;
        case 56: return kUnitShiftBat;
        case 57: return kUnitSysBat;
        case 58: return kUnitGPSAccuracy;
        case 59: return kUnitSmO2;
        case 60: return kUnitHrmPercentMax;
        case 61: return kUnitUserSelected;
        // Null rather than the sentinel marks an unknown unit number; callers must check for it
        // before use.
        default: return null;
      }
    }

    /**
     * Returns the shared static EnumLiteMap for Unit.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Unit>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless adapter, created once when Unit initializes, through which the protobuf library
     * resolves Unit numbers.
     */
    public static final com.google.protobuf.Internal.EnumLiteMap<
        Unit> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Unit>() {

            // Delegates to forNumber: findValueByNumber(21) gives kUnitMeter, and
            // findValueByNumber(-5) gives null.
            public Unit findValueByNumber(int number) {
              return Unit.forNumber(number);
            }
          };

    /**
     * Reflection metadata for this unit, looked up by ordinal.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Indexes the Unit value list by ordinal, so kUnitMeter, with ordinal 21, reads entry 21.
      // This depends on declaration order matching descriptor order.
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance access to Unit's type descriptor; every Unit constant returns the same object.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Resolves the Unit enum type from the shared file descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Unit is the third enum type of the file, so it reads position 2 of the file descriptor's
      // enum list.
      return com.drabetec.dash2.protobuf.MetricOuterClass.getDescriptor().getEnumTypes().get(2);
    }

    /**
     * Cached values() array of 63 entries, UNRECOGNIZED included, indexed by ordinal for
     * valueOf(EnumValueDescriptor).
     */
    public static final Unit[] VALUES = values();

    /**
     * Maps a Unit value descriptor back to its constant, after checking which enum type the
     * descriptor belongs to.
     */
    public static Unit valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity test on the type: descriptors from any other enum are refused with
      // IllegalArgumentException rather than being matched to a unit by index.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 has no slot in VALUES, so the sentinel is returned instead of an out-of-range
      // array access.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Descriptor position is the ordinal: index 45 yields kUnitBPM, and index 61 yields
      // kUnitUserSelected.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number set by the constructor, -1 only for UNRECOGNIZED. Unlike getNumber, reading it
     * never throws.
     */
    public final int value;

    /**
     * Runs once per constant while Unit initializes and stores the number from the constant list.
     */
    private Unit(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:dash.protobuf.Unit)
  }

  /**
   * Wire enum of 10 named categories numbered 0 through 9 with no gaps, plus UNRECOGNIZED at
   * ordinal 10. Ordinal equals number for each named category, so kCategoryWorkout is 5 both ways.
   * It follows the same conversion pattern as the other four enums in this file.
   */
  public enum Category
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>kCategoryNone = 0;</code>
     */
    kCategoryNone(0),
    /**
     * <code>kCategoryPower = 1;</code>
     */
    kCategoryPower(1),
    /**
     * <code>kCategoryHeartRate = 2;</code>
     */
    kCategoryHeartRate(2),
    /**
     * <code>kCategoryMovement = 3;</code>
     */
    kCategoryMovement(3),
    /**
     * <code>kCategoryTimeCadence = 4;</code>
     */
    kCategoryTimeCadence(4),
    /**
     * <code>kCategoryWorkout = 5;</code>
     */
    kCategoryWorkout(5),
    /**
     * <code>kCategoryWidget = 6;</code>
     */
    kCategoryWidget(6),
    /**
     * <code>kCategorySpecial = 7;</code>
     */
    kCategorySpecial(7),
    /**
     * <code>kCategoryShifting = 8;</code>
     */
    kCategoryShifting(8),
    /**
     * <code>kCategoryCourse = 9;</code>
     */
    kCategoryCourse(9),
    /**
     * Sentinel with ordinal 10, last so that the named categories keep ordinals equal to their
     * numbers.
     */
    UNRECOGNIZED(-1),
    /**
     * Closes the constant list. The _VALUE ints below repeat 0..9 as compile-time constants that
     * can label cases in a switch over a raw int.
     */
    ;

    /**
     * <code>kCategoryNone = 0;</code>
     */
    public static final int kCategoryNone_VALUE = 0;
    /**
     * <code>kCategoryPower = 1;</code>
     */
    public static final int kCategoryPower_VALUE = 1;
    /**
     * <code>kCategoryHeartRate = 2;</code>
     */
    public static final int kCategoryHeartRate_VALUE = 2;
    /**
     * <code>kCategoryMovement = 3;</code>
     */
    public static final int kCategoryMovement_VALUE = 3;
    /**
     * <code>kCategoryTimeCadence = 4;</code>
     */
    public static final int kCategoryTimeCadence_VALUE = 4;
    /**
     * <code>kCategoryWorkout = 5;</code>
     */
    public static final int kCategoryWorkout_VALUE = 5;
    /**
     * <code>kCategoryWidget = 6;</code>
     */
    public static final int kCategoryWidget_VALUE = 6;
    /**
     * <code>kCategorySpecial = 7;</code>
     */
    public static final int kCategorySpecial_VALUE = 7;
    /**
     * <code>kCategoryShifting = 8;</code>
     */
    public static final int kCategoryShifting_VALUE = 8;
    /**
     * <code>kCategoryCourse = 9;</code>
     */
    public static final int kCategoryCourse_VALUE = 9;


    /**
     * Returns the stored number, for example 8 for kCategoryShifting. It throws for UNRECOGNIZED
     * because -1 is not a legal category number.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Category valueOf(int value) {
      // Deprecated alias of forNumber; the same constant, or null for an unknown number.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Category forNumber(int value) {
      // Switch from wire number to category over 0..9: forNumber(9) gives kCategoryCourse, and
      // forNumber(10) falls to the default.
      switch (value) {
        case 0: return kCategoryNone;
        case 1: return kCategoryPower;
        case 2: return kCategoryHeartRate;
        case 3: return kCategoryMovement;
        case 4: return kCategoryTimeCadence;
        case 5: return kCategoryWorkout;
        case 6: return kCategoryWidget;
        case 7: return kCategorySpecial;
        case 8: return kCategoryShifting;
        case 9: return kCategoryCourse;
        // Null marks an unknown category number. This method never returns UNRECOGNIZED, so a null
        // check is the only way to detect that case.
        default: return null;
      }
    }

    /**
     * Returns the shared static EnumLiteMap for Category.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Category>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless adapter, created once when Category initializes, that lets the protobuf library
     * map numbers to Category constants.
     */
    public static final com.google.protobuf.Internal.EnumLiteMap<
        Category> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Category>() {

            // Delegates to forNumber: findValueByNumber(1) gives kCategoryPower, and
            // findValueByNumber(12) gives null.
            public Category findValueByNumber(int number) {
              return Category.forNumber(number);
            }
          };

    /**
     * Reflection metadata for this category, found by position.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Reads the Category value list at this constant's ordinal, so kCategoryWidget reads entry
      // 6. This is correct only while declaration order matches descriptor order.
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance access to Category's type descriptor, the same object for every Category constant.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Resolves the Category enum type from the shared file descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Category is the fourth enum type of the file, so it reads position 3 of the enum list.
      return com.drabetec.dash2.protobuf.MetricOuterClass.getDescriptor().getEnumTypes().get(3);
    }

    /**
     * Cached values() array of 11 entries, indexed by ordinal, so that
     * valueOf(EnumValueDescriptor) does not clone the array per call.
     */
    public static final Category[] VALUES = values();

    /**
     * Maps a Category value descriptor back to its constant after checking that it belongs to this
     * type.
     */
    public static Category valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity test on the type: descriptors from other enums are refused rather than being read
      // as a category at the same index.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 returns the sentinel, which keeps a negative index away from the array.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Descriptor position is the ordinal: index 0 yields kCategoryNone, and index 7 yields
      // kCategorySpecial.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number set at construction, -1 only for UNRECOGNIZED; reading it directly never throws.
     */
    public final int value;

    /**
     * Stores the number from the constant list, once per constant while Category initializes.
     */
    private Category(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:dash.protobuf.Category)
  }

  /**
   * Wire enum of 9 named operations numbered 0 through 8 with no gaps, plus UNRECOGNIZED at
   * ordinal 9. Ordinal equals number for each named operation, so kOperationMaximum is 3 both
   * ways. Its conversion methods mirror those of the other enums, but with the smallest range in
   * the file.
   */
  public enum Operation
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>kOperationNone = 0;</code>
     */
    kOperationNone(0),
    /**
     * <code>kOperationAverage = 1;</code>
     */
    kOperationAverage(1),
    /**
     * <code>kOperationTotal = 2;</code>
     */
    kOperationTotal(2),
    /**
     * <code>kOperationMaximum = 3;</code>
     */
    kOperationMaximum(3),
    /**
     * <code>kOperationPerHour = 4;</code>
     */
    kOperationPerHour(4),
    /**
     * <code>kOperationRecord = 5;</code>
     */
    kOperationRecord(5),
    /**
     * <code>kOperationTarget = 6;</code>
     */
    kOperationTarget(6),
    /**
     * <code>kOperationPower = 7;</code>
     */
    kOperationPower(7),
    /**
     * <code>kOperationHeartRate = 8;</code>
     */
    kOperationHeartRate(8),
    /**
     * Sentinel with ordinal 9, last so that the named operations keep ordinals equal to their
     * numbers.
     */
    UNRECOGNIZED(-1),
    /**
     * Closes the constant list. The _VALUE ints below give 0..8 as compile-time constants usable
     * as switch labels on a raw int.
     */
    ;

    /**
     * <code>kOperationNone = 0;</code>
     */
    public static final int kOperationNone_VALUE = 0;
    /**
     * <code>kOperationAverage = 1;</code>
     */
    public static final int kOperationAverage_VALUE = 1;
    /**
     * <code>kOperationTotal = 2;</code>
     */
    public static final int kOperationTotal_VALUE = 2;
    /**
     * <code>kOperationMaximum = 3;</code>
     */
    public static final int kOperationMaximum_VALUE = 3;
    /**
     * <code>kOperationPerHour = 4;</code>
     */
    public static final int kOperationPerHour_VALUE = 4;
    /**
     * <code>kOperationRecord = 5;</code>
     */
    public static final int kOperationRecord_VALUE = 5;
    /**
     * <code>kOperationTarget = 6;</code>
     */
    public static final int kOperationTarget_VALUE = 6;
    /**
     * <code>kOperationPower = 7;</code>
     */
    public static final int kOperationPower_VALUE = 7;
    /**
     * <code>kOperationHeartRate = 8;</code>
     */
    public static final int kOperationHeartRate_VALUE = 8;


    /**
     * Returns the stored number, for example 4 for kOperationPerHour. It throws for UNRECOGNIZED
     * because -1 is not a legal operation number.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Operation valueOf(int value) {
      // Deprecated alias of forNumber, returning null for unknown numbers just as forNumber does.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Operation forNumber(int value) {
      // Switch from wire number to operation over 0..8: forNumber(8) gives kOperationHeartRate,
      // and forNumber(9) falls to the default.
      switch (value) {
        case 0: return kOperationNone;
        case 1: return kOperationAverage;
        case 2: return kOperationTotal;
        case 3: return kOperationMaximum;
        case 4: return kOperationPerHour;
        case 5: return kOperationRecord;
        case 6: return kOperationTarget;
        case 7: return kOperationPower;
        case 8: return kOperationHeartRate;
        // Null marks an unknown operation number; callers decoding input need a null check because
        // the sentinel is not produced here.
        default: return null;
      }
    }

    /**
     * Returns the shared static EnumLiteMap for Operation.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Operation>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Stateless adapter, created once when Operation initializes, that lets the protobuf library
     * resolve Operation numbers.
     */
    public static final com.google.protobuf.Internal.EnumLiteMap<
        Operation> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Operation>() {

            // Delegates to forNumber: findValueByNumber(2) gives kOperationTotal, and
            // findValueByNumber(99) gives null.
            public Operation findValueByNumber(int number) {
              return Operation.forNumber(number);
            }
          };

    /**
     * Reflection metadata for this operation, found by ordinal.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Reads the Operation value list at this constant's ordinal, so kOperationTarget reads entry
      // 6; correct only while declaration order matches descriptor order.
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance access to Operation's type descriptor, the same object for every Operation
     * constant.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Resolves the Operation enum type from the shared file descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Operation is the fifth and last enum type of the file, so it reads position 4 of the enum
      // list.
      return com.drabetec.dash2.protobuf.MetricOuterClass.getDescriptor().getEnumTypes().get(4);
    }

    /**
     * Cached values() array of 10 entries, indexed by ordinal, for use by
     * valueOf(EnumValueDescriptor).
     */
    public static final Operation[] VALUES = values();

    /**
     * Maps an Operation value descriptor back to its constant after checking the descriptor's
     * type.
     */
    public static Operation valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Identity test on the type: a descriptor from another enum is refused here instead of being
      // matched by index to an operation.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Index -1 returns the sentinel rather than reaching the array lookup, where it would throw.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Descriptor position is the ordinal: index 1 yields kOperationAverage, and index 5 yields
      // kOperationRecord.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number set at construction, -1 only for UNRECOGNIZED; unlike getNumber, reading it
     * never throws.
     */
    public final int value;

    /**
     * Stores the number from the constant list, once per constant while Operation initializes.
     */
    private Operation(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:dash.protobuf.Operation)
  }


  /**
   * Returns the file descriptor that the static initializer below assigned. Because this is a
   * static method of the outer class, the first call runs that initializer before returning, so
   * the five enum getDescriptor methods, which all come through here, receive the parsed root
   * rather than null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Shared root for the metadata of all five enums. It is a non-final static with no initializer
   * because its value arrives from inside the assigner callback during class initialization; it is
   * written there once and not reassigned by the code shown.
   */
  public static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized description of the whole file, held as adjacent string literals joined with +
    // into one array element. The octal escapes let each char carry a single byte value, and the
    // library reads the chars back as bytes before parsing. Editing a piece by hand can make the
    // data unparseable, and any change to the enums above must be mirrored here.
    java.lang.String[] descriptorData = {
      "\n\014metric.proto\022\rdash.protobuf*\243 \n\006Metric" +
      "\022\017\n\013kMetricNone\020\000\022\022\n\016kMetricCadence\020\001\022\023\n" +
      "\017kMetricCalories\020\002\022\025\n\021kMetricKilojoules" +
      "\020\003\022\024\n\020kMetricHeartRate\020\004\022\030\n\024kMetricHeart" +
      "RateZone\020\005\022\036\n\032kMetricPedalBalanceUnknown" +
      "\020\006\022\023\n\017kMetricMovement\020\007\022\020\n\014kMetricPower\020" +
      "\010\022\024\n\020kMetricPowerZone\020\t\022\020\n\014kMetricSpeed" +
      "\020\n\022\021\n\rkMetricTorque\020\013\022\032\n\026kMetricAngularV" +
      "elocity\020\014\022\026\n\022kMetricGPSPosition\020\r\022\021\n\rkMe" +
      "tricGPSQOS\020\016\022\024\n\020kMetricBarometer\020\017\022\026\n\022kM" +
      "etricTemperature\020\020\022\025\n\021kMetricBatterySoc\020" +
      "\021\022\023\n\017kMetricDistance\020\022\022\023\n\017kMetricDuratio" +
      "n\020\023\022\024\n\020kMetricElevation\020\024\022\021\n\rkMetricAsce" +
      "nt\020\025\022\020\n\014kMetricGrade\020\026\022\016\n\nkMetricTSS\020\027\022\016" +
      "\n\nkMetricLap\020\030\022\020\n\014kMetricAccel\020\031\022\016\n\nkMet" +
      "ricALS\020\032\022\026\n\022kMetricCourseGrade\020\033\022\024\n\020kMet" +
      "ricCourseMap\020\034\022\022\n\016kMetricLapNext\020\035\022\025\n\021kM" +
      "etricLapHistory\020\036\022\030\n\024kMetricHrmPercentM" +
      "ax\020\037\022\025\n\021kMetricGPSHeading\020 \022\026\n\022kMetricGP" +
      "SAltitude\020!\022\023\n\017kMetricGPSSpeed\020\"\022\026\n\022kMet" +
      "ricGPSDistance\020#\022\031\n\025kMetricGPSOreintatio" +
      "n\020$\022\016\n\nkMetricVAM\020%\022\022\n\016kMetricVersion\020&\022\023" +
      "\n\017kMetricPowerBle\020\'\022\030\n\024kMetricVerticalSp" +
      "eed\020(\022\032\n\026kMetricPowerNormalized\020)\022\023\n\017kMe" +
      "tricRideTime\020*\022\023\n\017kMetricLapStart\020+\022\024\n\020k" +
      "MetricRidePause\020,\022\025\n\021kMetricRideResume\020-" +
      "\022\024\n\020kMetricRideStart\020.\022\022\n\016kMetricRideEnd" +
      "\020/\022\025\n\021kMetricPowerCrank\0200\022\025\n\021kMetricPowe" +
      "rWheel\0201\022\023\n\017kMetricPowerCTF\0202\022\025\n\021kMetric" +
      "PowerBasic\0203\022\025\n\021kMetricPedalStats\0204\022\032\n\026k" +
      "MetricPedalSmoothLeft\0205\022\033\n\027kMetricPedalS" +
      "moothRight\0206\022\027\n\023kMetricPedalBalance\0207\022\030\n" +
      "\024kMetricTorqueEffLeft\0208\022\031\n\025kMetricTorque" +
      "EffRight\0209\022\022\n\016kMetricLapTime\020:\022\037\n\033kMetric" +
      "PowerWattPerKilogram\020;\022\026\n\022kMetricPowerEn" +
      "ergy\020<\022\033\n\027kMetricHrmOperatingTime\020=\022\026\n\022k" +
      "MetricSensorSpeed\020>\022\031\n\025kMetricSensorDist" +
      "ance\020?\022\030\n\024kMetricSensorCadence\020@\022\025\n\021kMet" +
      "ricPowerSpeed\020A\022\027\n\023kMetricAntHeartRate\020B" +
      "\022\027\n\023kMetricBleHeartRate\020C\022\023\n\017kMetricLapC" +
      "ount\020D\022\022\n\016kMetricDescent\020E\022\032\n\026kMetricInt" +
      "ensityFactor\020F\022\025\n\021kMetricPercentFTP\020G\022\030\n" +
      "\024kMetricPedalBalanceL\020H\022\030\n\024kMetricPedalB" +
      "alanceR\020I\022\021\n\rkMetricTimers\020J\022\031\n\025kMetricH" +
      "rmPercentFThr\020K\022\030\n\024kMetricHrmPercentEff\020" +
      "L\022\025\n\021kMetricHrmT_Score\020M\022\025\n\021kMetricHrmBa" +
      "ttery\020N\022\026\n\022kMetricBpwrBattery\020O\022\024\n\020kMetr" +
      "icTimeOfDay\020P\022\026\n\022kMetricGpsDateTime\020Q\022\036\n" +
      "\032kMetricPedalBalanceDisplay\020R\022\033\n\027kMetric" +
      "TorqueEffDisplay\020S\022\035\n\031kMetricPedalSmooth" +
      "Display\020T\022\026\n\022kMetricTimeElapsed\020U\022\022\n\016kMe" +
      "tricT_Score\020V\022\031\n\025kMetricAntCalibration\020W" +
      "\022\031\n\025kMetricBleCalibration\020X\022\031\n\025kMetricSh" +
      "ifterBattery\020Y\022\032\n\026kMetricCurrentRearGear" +
      "\020Z\022\033\n\027kMetricCurrentFrontGear\020[\022\025\n\021kMetr" +
      "icTimeInGear\020\\\022\031\n\025kMetricNumberOfShifts" +
      "\020]\022\035\n\031kMetricAntCrankParameters\020^\022\"\n\036kMe" +
      "tricAntAdvancedCapabilities\020_\022\030\n\024kMetric" +
      "TotalCalories\020`\022\027\n\023kMetricUpcomingLaps\020a" +
      "\022\027\n\023kMetricUpcomingText\020b\022\026\n\022kMetricTarg" +
      "etPower\020c\022\030\n\024kMetricTargetCadence\020d\022\023\n\017k" +
      "MetricTargetHR\020e\022\024\n\020kMetricTargetRPE\020f\022\031" +
      "\n\025kMetricPlannedLapTime\020g\022\030\n\024kMetricTime" +
      "LeftInLap\020h\022\025\n\021kMetricBleBattery\020i\022\025\n\021kM" +
      "etricAntBattery\020j\022\025\n\021kMetricWorkoutLap\020k" +
      "\022\026\n\022kMetricButtonEvent\020l\022\032\n\026kMetricPedal" +
      "BalanceBle\020m\022\035\n\031kMetricBleCrankParameter" +
      "s\020n\022\030\n\024kMetricPowerAdjusted\020o\022\031\n\025kMetricG" +
      "PSPositionLon\020p\022\031\n\025kMetricGPSPositionLat" +
      "\020q\022\024\n\020kMetricGPSQOSnSV\020r\022\025\n\021kMetricGPSQOS" +
      "Mode\020s\022\027\n\023kMetricMuscleOxygen\020t\022\016\n\nkMetr" +
      "ictHB\020u\022\027\n\023kMetricTimePedaling\020v\022\027\n\023kMetr" +
      "icTimeStanding\020w\022\025\n\021kMetricResistance\020x\022" +
      "\033\n\027kMetricAccumulatedPower\020y\022\032\n\026kMetricT" +
      "HConcentration\020z\022\024\n\020kMetricTHPercent\020{\022\025" +
      "\n\021kMetricStandCount\020|\022\025\n\021kMetricTSSPerHo" +
      "ur\020}\022\031\n\025kMetricT_ScorePerHour\020~\022\032\n\026kMetri" +
      "cCaloriesPerHour\020\177\022\036\n\031kMetricPowerEnergy" +
      "PerHour\020\200\001\022\033\n\026kMetricWorkoutDuration\020\201\001\022\031" +
      "\n\024kMetricWorkoutTarget\020\202\001\022\033\n\026kMetricAsce" +
      "ntRemaining\020\203\001\022\017\n\nkMetricMap\020\204\001\022\034\n\027kMetr" +
      "icElevationProfile\020\205\001\022\024\n\017kMetricCueShee" +
      "t\020\206\001\022\"\n\035kMetricWorkoutTargetSecondary\020\207\001" +
      "\022\034\n\027kMetricWorkoutIntensity\020\210\001\022\032\n\025kMetri" +
      "cDistanceToNext\020\211\001\022\031\n\024kMetricDistanceToE" +
      "nd\020\212\001\022\030\n\023kMetricAscentToNext\020\213\001\022\027\n\022kMetr" +
      "icAscentToEnd\020\214\001\022\025\n\020kMetricOffCourse\020\215\001\022" +
      "\026\n\021kMetricCompliance\020\216\001\022\024\n\017kMetricNextSt" +
      "ep\020\217\001\022\030\n\023kMetricPreviousStep\020\220\001\022\"\n\035kMet" +
      "ricPowerEffortBarVertical\020\221\001\022$\n\037kMetricP" +
      "owerEffortBarHorizontal\020\222\001\022&\n!kMetricHea" +
      "rtRateEffortBarVertical\020\223\001\022(\n#kMetricHea" +
      "rtRateEffortBarHorizontal\020\224\001\022\030\n\023kMetric" +
      "WorkoutChart\020\225\001\022\026\n\021kMetricStepsSheet\020\226\001\022" +
      "\024\n\017kMetricAntError\020\227\001\022\033\n\026kMetricColorWhe" +
      "elPower\020\230\001\022\037\n\032kMetricColorWheelPowerZone" +
      "\020\231\001\022\037\n\032kMetricColorWheelHeartRate\020\232\001\022#\n" +
      "\036kMetricColorWheelHeartRateZone\020\233\001\022\026\n\021kM" +
      "etricNavigation\020\234\001\022\030\n\023kMetricWorkoutStep" +
      "s\020\235\001\022\017\n\nkMetricCue\020\236\001\022\023\n\016kMetricTrainer\020" +
      "\237\001\022\026\n\021kMetricGraphPower\020\240\001\022\032\n\025kMetricGrap" +
      "hHeartRate\020\241\001\022\026\n\021kMetricGraphSpeed\020\242\001\022\030\n" +
      "\023kMetricGraphCadence\020\243\001\022\032\n\025kMetricGraphEl" +
      "evation\020\244\001\022\036\n\031kMetricGraphElevationData\020" +
      "\245\001*\260\002\n\004Span\022\r\n\tkSpanNone\020\000\022\020\n\014kSpanInstan" +
      "t\020\001\022\021\n\rkSpan3Seconds\020\002\022\022\n\016kSpan10Seconds" +
      "\020\003\022\022\n\016kSpan30Seconds\020\004\022\020\n\014kSpan1Minute\020\005" +
      "\022\021\n\rkSpan5Minutes\020\006\022\022\n\016kSpan10Minutes\020\007\022" +
      "\022\n\016kSpan20Minutes\020\010\022\016\n\nkSpan1Hour\020\t\022\014\n\010k" +
      "SpanLap\020\n\022\r\n\tkSpanRide\020\013\022\020\n\014kSpanLastLap\020" +
      "\014\022\020\n\014kSpan1Second\020\r\022\016\n\nkSpanShort\020\016\022\017\n\013kS" +
      "panMedium\020\017\022\r\n\tkSpanLong\020\020*\266\010\n\004Unit\022\r\n\tk" +
      "UnitNone\020\000\022\014\n\010kUnitMPH\020\001\022\020\n\014kUnitDegrees" +
      "\020\002\022\020\n\014kUnitRadians\020\003\022\013\n\007kUnitNm\020\004\022\023\n\017kUni" +
      "tGPSQOSMode\020\005\022\022\n\016kUnitGPSQOSnSV\020\006\022\017\n\013kUni" +
      "tGPSLat\020\007\022\017\n\013kUnitGPSLon\020\010\022\014\n\010kUnitHPA\020\t" +
      "\022\n\n\006kUnitC\020\n\022\020\n\014kUnitPercent\020\013\022\020\n\014kUnitSe" +
      "conds\020\014\022\025\n\021kUnitMilliseconds\020\r\022\r\n\tkUnitF" +
      "eet\020\016\022\016\n\nkUnitMiles\020\017\022\026\n\022kUnitCompassPoi" +
      "nts\020\020\022\014\n\010kUnitLap\020\021\022\013\n\007kUnitmV\020\022\022\014\n\010kUnit" +
      "KPH\020\023\022\023\n\017kUnitKilometers\020\024\022\016\n\nkUnitMeter" +
      "\020\025\022\014\n\010kUnitVAM\020\026\022\017\n\013kUnitVAM_UP\020\027\022\n\n\006kUni" +
      "tF\020\030\022\016\n\nkUnitVolts\020\031\022\016\n\nkUnitFperS\020\032\022\016\n\nk" +
      "UnitMperS\020\033\022\017\n\013kUnitGperdL\020\034\022\r\n\tkUnitWatt" +
      "\020\035\022\022\n\016kUnitLRBalance\020\036\022\020\n\014kUnitPwrZone\020\037" +
      "\022\017\n\013kUnitWperKg\020 \022\017\n\013kUnitWperLb\020!\022\024\n\020kUn" +
      "itPedalSmooth\020\"\022\017\n\013kUnitTqrEff\020#\022\013\n\007kUni" +
      "tNP\020$\022\021\n\rkUnitAdjWatts\020%\022\013\n\007kUnitIF\020&\022\017\n\013" +
      "kUnitPwrTSS\020\'\022\017\n\013kUnitPwrTSc\020(\022\023\n\017kUnitKi" +
      "lojoules\020)\022\023\n\017kUnitPercentFtp\020*\022\020\n\014kUnit" +
      "Calorie\020+\022\023\n\017kUnitPwrBattery\020,\022\014\n\010kUnitB" +
      "PM\020-\022\r\n\tkUnitFThr\020.\022\017\n\013kUnitHrZone\020/\022\017\n\013k" +
      "UnitHrPEff\0200\022\016\n\nkUnitHrTSS\0201\022\016\n\nkUnitHrTS" +
      "c\0202\022\022\n\016kUnitHrBattery\0203\022\024\n\020kUnitTimeElap" +
      "sed\0204\022\014\n\010kUnitRPM\0205\022\020\n\014kUnitTimePdl\0206\022\020\n" +
      "\014kUnitTimeCst\0207\022\021\n\rkUnitShiftBat\0208\022\017\n\013kU" +
      "nitSysBat\0209\022\024\n\020kUnitGPSAccuracy\020:\022\r\n\tkUn" +
      "itSmO2\020;\022\026\n\022kUnitHrmPercentMax\020<\022\025\n\021kUni" +
      "tUserSelected\020=*\347\001\n\010Category\022\021\n\rkCategor" +
      "yNone\020\000\022\022\n\016kCategoryPower\020\001\022\026\n\022kCategory" +
      "HeartRate\020\002\022\025\n\021kCategoryMovement\020\003\022\030\n\024kC" +
      "ategoryTimeCadence\020\004\022\024\n\020kCategoryWorkout" +
      "\020\005\022\023\n\017kCategoryWidget\020\006\022\024\n\020kCategorySpeci" +
      "al\020\007\022\025\n\021kCategoryShifting\020\010\022\023\n\017kCategory" +
      "Course\020\t*\323\001\n\tOperation\022\022\n\016kOperationNone" +
      "\020\000\022\025\n\021kOperationAverage\020\001\022\023\n\017kOperationT" +
      "otal\020\002\022\025\n\021kOperationMaximum\020\003\022\025\n\021kOperat" +
      "ionPerHour\020\004\022\024\n\020kOperationRecord\020\005\022\024\n\020kO" +
      "perationTarget\020\006\022\023\n\017kOperationPower\020\007\022\027\n" +
      "\023kOperationHeartRate\020\010B\"\n com.stagescycl" +
      "ing.dash2.protobufb\006proto3"
    };
    // Callback that the library invokes with the parsed FileDescriptor; it is the only place where
    // the descriptor field receives a value.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          @java.lang.Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            // Publishes the parsed root, so getDescriptor and every enum's getDescriptor can reach
            // it.
            descriptor = root;
            // Returning null tells the library that no extension registry is needed for this file,
            // which matches the empty registerAllExtensions above.
            return null;
          }
        };
    // Parses descriptorData with an empty dependency array, meaning the file relies on no other
    // descriptor files, and then calls the assigner. If parsing fails, the exception escapes class
    // initialization as an ExceptionInInitializerError, and later uses of this class fail with
    // NoClassDefFoundError.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
