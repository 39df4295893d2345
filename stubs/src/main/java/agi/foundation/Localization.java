// Stand-in for the absent core library's type agi.foundation.Localization: only the members this library calls.
// Messages are plain English only.
package agi.foundation;

import agi.foundation.coordinates.Cartographic;

import java.util.Locale;

/**
 * Message texts of the exceptions and diagnostics that the route design classes raise.
 */
public final class Localization {
    private Localization() {
    }

    public static String bankRateAboveMaximum(int specialTimeIndex) {
        return String.format(Locale.ROOT,
                "The bank rate needed at special time %d is above the maximum roll rate.", specialTimeIndex);
    }

    public static String connectionStrategyInvalidType(Class<?> expectedType, Class<?> actualType) {
        return String.format(Locale.ROOT, "The connection strategy requires a surface curve of type %s, but was given %s.",
                name(expectedType), name(actualType));
    }

    public static String errorResponseDecelerationTooLarge(double acceleration) {
        return String.format(Locale.ROOT,
                "The transition needs an acceleration of %g m/s^2 along the slope, which is a larger deceleration than the platform allows.",
                acceleration);
    }

    public static String errorResponseProfileDynamicsDiagnostics(double finalSpeed, double verticalSpeedAtPitchUpEnd,
            double verticalSpeedAtOnset, double surfaceDistance) {
        return String.format(Locale.ROOT,
                "The profile dynamics cannot be met: final speed %g m/s, vertical speed at the end of the pitch-up %g m/s, "
                        + "vertical speed at the onset %g m/s, over a surface distance of %g m.",
                finalSpeed, verticalSpeedAtPitchUpEnd, verticalSpeedAtOnset, surfaceDistance);
    }

    public static String getArcLengthInvalid() {
        return "The arc length is not valid for this segment.";
    }

    public static String getArcLengthInvalidRetrograde() {
        return "The arc length cannot be reached moving forward along this segment.";
    }

    public static String getDecelerationTooLarge() {
        return "The required deceleration is larger than the platform allows.";
    }

    public static String getEllipticIntegralParameterInvalid() {
        return "The parameter of the elliptic integral is out of its valid range.";
    }

    public static String getEmptyListOfPoints() {
        return "The list of propagated routes cannot be empty.";
    }

    public static String getErrorResponseConnectWithStraightSegment() {
        return "No transition meets the profile dynamics; the heights are connected with a straight segment.";
    }

    public static String getErrorResponseZeroThrustAcceleration() {
        return "The thrust acceleration is zero, so the speed cannot change.";
    }

    public static String getFiniteDifferenceDomainTooSmall() {
        return "The domain is too small for the finite difference step.";
    }

    public static String getFollowPathRequiresAtLeastTwo() {
        return "A path to follow requires at least two vertices.";
    }

    public static String getInfiniteAngleInIntegral() {
        return "The angle of the elliptic integral cannot be infinite.";
    }

    public static String getInvalidRouteSegment() {
        return "The route segments are invalid: the list must start and end with a procedure, "
                + "and connections must lie between two procedures.";
    }

    public static String getLandingInconsistentSpeed() {
        return "The approach speed must be greater than the descent speed of the platform.";
    }

    public static String getLandingInvalid() {
        return "No landing profile could be built from the given values.";
    }

    public static String getLandingStopGreaterThanStart() {
        return "The final height of a landing cannot be greater than its initial height.";
    }

    public static String getMeanSeaLevelNotAvailable() {
        return "The central body has no mean sea level surface.";
    }

    public static String getPartialLengthsInvalid() {
        return "The distances of the partial segment are invalid.";
    }

    public static String getProfileNotLongEnough() {
        return "The profile is not long enough for the surface path.";
    }

    public static String getRacetrackLengthOfZero() {
        return "The length of the racetrack cannot be zero.";
    }

    public static String getRacetrackZeroSize() {
        return "The racetrack has no segments.";
    }

    public static String getRoutesDoNotConnect() {
        return "Each route must start where the previous route stops.";
    }

    public static String getScalarInsufficientDerivatives() {
        return "The route does not provide enough derivatives for this scalar.";
    }

    public static String getSegmentNotInPropagatedRoute() {
        return "The segment is not part of the propagated route.";
    }

    public static String getSegmentsCannotBeEmpty() {
        return "The list of segments cannot be empty.";
    }

    public static String getStateMustContainFirstDerivative() {
        return "The state must contain at least the first derivative.";
    }

    public static String getSurfaceArcInvalid() {
        return "The surface arc is not part of this procedure.";
    }

    public static String getSurfaceSegmentInvalid() {
        return "The surface segment is not of the expected kind.";
    }

    public static String getTakeoffInconsistentSpeed() {
        return "The takeoff speed must not be less than the ascent speed of the platform.";
    }

    public static String getTakeoffInvalid() {
        return "No takeoff profile could be built from the given values.";
    }

    public static String getTerrainAvoidanceSamplingZero() {
        return "The terrain sampling distance must be greater than zero.";
    }

    public static String getTerrainNotAvailable() {
        return "No terrain is available.";
    }

    public static String getTurningRadiusZero() {
        return "The turning radius cannot be zero.";
    }

    public static String getUnknownErrorConnectingProfiles() {
        return "An unknown error occurred while connecting the profiles.";
    }

    public static String simpleConnectionInvalidProcedureType(Class<?> procedureType) {
        return String.format(Locale.ROOT, "A simple connection cannot connect a procedure of type %s.", name(procedureType));
    }

    public static String terrainProducesNaN(Cartographic position) {
        return String.format(Locale.ROOT,
                "The terrain gives no height (NaN) at longitude %.9f deg, latitude %.9f deg.",
                Math.toDegrees(position.getLongitude()), Math.toDegrees(position.getLatitude()));
    }

    private static String name(Class<?> type) {
        return type == null ? "null" : type.getName();
    }
}
