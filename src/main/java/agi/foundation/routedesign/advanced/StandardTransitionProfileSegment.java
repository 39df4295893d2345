package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.QuadraticRealPolynomial;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.numericalmethods.advanced.BrentFindRoot;
import agi.foundation.numericalmethods.advanced.BrentSolutionType;
import agi.foundation.numericalmethods.advanced.ConvergenceCriteria;
import agi.foundation.routedesign.ProfileDynamics;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A transition profile segment where the transition occurs between one straight section of a profile and another.
 *
 */
public final class StandardTransitionProfileSegment extends ProfileSegment {
    /**
     * Checks that a trajectory with the given properties satisfies dynamical constraints.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialVerticalRate Initial vertical rate in meters/second.
     * @param finalHeight Final height of the segment in meters.
     * @param finalVerticalRate Final vertical rate in meters/second.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param finalHorizontalRate Final horizontal rate in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return A value indicating whether the segment parameters define a valid incline.
     */
    public static boolean isValidIncline(double initialHeight,
            double initialVerticalRate,
            double finalHeight,
            double finalVerticalRate,
            double initialHorizontalRate,
            double finalHorizontalRate,
            double surfaceDistance,
            ProfileDynamics dynamics) {
        // Validity is judged on a segment built without a height reference. A null result means no
        // geometry fits the boundary conditions.
        StandardTransitionProfileSegment segment = getSegmentUsingSurfaceSpeed(
                initialHeight,
                initialVerticalRate,
                finalHeight,
                finalVerticalRate,
                initialHorizontalRate,
                finalHorizontalRate,
                surfaceDistance,
                null,
                dynamics);
        if (segment == null) {
            return false;
        }

        // The 1e-12 margin keeps a rate computed exactly at the limit from failing because of
        // rounding.
        return segment.m_intermediateVerticalRate <= dynamics.getAscentSpeed() + .000000000001 &&
               segment.m_intermediateVerticalRate >= -(Math.abs(dynamics.getDescentSpeed()) + .000000000001
                       ) // Allow a slight tolerance.
               && segment.getIntermediateAccelerationAlongSlope() <= dynamics.getThrustAcceleration() &&
               segment.getIntermediateAccelerationAlongSlope() >= -Math.abs(dynamics.getThrustDeceleration());
    }

    /**
     * Creates a segment whose intermediate portion follows the given incline angle. The curved portions use the
     * pitch up and push over accelerations of the vehicle dynamics.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param finalHeight Final height of the segment in meters.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalAngle Final angle of the segment in radians
     * @param intermediateAngle Angle of the intermediate portion of the segment in radians.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param finalHorizontalRate Final horizontal rate in meters per second.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns the segment with the given boundary conditions, if one exists, else null.
     */
    public static StandardTransitionProfileSegment getSegmentAtAngle(double initialHeight,
            double finalHeight,
            double initialAngle,
            double finalAngle,
            double intermediateAngle,
            double initialHorizontalRate,
            double finalHorizontalRate,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        // The transition segment's initial acceleration is positive, because it's basically the same motion as a "pitch up"
        // segment. The final acceleration is basically the same as a "push over" segment.
        double a0;
        // The entry arc curves upward when the incline is steeper than the start angle, and
        // downward otherwise. The exit arc follows the same rule.
        if (intermediateAngle > initialAngle) {
            a0 = dynamics.getPitchUpAcceleration(); // pitch up
        } else {
            a0 = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        }

        double af;
        if (intermediateAngle > finalAngle) {
            af = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        } else {
            af = dynamics.getPitchUpAcceleration(); // pitch up
        }

        StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedDistance(
                initialHeight,
                finalHeight,
                a0,
                af,
                initialHorizontalRate / Math.cos(initialAngle),
                finalHorizontalRate / Math.cos(finalAngle),
                initialAngle,
                finalAngle,
                intermediateAngle);

        if (segment != null) {
            segment.m_heightReference = heightReference;
        }

        return segment;
    }

    /**
     * Creates a segment whose intermediate portion follows the given incline angle and whose final height is determined
     * by the surface distance.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalAngle Final angle of the segment in radians.
     * @param intermediateAngle Angle of the intermediate portion of the segment in radians.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param finalHorizontalRate Final horizontal rate in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    @Nullable
    public static StandardTransitionProfileSegment getSegmentAtAngleWithoutFinalHeight(double initialHeight,
            double initialAngle,
            double finalAngle,
            double intermediateAngle,
            double initialHorizontalRate,
            double finalHorizontalRate,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double a0;
        if (intermediateAngle > initialAngle) {
            a0 = dynamics.getPitchUpAcceleration(); // pitch up
        } else {
            a0 = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        }

        double af;
        if (intermediateAngle > finalAngle) {
            af = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        } else {
            af = dynamics.getPitchUpAcceleration(); // pitch up
        }

        double v0 = initialHorizontalRate / Math.cos(initialAngle);
        double vf = finalHorizontalRate / Math.cos(finalAngle);

        // A non-positive surface distance gives a zero-length segment instead of a solve. Unlike
        // the solved branch, this branch never returns null.
        if (surfaceDistance > 0) {
            StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedFinalHeight(
                    initialHeight,
                    a0,
                    af,
                    v0,
                    vf,
                    initialAngle,
                    finalAngle,
                    intermediateAngle,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Creates a segment whose intermediate portion follows the given incline angle and whose initial height is determined
     * by the surface distance.
     *
     * @param finalHeight Final height of the segment in meters.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalAngle Final angle of the segment in radians.
     * @param intermediateAngle Angle of the intermediate portion of the segment in radians.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param finalHorizontalRate Final horizontal rate in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    @Nullable
    public static StandardTransitionProfileSegment getSegmentAtAngleWithoutInitialHeight(double finalHeight,
            double initialAngle,
            double finalAngle,
            double intermediateAngle,
            double initialHorizontalRate,
            double finalHorizontalRate,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double a0;
        if (intermediateAngle > initialAngle) {
            a0 = dynamics.getPitchUpAcceleration(); // pitch up
        } else {
            a0 = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        }

        double af;
        if (intermediateAngle > finalAngle) {
            af = -Math.abs(dynamics.getPushOverAcceleration()); // push over
        } else {
            af = dynamics.getPitchUpAcceleration(); // pitch up
        }

        double v0 = initialHorizontalRate / Math.cos(initialAngle);
        double vf = finalHorizontalRate / Math.cos(finalAngle);

        if (surfaceDistance > 0) {
            StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedInitialHeight(
                    finalHeight,
                    a0,
                    af,
                    v0,
                    vf,
                    initialAngle,
                    finalAngle,
                    intermediateAngle,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(finalHeight, finalAngle, vf);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Returns a TransitionProfileSegment that follows the given initial conditions and reaches the given final vertical rate.
     * The final height and the final angle follow from the solution.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalVerticalRate Final vertical rate in meters per second.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param finalHorizontalSpeed Final horizontal speed in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    @Nullable
    public static StandardTransitionProfileSegment getSegmentWithoutFinalConditions(double initialHeight,
            double initialAngle,
            double finalVerticalRate,
            double initialHorizontalSpeed,
            double finalHorizontalSpeed,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double v0 = initialHorizontalSpeed / Math.cos(initialAngle);

        // Pitch up when the final vertical rate exceeds the initial vertical rate.
        double a0;
        // The initial vertical rate is v0·sin(initialAngle), so this picks pitch up when the
        // vertical rate must increase.
        if (finalVerticalRate > v0 * Math.sin(initialAngle)) {
            a0 = dynamics.getPitchUpAcceleration();
        } else {
            a0 = -Math.abs(dynamics.getPushOverAcceleration());
        }

        // This picks thrust acceleration when the speed increases and thrust deceleration
        // otherwise, with the value used as the dynamics return it.
        double ai = finalHorizontalSpeed > initialHorizontalSpeed ? dynamics.getThrustAcceleration() : dynamics.getThrustDeceleration();

        if (surfaceDistance > 0) {
            // Passing a0 as the exit acceleration and null as the final angle makes the exit arc
            // share the entry curvature, with the final angle equal to the intermediate one.
            StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedFinalConditions(
                    initialHeight,
                    a0,
                    a0,
                    ai,
                    v0,
                    initialAngle,
                    null,
                    finalVerticalRate,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Returns a TransitionProfileSegment that follows the given initial conditions, ends at the given final angle and reaches
     * the given final vertical rate. The final height follows from the solution.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalAngle Final angle of the segment in radians.
     * @param finalVerticalRate Final vertical rate in meters per second.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param finalHorizontalSpeed Final horizontal speed in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    @Nullable
    public static StandardTransitionProfileSegment getSegmentWithoutFinalConditions(double initialHeight,
            double initialAngle,
            double finalAngle,
            double finalVerticalRate,
            double initialHorizontalSpeed,
            double finalHorizontalSpeed,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double v0 = initialHorizontalSpeed / Math.cos(initialAngle);

        // The pitch angle that would give the final vertical rate at the initial speed decides
        // which way each arc bends. It is NaN when |rate| exceeds the speed, and then every
        // comparison is false.
        double guess = Math.asin(finalVerticalRate / v0); // Use fpa to determine guess angle.
        double a0;
        if (guess > initialAngle) {
            a0 = dynamics.getPitchUpAcceleration();
        } else {
            a0 = -Math.abs(dynamics.getPushOverAcceleration());
        }

        double af;
        if (guess > finalAngle) {
            af = -Math.abs(dynamics.getPushOverAcceleration());
        } else {
            af = dynamics.getPitchUpAcceleration();
        }

        double ai = finalHorizontalSpeed > initialHorizontalSpeed ? dynamics.getThrustAcceleration() : dynamics.getThrustDeceleration();

        if (surfaceDistance > 0) {
            // A level start and end with no vertical rate needs no arcs, so a straight segment is
            // returned.
            if (finalVerticalRate == 0 && initialAngle == 0 && finalAngle == 0) {
                // Return a straight segment.
                return getStraightSegment(initialHeight, initialHeight, initialHorizontalSpeed, finalHorizontalSpeed, surfaceDistance, heightReference);
            }

            StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedFinalConditions(
                    initialHeight,
                    a0,
                    af,
                    ai,
                    v0,
                    initialAngle,
                    finalAngle,
                    finalVerticalRate,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Creates a segment that follows a trajectory between the two inclines that are being linked. Hence, the
     * two inclines that flank the transition will have finite vertical accelerations defined by the ProfileDynamics object,
     * and the portion of the segment in between has constant acceleration.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialVerticalRate Initial vertical rate in meters per second.
     * @param finalHeight Final height of the segment in meters.
     * @param finalVerticalRate Final vertical rate in meters per second.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param finalHorizontalRate Final horizontal rate in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    public static StandardTransitionProfileSegment getSegmentUsingSurfaceSpeed(double initialHeight,
            double initialVerticalRate,
            double finalHeight,
            double finalVerticalRate,
            double initialHorizontalRate,
            double finalHorizontalRate,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double initialSpeed = Math.sqrt(initialVerticalRate * initialVerticalRate + initialHorizontalRate * initialHorizontalRate);
        double finalSpeed = Math.sqrt(finalVerticalRate * finalVerticalRate + finalHorizontalRate * finalHorizontalRate);
        // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
        double initialAngle = 0;
        // Guards asin against division by a zero speed. A purely horizontal start keeps angle 0.
        if (Math.abs(initialVerticalRate * initialSpeed) > 0.000000000001) {
            initialAngle = Math.asin(initialVerticalRate / initialSpeed);
        }

        double finalAngle = 0;
        if (Math.abs(finalVerticalRate * finalSpeed) > 0.000000000001) {
            finalAngle = Math.asin(finalVerticalRate / finalSpeed);
        }

        // The transition segment's initial acceleration is positive, because it's basically the same motion as a "pitch up"
        // segment. The final acceleration is basically the same as a "push over" segment.
        double pUp = dynamics.getPitchUpAcceleration();
        double pOver = dynamics.getPushOverAcceleration();

        double initialAcceleration;
        double finalAcceleration;
        // A climb curves up first and down last, and a descent does the reverse, regardless of the
        // end angles.
        if (finalHeight > initialHeight) {
            initialAcceleration = pUp;
            finalAcceleration = -Math.abs(pOver);
        } else {
            initialAcceleration = -Math.abs(pOver);
            finalAcceleration = pUp;
        }

        // A level run with matching heights uses the straight builder, avoiding the arc solver's
        // zero-angle cases.
        if (initialHeight == finalHeight && Math.abs(initialAngle) < 0.00000000000001 && Math.abs(finalAngle) < 0.00000000000001) {
            // Return a straight segment.
            return getStraightSegment(initialHeight, finalHeight, initialHorizontalRate, finalHorizontalRate, surfaceDistance, heightReference);
        } else {
            StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedAngle(
                    initialHeight,
                    finalHeight,
                    initialAcceleration,
                    finalAcceleration,
                    initialSpeed,
                    finalSpeed,
                    initialAngle,
                    finalAngle,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        }
    }

    /**
     * Creates a transition segment whose intermediate portion has the given acceleration along the flight path. The curved
     * portions use the pitch up and push over accelerations of the ProfileDynamics object.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialVerticalRate Initial vertical rate in meters per second.
     * @param finalHeight Final height of the segment in meters.
     * @param finalVerticalRate Final vertical rate in meters per second.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param accelerationAlongFlightPath Acceleration along the flight path in meters per second squared.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    public static StandardTransitionProfileSegment getSegmentWithPrescribedAcceleration(double initialHeight,
            double initialVerticalRate,
            double finalHeight,
            double finalVerticalRate,
            double initialHorizontalRate,
            double accelerationAlongFlightPath,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double initialSpeed = Math.sqrt(initialVerticalRate * initialVerticalRate + initialHorizontalRate * initialHorizontalRate);
        double deltaH = finalHeight - initialHeight;
        double lHorizSqrd = surfaceDistance * surfaceDistance + deltaH * deltaH;

        double finalSpeed;
        // Uses v² = v0² + 2·a·L along the straight line between the endpoints. For example, v0 =
        // 10, a = 1 and L = 50 give vf = √200 ≈ 14.1. A negative value means the vehicle stops
        // first, so it is clamped to 0.
        if (2 * accelerationAlongFlightPath * Math.sqrt(lHorizSqrd) + initialSpeed * initialSpeed >= 0) { // If valid sqrt exists.
            finalSpeed = Math.sqrt(2 * accelerationAlongFlightPath * Math.sqrt(lHorizSqrd) + initialSpeed * initialSpeed);
        } else {
            finalSpeed = 0;
        }

        // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
        double[] initialAngle = {0};
        if (Math.abs(initialVerticalRate * initialSpeed) > 0.000000000001) {
            initialAngle[0] = Math.asin(initialVerticalRate / initialSpeed);
        }

        // The transition segment's initial acceleration is positive, because it's basically the same motion as a "pitch up"
        // segment. The final acceleration is basically the same as a "push over" segment.
        double pUp = dynamics.getPitchUpAcceleration();
        double pOver = dynamics.getPushOverAcceleration();

        double[] initialAcceleration = new double[1];
        double[] finalAcceleration = new double[1];
        if (finalHeight > initialHeight) {
            initialAcceleration[0] = pUp;
            finalAcceleration[0] = -Math.abs(pOver);
        } else {
            initialAcceleration[0] = -Math.abs(pOver);
            finalAcceleration[0] = pUp;
        }

        if (initialHeight == finalHeight && Math.abs(initialAngle[0]) < 0.00000000000001 && Math.abs(finalVerticalRate) < 0.000000000001) {
            // Return a straight segment.
            StandardTransitionProfileSegment segment = null;
            // finalSpeed is never negative here, so this check always passes.
            if (finalSpeed >= 0) {
                segment = getStraightSegment(initialHeight, finalHeight, initialHorizontalRate, finalSpeed, surfaceDistance, heightReference);
            }
            return segment;
        } else {
            // With zero acceleration, the final speed already equals the initial speed, so no
            // search is needed.
            if (accelerationAlongFlightPath == 0) {
                // Without acceleration along the flight path, the final speed is already known.
                double finalAngle;
                if (Math.abs(finalVerticalRate * finalSpeed) > 0.000000000001) {
                    finalAngle = Math.asin(finalVerticalRate / finalSpeed);
                } else {
                    finalAngle = 0; // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
                }

                StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedAngle(
                        initialHeight,
                        finalHeight,
                        initialAcceleration[0],
                        finalAcceleration[0],
                        initialSpeed,
                        finalSpeed,
                        initialAngle[0],
                        finalAngle,
                        surfaceDistance);

                if (segment != null) {
                    segment.m_heightReference = heightReference;
                }
                return segment;
            } else {
                // Because the desired acceleration is prescribed, iterate upon the final speed in the segment definition.
                RealValuedScalarFunction func = new RealValuedScalarFunction() {
                    @Override
                    public double invoke(double v) {
                        double finalAngle;
                        if (Math.abs(finalVerticalRate * v) > 0.000000000001) {
                            finalAngle = Math.asin(finalVerticalRate / v);
                        } else {
                            finalAngle = 0; // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
                        }

                        StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedAngle(
                                initialHeight,
                                finalHeight,
                                initialAcceleration[0],
                                finalAcceleration[0],
                                initialSpeed,
                                v,
                                initialAngle[0],
                                finalAngle,
                                surfaceDistance);

                        double y0;
                        if (segment != null) {
                            y0 = segment.getIntermediateAccelerationAlongSlope() - accelerationAlongFlightPath;
                        } else {
                            y0 = Double.NaN;
                        }
                        return y0;
                    }
                };

                // Brent iterates on the final speed until the solved segment's middle acceleration
                // equals the prescribed value. The function returns NaN where no segment exists.
                BrentFindRoot brent = new BrentFindRoot(
                        func,
                        .000000000001 /*reportingPrecision*/,
                        .000000000001 /*independentVariablePrecision*/,
                        BrentSolutionType.ABOVE_OR_BELOW_ZERO,
                        ConvergenceCriteria.EITHER);

                // Bracket the root between values derived from the initial and final speeds.
                double vLow = accelerationAlongFlightPath > 0 ? 1.5 * finalSpeed
                        : initialSpeed;
                double vHi = accelerationAlongFlightPath > 0 ? initialSpeed : finalSpeed / 1.5;
                // Edge case: the final vertical rate cannot exceed the speed; use the vertical rate as the bracket in that case.
                if (Math.abs(finalVerticalRate / vHi) > 1) {
                    vHi = Math.abs(finalVerticalRate);
                }

                double x0 = vHi;
                double x1 = vLow;
                double y0 = func.invoke(x0);
                double y1 = func.invoke(x1);

                // Returns null when the two ends do not straddle zero, since Brent needs a sign
                // change.
                if (brent.checkInitialBracketingPoints(x0, y0, x1, y1)) {
                    brent.setInitialBracketingPoints(x0, y0, x1, y1);
                } else {
                    return null;
                }

                int maxIterations = 30;
                boolean solved = brent.findRoot(maxIterations);
                if (solved) {
                    double finalAngle;
                    if (Math.abs(finalVerticalRate * brent.getRoot()) > 0.000000000001) {
                        finalAngle = Math.asin(finalVerticalRate / brent.getRoot());
                    } else {
                        finalAngle = 0; // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
                    }

                    StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedAngle(
                            initialHeight,
                            finalHeight,
                            initialAcceleration[0],
                            finalAcceleration[0],
                            initialSpeed,
                            brent.getRoot(),
                            initialAngle[0],
                            finalAngle,
                            surfaceDistance);

                    if (segment != null) {
                        segment.m_heightReference = heightReference;
                    }
                    return segment;
                }

                return null;
            }
        }
    }

    /**
     * Creates a segment with acceleration along the flight path that is prescribed.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialVerticalRate Initial vertical rate in meters per second.
     * @param finalHeight Final height of the segment in meters.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param accelerationAlongFlightPath Acceleration along the flight path in meters per second squared.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     * @param dynamics The {@link agi.foundation.routedesign.ProfileDynamics} field that defines the vehicle dynamics.
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    public static StandardTransitionProfileSegment getSegmentWithPrescribedAcceleration(double initialHeight,
            double initialVerticalRate,
            double finalHeight,
            double initialHorizontalRate,
            double accelerationAlongFlightPath,
            double surfaceDistance,
            TerrainProvider heightReference,
            ProfileDynamics dynamics) {
        double initialSpeed = Math.sqrt(initialVerticalRate * initialVerticalRate + initialHorizontalRate * initialHorizontalRate);
        double deltaH = finalHeight - initialHeight;
        double lHorizSqrd = surfaceDistance * surfaceDistance + deltaH * deltaH;
        // Handle cases wherein these roots do not exist by maintaining the same vertical and horizontal rates.
        double initialAngle = 0;
        if (Math.abs(initialVerticalRate * initialSpeed) > 0.000000000001) {
            initialAngle = Math.asin(initialVerticalRate / initialSpeed);
        }

        // The transition segment's initial acceleration is positive, because it's basically the same motion as a "pitch up"
        // segment. The final acceleration is basically the same as a "push over" segment.
        double pUp = dynamics.getPitchUpAcceleration();
        double pOver = dynamics.getPushOverAcceleration();
        double initialAcceleration;
        double finalAcceleration;
        if (finalHeight > initialHeight) {
            initialAcceleration = pUp;
            finalAcceleration = -Math.abs(pOver);
        } else {
            initialAcceleration = -Math.abs(pOver);
            finalAcceleration = pUp;
        }

        if (initialHeight == finalHeight && Math.abs(initialAngle) < 0.00000000000001) {
            // The name holds a speed along the path (v² = v0² + 2aL), used as the final horizontal
            // speed. sqrt of a negative is NaN, and NaN fails the >= 0 check.
            double finalVerticalRate = Math.sqrt(2 * accelerationAlongFlightPath * Math.sqrt(lHorizSqrd) + initialSpeed * initialSpeed);
            if (finalVerticalRate >= 0) {
                return getStraightSegment(initialHeight, finalHeight, initialHorizontalRate, finalVerticalRate, surfaceDistance, heightReference);
            } else {
                return null;
            }
        } else {
            StandardTransitionProfileSegment segment = getSegmentWithAccelAndUnspecifiedAngle(
                    initialHeight,
                    finalHeight,
                    initialAcceleration,
                    finalAcceleration,
                    initialSpeed,
                    accelerationAlongFlightPath,
                    initialAngle,
                    surfaceDistance);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        }
    }

    /**
     * Creates a segment that is a straight line connecting the endpoints of the ProfileSegment, with the given
     * acceleration along the flight path.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param finalHeight Final height of the segment in meters.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param accelerationAlongFlightPath Acceleration along the flight path in meters per second squared.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     *
     * @return Returns a TransitionProfileSegment that is a straight line connecting the endpoints of the ProfileSegment,
     *         or null if the final speed cannot be reached.
     */
    @Nullable
    public static StandardTransitionProfileSegment getStraightSegmentWithPrescribedAcceleration(double initialHeight,
            double finalHeight,
            double initialHorizontalSpeed,
            double accelerationAlongFlightPath,
            double surfaceDistance,
            TerrainProvider heightReference) {
        double angle = Math.atan2(finalHeight - initialHeight, surfaceDistance);
        double initialAngle = angle;
        double intermediateAngle = angle;
        double finalAngle = angle;

        // For a straight line, the initial speed along the path is the horizontal speed divided by
        // the cosine of the slope.
        double v0 = initialHorizontalSpeed / Math.cos(intermediateAngle);
        double deltaH = finalHeight - initialHeight;
        double vfSqr = 2 * accelerationAlongFlightPath * Math.sqrt(surfaceDistance * surfaceDistance + deltaH * deltaH) + v0 * v0;
        if (vfSqr < 0) {
            return null;
        }

        double vf = Math.sqrt(vfSqr);
        double surfaceDist = surfaceDistance;
        double t1 = 0;
        double t3 = 0;
        double t2;
        if (accelerationAlongFlightPath != 0) {
            t2 = (vf - v0) / accelerationAlongFlightPath;
        } else {
            // Zero speed with zero acceleration can never cover a positive distance.
            if (initialHorizontalSpeed == 0 && surfaceDistance > 0) {
                return null;
            }
            t2 = surfaceDistance / initialHorizontalSpeed;
        }

        if (surfaceDistance > 0) {
            StandardTransitionProfileSegment segment = getSegment(
                    initialHeight,
                    finalHeight,
                    0.0,
                    0.0,
                    initialAngle,
                    0.0,
                    finalAngle,
                    0.0,
                    intermediateAngle,
                    v0,
                    vf,
                    surfaceDist,
                    t1,
                    t2,
                    t3);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Creates a segment with bounding conditions that are similar to those for the transition segment, which is a segment with
     * prescribed angles, except that in this case, the curvature is zero, so the segment looks like a straight line connecting
     * the endpoints of the ProfileSegment.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param finalHeight Final height of the segment in meters.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param finalHorizontalSpeed Final horizontal speed in meters per second.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference See {@link TerrainProvider}. This value may be null.
     *
     * @return Returns a TransitionProfileSegment that is also a straight line connecting the endpoints of the ProfileSegment.
     */
    @Nullable
    public static StandardTransitionProfileSegment getStraightSegment(double initialHeight,
            double finalHeight,
            double initialHorizontalSpeed,
            double finalHorizontalSpeed,
            double surfaceDistance,
            TerrainProvider heightReference) {
        double angle = Math.atan2(finalHeight - initialHeight, surfaceDistance);
        double initialAngle = angle;
        double intermediateAngle = angle;
        double finalAngle = angle;

        double v0 = initialHorizontalSpeed / Math.cos(initialAngle);
        double vf = finalHorizontalSpeed / Math.cos(intermediateAngle);
        double surfaceDist = surfaceDistance;
        double t1 = 0;
        double t3 = 0;
        // Constant acceleration makes the duration the distance over the mean horizontal speed.
        // For example, 1000 m at 40 and 60 m/s takes 20 s. Zero speeds at both ends make this
        // infinite.
        double t2 = 2 * surfaceDist / (initialHorizontalSpeed + finalHorizontalSpeed);

        if (surfaceDistance > 0) {
            StandardTransitionProfileSegment segment = getSegment(
                    initialHeight,
                    finalHeight,
                    0.0,
                    0.0,
                    initialAngle,
                    0.0,
                    finalAngle,
                    0.0,
                    intermediateAngle,
                    v0,
                    vf,
                    surfaceDist,
                    t1,
                    t2,
                    t3);

            if (segment != null) {
                segment.m_heightReference = heightReference;
            }
            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Creates a segment with bounding conditions that are similar to those for the transition segment, which is a segment with
     * prescribed angles, except that in this case, the curvature is zero, so the segment looks like a straight line connecting
     * the endpoints of the ProfileSegment. The acceleration along the flight path is limited to the given maximum.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param finalHeight Final height of the segment in meters.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param finalHorizontalSpeed Final horizontal speed in meters per second.
     * @param maximumAccelerationAlongFlightPath Maximum acceleration along
     *          flight path allowed in meters per second squared.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     *
     * @return Returns a TransitionProfileSegment that is also a straight line connecting the endpoints of the ProfileSegment.
     */
    @Nullable
    public static StandardTransitionProfileSegment getStraightSegment(double initialHeight,
            double finalHeight,
            double initialHorizontalSpeed,
            double finalHorizontalSpeed,
            double maximumAccelerationAlongFlightPath,
            double surfaceDistance,
            TerrainProvider heightReference) {
        double angle = Math.atan2(finalHeight - initialHeight, surfaceDistance);
        double initialAngle = angle;
        double intermediateAngle = angle;
        double finalAngle = angle;

        double v0 = initialHorizontalSpeed / Math.cos(initialAngle);
        double vf = finalHorizontalSpeed / Math.cos(intermediateAngle);
        double surfaceDist = surfaceDistance;
        double t1 = 0;
        double t3 = 0;
        double t2 = 2 * surfaceDist / (initialHorizontalSpeed + finalHorizontalSpeed);

        if (surfaceDistance > 0) {
            StandardTransitionProfileSegment segment = getSegment(
                    initialHeight,
                    finalHeight,
                    0.0,
                    0.0,
                    initialAngle,
                    0.0,
                    finalAngle,
                    0.0,
                    intermediateAngle,
                    v0,
                    vf,
                    surfaceDist,
                    t1,
                    t2,
                    t3);

            if (segment == null) {
                return null;
            }

            // When the middle acceleration exceeds the cap, the final speed is lowered to what the
            // cap allows, vl² = v0² + 2·a·d, and the segment is rebuilt. For example, 10 m/s, 2
            // m/s² and 100 m give vl = √500 ≈ 22.4.
            if (segment.getIntermediateAccelerationAlongSlope() > maximumAccelerationAlongFlightPath) {
                double vl = Math.sqrt(2 * surfaceDist * maximumAccelerationAlongFlightPath + initialHorizontalSpeed * initialHorizontalSpeed);

                segment = getSegment(
                        initialHeight,
                        finalHeight,
                        0.0,
                        0.0,
                        initialAngle,
                        0.0,
                        finalAngle,
                        0.0,
                        intermediateAngle,
                        v0,
                        vl / Math.cos(intermediateAngle),
                        surfaceDist,
                        t1,
                        (2 * surfaceDist) / (initialHorizontalSpeed + vl),
                        t3);
                if (segment != null) {
                    segment.m_heightReference = heightReference;
                }
            } else {
                segment.m_heightReference = heightReference;
            }

            return segment;
        } else {
            StandardTransitionProfileSegment degenerateSegment = getDegenerateSegment(initialHeight, initialAngle, v0);
            degenerateSegment.m_heightReference = heightReference;
            return degenerateSegment;
        }
    }

    /**
     * Creates a degenerate segment. The parameters of the method specify the height and the vertical and horizontal rates
     * at the start of the segment.
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param initialVerticalRate Initial vertical rate in meters per second.
     * @param initialHorizontalRate Initial horizontal rate in meters per second.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     *
     * @return Returns a TransitionProfileSegment that is degenerate.
     */
    @Nonnull
    public static StandardTransitionProfileSegment getDegenerateSegment(double initialHeight,
            double initialVerticalRate,
            double initialHorizontalRate,
            TerrainProvider heightReference) {
        double initialSpeed = Math.sqrt(initialVerticalRate * initialVerticalRate + initialHorizontalRate * initialHorizontalRate);
        // atan2 keeps the correct quadrant and handles a zero horizontal rate.
        double initialAngle = Math.atan2(initialVerticalRate, initialHorizontalRate);
        StandardTransitionProfileSegment segment = getDegenerateSegment(initialHeight, initialAngle, initialSpeed);
        segment.m_heightReference = heightReference;
        return segment;
    }

    /**
     * Returns a constrained TransitionProfileSegment that follows the given initial and final inclines. (i.e., the transition
     * enforces continuity in the slope as well as the height.)
     *
     * @param initialHeight Initial height of the segment in meters.
     * @param finalHeight Final height of the segment in meters.
     * @param initialAcceleration Initial vertical acceleration of the trajectory
     *                            in meters per second squared.
     * @param finalAcceleration Final vertical acceleration of the trajectory
     *                          in meters per second squared.
     * @param initialHorizontalSpeed Initial horizontal speed in meters per second.
     * @param finalHorizontalSpeed Final horizontal speed in meters per second.
     * @param initialAngle Initial angle of the segment in radians.
     * @param finalAngle Final angle of the segment in radians.
     * @param surfaceDistance Surface distance between the initial and final points.
     * @param heightReference The "height datum" corresponding to the heights for the starting and ending points. (Pass null when
     *                          the heights are pure MSL altitudes.)
     *
     * @return Returns a TransitionProfileSegment with the given boundary conditions, if one exists, else null.
     */
    public static StandardTransitionProfileSegment getConstrainedInclinedSegment(double initialHeight,
            double finalHeight,
            double initialAcceleration,
            double finalAcceleration,
            double initialHorizontalSpeed,
            double finalHorizontalSpeed,
            double initialAngle,
            double finalAngle,
            double surfaceDistance,
            TerrainProvider heightReference) {
        StandardTransitionProfileSegment segment = getSegmentWithUnspecifiedAngle(
                initialHeight,
                finalHeight,
                initialAcceleration,
                finalAcceleration,
                initialHorizontalSpeed,
                finalHorizontalSpeed,
                initialAngle,
                finalAngle,
                surfaceDistance);

        if (segment != null) {
            segment.m_heightReference = heightReference;
        }
        return segment;
    }

    /**
     * Finds the intermediate angle that joins the two given end angles over the surface distance
     * sf and ends at height hf. Arc radii are v²/a at each end. Each of the four sign combinations
     * of the two radii is tried in order, and the first that yields non-negative times for all
     * three portions is kept; returns null if none does.
     */
    private static StandardTransitionProfileSegment getSegmentWithUnspecifiedAngle(final double h0,
            final double hf,
            final double a0,
            final double af,
            final double v0,
            final double vf,
            double g0,
            double gf,
            final double sf) {
        final double v0sqr = v0 * v0;
        final double vfsqr = vf * vf;
        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        final double initialRadiusLimit = v0sqr / a0;
        final double finalRadiusLimit = vfsqr / af;

        double g2 = 0;
        double[] t1 = {-1};
        double[] t2 = {-1};
        double[] t3 = {-1};

        // Try each combination of signs of the initial and final radii.
        double[] ds3 = {initialRadiusLimit, -initialRadiusLimit, initialRadiusLimit, -initialRadiusLimit};
        double[] ds4 = {finalRadiusLimit, finalRadiusLimit, -finalRadiusLimit, -finalRadiusLimit};

        int i = 0;
        while (true) {
            double r1 = ds3[i];
            double r3 = ds4[i];

            double t1overr1 = MathHelper.sign(r1) * Math.abs(v0 / a0);
            double t3overr3 = MathHelper.sign(r3) * Math.abs(vf / af);

            double sintComponent = sf + r1 * Math.sin(g0) - r3 * Math.sin(gf);

            double term1 = r1 * r3;
            double term2 = h0 * h0 - 2 * h0 * hf + hf * hf + 2 * term1;
            double term3 = sf * sf;
            double term4 = 2 * (h0 - hf) * r1 * Math.cos(g0);
            double term5 = -2 * r1 * r3 * Math.cos(g0 - gf);
            double term6 = -2 * h0 * r3 * Math.cos(gf);
            double term7 = 2 * hf * r3 * Math.cos(gf);
            double term8 = 2 * r1 * sf * Math.sin(g0);
            double term9 = -2 * r3 * sf * Math.sin(gf);

            double term10 = Math.sqrt(sintComponent * sintComponent * (term2 + term3 + term4 + term5 + term6 + term7 + term8 + term9));

            double term11 = h0 * r1;
            double term12 = -hf * r1;
            double term13 = -h0 * r3;
            double term14 = hf * r3;
            double term15 = r1 * (r1 - r3) * Math.cos(g0);
            double term16 = -r1 * r3 * Math.cos(gf);
            double term17 = r3 * r3 * Math.cos(gf);
            double numerator = term11 + term12 + term13 + term14 + term15 + term16 + term17 + term10;

            double term18 = h0 * h0;
            double term19 = -2 * h0 * hf;
            double term20 = hf * hf;
            double term21 = r1 * r1;
            double term22 = r3 * r3;
            double term23 = sf * sf;
            double term24 = 2 * (h0 - hf) * r1 * Math.cos(g0);
            double term25 = -2 * r1 * r3 * Math.cos(g0 - gf);
            double term26 = -2 * h0 * r3 * Math.cos(gf);
            double term27 = 2 * hf * r3 * Math.cos(gf);
            double term28 = 2 * r1 * sf * Math.sin(g0);
            double term29 = -2 * r3 * sf * Math.sin(gf);

            double denominator = term18 + term19 + term20 + term21 + term22 + term23 + term24 + term25 + term26 + term27 + term28 + term29;

            // A closed-form estimate of cos(intermediate angle) for the current radius signs. It
            // only seeds the search below; the refined angle comes from func.
            double cos = numerator / denominator;
            if (Math.abs(cos) > 1) {
                // Values just outside [-1, 1] from rounding are trimmed toward the range so that
                // acos does not return NaN. For example, 1.0000000000003 becomes 1.0. Values far
                // outside the range still yield NaN, and that case is then skipped.
                cos -= cos % 1e-12; // To avoid out of range during acos.
            }

            double intermediateAngle = Math.acos(cos);

            // No reason to iterate if the intermediateAngle is already nonphysical.
            if (!(intermediateAngle >= Math.PI / 2) && !Double.isNaN(intermediateAngle)) {
                double dgdt0 = v0 / r1;
                double dgdtf = vf / r3;

                double h0temp = h0;
                RealValuedScalarFunction func = new RealValuedScalarFunction() {
                    @Override
                    public double invoke(double x) {
                        double g1 = x;

                        // The times are stored in shared arrays so the outer code can read the t1,
                        // t2 and t3 of the accepted angle after func returns. The last call to
                        // func therefore decides what they hold.
                        t1[0] = t1overr1 * (g1 - g0);
                        // The horizontal distance of the middle portion, divided by its mean
                        // horizontal speed (v0+vf)/2·cos(g1), gives its duration.
                        t2[0] = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(g1) - r3 * Math.sin(gf))
                                / (Math.cos(g1) * (v0 + vf));
                        t3[0] = t3overr3 * (gf - g1);

                        if (t1[0] >= 0 && t2[0] >= 0 && t3[0] >= 0) {
                            StandardTransitionProfileSegment segment = getSegment(
                                    h0temp,
                                    hf,
                                    r1,
                                    r3,
                                    g0,
                                    dgdt0,
                                    gf,
                                    dgdtf,
                                    g1,
                                    v0,
                                    vf,
                                    sf,
                                    t1[0],
                                    t2[0],
                                    t3[0]);

                            // The guess is a solution when the final height is correct.
                            if (Math.abs(hf) > 1 && Math.abs(1 - segment.getFinalHeight() / hf) < 1e-14) {
                                return g1;
                            }
                            if (Math.abs(segment.getFinalHeight() - hf) < 1e-14) {
                                return g1;
                            }
                        }

                        RealValuedScalarFunction func2 = new RealValuedScalarFunction() {
                            @Override
                            public double invoke(double x) {
                                double g1 = x;

                                double t1 = t1overr1 * (g1 - g0);
                                double t2 = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(g1) - r3 * Math.sin(gf))
                                        / (Math.cos(g1) * (v0 + vf));

                                double t3 = t3overr3 * (gf - g1);
                                StandardTransitionProfileSegment segment = getSegment(
                                        h0temp,
                                        hf,
                                        r1,
                                        r3,
                                        g0,
                                        dgdt0,
                                        gf,
                                        dgdtf,
                                        g1,
                                        v0,
                                        vf,
                                        sf,
                                        t1,
                                        t2,
                                        t3);
                                double y0;
                                // The root function uses the same relative-or-absolute scaling as
                                // the acceptance test above.
                                if (Math.abs(hf) > 1) {
                                    y0 = segment.getFinalHeight() / hf - 1;
                                } else {
                                    y0 = segment.getFinalHeight() - hf;
                                }

                                return y0;
                            }
                        };

                        BrentFindRoot brent = new BrentFindRoot(
                                func2,
                                1e-13 /*reportingPrecision*/,
                                1e-13 /*independentVariablePrecision*/,
                                BrentSolutionType.ABOVE_OR_BELOW_ZERO,
                                ConvergenceCriteria.FUNCTION);

                        double x0;
                        double x1;
                        // The bracket is ±0.001 rad around the guess. The ordering of its ends is
                        // flipped by the sign of the guess.
                        if (g1 < 0) {
                            x0 = g1 - .001;
                            x1 = g1 + .001;
                        } else {
                            x0 = g1 + .001;
                            x1 = g1 - .001;
                        }

                        if (brent.checkInitialBracketingPoints(x0, x1)) {
                            brent.setInitialBracketingPoints(x0, x1);

                            int maxIterations = 30;
                            boolean solved = brent.findRoot(maxIterations);
                            if (solved) {
                                double intermediateAngle = brent.getRoot();

                                t1[0] = t1overr1 * (intermediateAngle - g0);
                                t2[0] = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(intermediateAngle) - r3 * Math.sin(gf))
                                        / (Math.cos(intermediateAngle) * (v0 + vf));
                                t3[0] = t3overr3 * (gf - intermediateAngle);

                                // We claim that a solution is found when the times of all portions are non-negative.
                                if (t1[0] >= 0 && t2[0] >= 0 && t3[0] >= 0) {
                                    return intermediateAngle;
                                }
                            }
                        }

                        // NaN tells the caller that this starting angle gave no valid segment, so
                        // the opposite sign is tried next.
                        return Double.NaN;
                    }
                };

                // The sign of the seed follows the height change: it is positive when climbing and
                // negative when descending. If that fails, the opposite sign is tried.
                if (hf > h0) {
                    g2 = intermediateAngle;
                } else {
                    g2 = -intermediateAngle;
                }

                double x0 = g2;
                double x1 = -g2;
                double y0 = func.invoke(x0);
                if (!Double.isNaN(y0)) {
                    g2 = y0;
                    break;
                }
                y0 = func.invoke(x1);
                if (!Double.isNaN(y0)) {
                    g2 = y0;
                    break;
                }
            }

            // i counts the combinations tried. After the fourth failure i becomes 4, which the
            // check below reports as null.
            if (i++ < 3) {
                continue;
            }
            break;
        }

        if (i > 3) {
            return null;
        }

        // i still indexes the combination that succeeded, because the loop stops via break before
        // i is incremented.
        double r1 = ds3[i];
        double r3 = ds4[i];
        double initialRate = v0 / r1;
        double finalRate = vf / r3;
        return getSegment(h0, hf, r1, r3, g0, initialRate, gf, finalRate, g2, v0, vf, sf, t1[0], t2[0], t3[0]);
    }

    /**
     * Like getSegmentWithUnspecifiedAngle, but with a single entry arc followed by a straight
     * portion of constant acceleration accel and no final arc (t3 = 0). ds4 holds only the sign of
     * the square root term in the closed-form seed.
     */
    private static StandardTransitionProfileSegment getSegmentWithAccelAndUnspecifiedAngle(final double h0,
            final double hf,
            final double a0,
            final double af,
            final double v0,
            final double accel,
            double g0,
            final double sf) {
        final double v0sqr = v0 * v0;
        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        final double initialRadiusLimit = v0sqr / a0;

        double[] g2 = {0};
        double[] t1 = {-1};
        double[] t2 = {-1};

        // Try each combination of the radius sign and the sign of the root.
        double[] ds3 = {initialRadiusLimit, -initialRadiusLimit, initialRadiusLimit, -initialRadiusLimit};
        double[] ds4 = {1, 1, -1, -1};

        int i = 0;
        while (true) {
            double r1 = ds3[i];
            double t1overr1 = MathHelper.sign(r1) * Math.abs(v0 / a0);

            double term1 = sf + r1 * Math.sin(g0);
            double cos = (h0 * r1 - hf * r1 + r1 * r1 * Math.cos(g0) + ds4[i]
                          * Math.sqrt(term1 * term1 * (h0 * h0 - 2 * h0 * hf + hf * hf + sf * sf + 2
                                  * (h0 - hf) * r1 * Math.cos(g0) + 2 * r1 * sf *
                                  Math.sin(g0)))) / (h0 * h0 - 2 * h0 * hf + hf * hf + r1 * r1 + sf * sf + 2 * (h0 - hf) * r1 * Math.cos(g0)
                                                     + 2 * r1 * sf * Math.sin(g0));
            if (Math.abs(cos) > 1) {
                cos -= cos % 1e-12; // To avoid out of range during acos.
            }

            double intermediateAngle = Math.acos(cos);

            // No reason to iterate if the alpha is already nonphysical.
            if (!(intermediateAngle >= Math.PI / 2) && !Double.isNaN(intermediateAngle)) {
                double dgdt0 = v0 / r1;

                double h0temp = h0;
                RealValuedScalarFunction func = new RealValuedScalarFunction() {
                    @Override
                    public double invoke(double x) {
                        double g1 = x;

                        t1[0] = t1overr1 * (g1 - g0);

                        // If zero acceleration, then the horizontal rate is constant and so the horizontal speed must match.
                        if (accel == 0) {
                            // With zero acceleration, the middle duration is the horizontal
                            // distance divided by the constant horizontal speed v0·cos(g1).
                            t2[0] = (sf + r1 * (Math.sin(g0) - Math.sin(g1))) / (v0 * Math.cos(g1));
                        } else {
                            double term1 = v0sqr * Math.cos(g1);
                            double term2 = 2 * accel * (sf + r1 * Math.sin(g0) - r1 * Math.sin(g1));

                            // Solves ½·a·t² + v0·t = d along the path for t. The root sign is
                            // chosen by the sign of accel so that t stays non-negative.
                            double term3 = Math.sqrt(Math.cos(g1) * (term1 + term2)) / Math.cos(g1);
                            if (accel > 0) {
                                t2[0] = (-v0 + term3) / accel;
                            } else {
                                t2[0] = (-v0 - term3) / accel;
                            }
                        }

                        double vf = v0 + accel * t2[0];

                        if (t1[0] >= 0 && t2[0] >= 0) {
                            StandardTransitionProfileSegment segment = getSegment(
                                    h0temp,
                                    hf,
                                    r1,
                                    r1,
                                    g0,
                                    dgdt0,
                                    g1,
                                    dgdt0,
                                    g1,
                                    v0,
                                    vf,
                                    sf,
                                    t1[0],
                                    t2[0],
                                    0.0);
                            // The guess is a solution when the final height is correct.
                            if (Math.abs(hf) > 1 && Math.abs(1 - segment.getFinalHeight() / hf) < 1e-14) {
                                return g1;
                            }
                            if (Math.abs(segment.getFinalHeight() - hf) < 1e-14) {
                                return g1;
                            }
                        }

                        RealValuedScalarFunction func2 = new RealValuedScalarFunction() {
                            @Override
                            public double invoke(double x) {
                                double g1 = x;

                                double t1 = t1overr1 * (g1 - g0);
                                double t2;

                                // If zero acceleration, then the horizontal rate is constant and so the horizontal speed must match.
                                if (accel == 0) {
                                    t2 = (sf + r1 * (Math.sin(g0) - Math.sin(g1))) / (v0 * Math.cos(g1));
                                } else {
                                    double term1 = v0sqr * Math.cos(g1);
                                    double term2 = 2 * accel * (sf + r1 * Math.sin(g0) - r1 * Math.sin(g1));

                                    double term3 = Math.sqrt(Math.cos(g1) * (term1 + term2)) / Math.cos(g1);

                                    if (accel > 0) {
                                        t2 = (-v0 + term3) / accel;
                                    } else {
                                        t2 = (-v0 - term3) / accel;
                                    }
                                }

                                double t3 = 0;

                                double vf = v0 + accel * t2;

                                StandardTransitionProfileSegment segment = getSegment(
                                        h0temp,
                                        hf,
                                        r1,
                                        r1,
                                        g0,
                                        dgdt0,
                                        g1,
                                        dgdt0,
                                        g1,
                                        v0,
                                        vf,
                                        sf,
                                        t1,
                                        t2,
                                        t3);

                                if (segment != null) {
                                    double y0;
                                    if (Math.abs(hf) > 1) {
                                        y0 = segment.getFinalHeight() / hf - 1;
                                    } else {
                                        y0 = segment.getFinalHeight() - hf;
                                    }
                                    return y0;
                                }

                                return Double.NaN;
                            }
                        };

                        BrentFindRoot brent = new BrentFindRoot(
                                func2,
                                1e-13 /*reportingPrecision*/,
                                1e-13 /*independentVariablePrecision*/,
                                BrentSolutionType.ABOVE_OR_BELOW_ZERO,
                                ConvergenceCriteria.FUNCTION);

                        double x0 = g1 - .001;
                        double x1 = g1 + .001;
                        if (brent.checkInitialBracketingPoints(x0, x1)) {
                            brent.setInitialBracketingPoints(x0, x1);
                        } else {
                            // If the bracket around g1 fails, a bracket around -g1 is tried before
                            // giving up.
                            x0 = .001 - g1;
                            x1 = -.001 - g1;
                            if (brent.checkInitialBracketingPoints(x0, x1)) {
                                brent.setInitialBracketingPoints(x0, x1);
                            } else {
                                return Double.NaN;
                            }
                        }

                        int maxIterations = 30;
                        boolean solved = brent.findRoot(maxIterations);
                        if (solved) {
                            double root = brent.getRoot();

                            t1[0] = t1overr1 * (root - g0);
                            // This recomputation of t2 uses g2[0], the seed from the enclosing
                            // scope, and not the solved root. The returned root is accepted when
                            // t1 and this value are non-negative.
                            t2[0] = h0 - hf + r1 * Math.cos(g0) - r1 / Math.cos(root) + sf * Math.tan(g2[0]) + r1 * Math.sin(g0) * Math.tan(root);

                            if (t1[0] >= 0 && t2[0] >= 0) {
                                return root;
                            }
                        }

                        return Double.NaN;
                    }
                };

                if (hf > h0) {
                    g2[0] = intermediateAngle;
                } else {
                    g2[0] = -intermediateAngle;
                }

                double x0 = g2[0];
                double x1 = -g2[0];
                double y0 = func.invoke(x0);
                if (!Double.isNaN(y0)) {
                    g2[0] = y0;
                    break;
                }
                y0 = func.invoke(x1);
                if (!Double.isNaN(y0)) {
                    g2[0] = y0;
                    break;
                }
            }

            if (i++ < 3) {
                continue;
            }
            break;
        }

        if (i > 3) {
            return null;
        }

        double r1 = ds3[i];
        // acceleration must equal change in speed over time.
        double f0 = v0 / r1;
        // The final speed follows from constant acceleration over the middle portion's duration.
        double vf = v0 + accel * t2[0];
        return getSegment(h0, hf, r1, r1, g0, f0, g2[0], f0, g2[0], v0, vf, sf, t1[0], t2[0], 0.0);
    }

    /**
     * Given the intermediate angle, solves in closed form for the surface distance and the three
     * portion times. The angle's sign is first set from the height change; if any time comes out
     * negative, the opposite sign is tried once, and null is returned if that also fails.
     */
    private static StandardTransitionProfileSegment getSegmentWithUnspecifiedDistance(final double h0,
            final double hf,
            final double a0,
            final double af,
            final double v0,
            final double vf,
            double g0,
            double gf,
            double alpha) {
        double cAlpha = Math.cos(alpha);

        // An intermediate angle steeper than vertical cannot be flown forward.
        if (cAlpha < 0) {
            return null;
        }

        double f0 = a0 / v0;
        double ff = af / vf;
        double v0sqr = v0 * v0;
        double vfsqr = vf * vf;

        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        double r1 = v0sqr / a0;
        double r3 = vfsqr / af;
        // A descending segment starts with a negative intermediate angle.
        double newAlpha = Math.abs(alpha);
        if (hf < h0) {
            newAlpha = -newAlpha;
        }
        double surfaceDist = -(r3 - r1 + r1 * Math.cos(g0 - newAlpha) + (h0 - hf) * Math.cos(newAlpha) - r3
                * Math.cos(newAlpha - gf)) / Math.sin(newAlpha);
        double t1 = r1 * (newAlpha - g0) / v0;
        double t2 = -2 * (h0 - hf + r1 * Math.cos(g0) + (r3 - r1) * Math.cos(newAlpha) - r3 * Math.cos(gf))
                    / (Math.sin(newAlpha) * (v0 + vf));
        double t3 = r3 * (gf - newAlpha) / vf;

        if (t1 < 0 || t2 < 0 || t3 < 0) {
            newAlpha = -newAlpha;

            t1 = r1 * (newAlpha - g0) / v0;
            t2 = -2 * (h0 - hf + r1 * Math.cos(g0) + (r3 - r1) * Math.cos(newAlpha) - r3 * Math.cos(gf))
                 / (Math.sin(newAlpha) * (v0 + vf));
            t3 = r3 * (gf - newAlpha) / vf;

            if (t1 < 0 || t2 < 0 || t3 < 0) {
                return null;
            }
        }

        return getSegment(h0, hf, r1, r3, g0, f0, gf, ff, newAlpha, v0, vf, surfaceDist, t1, t2, t3);
    }

    /**
     * Solves for the intermediate angle that reaches the final vertical rate di, with middle
     * acceleration ai. When givenGf is null, the final angle equals the intermediate angle.
     */
    @Nullable
    private static StandardTransitionProfileSegment getSegmentWithUnspecifiedFinalConditions(final double h0,
            final double a0,
            final double af,
            final double ai,
            final double v0,
            final double g0,
            @Nullable
            final Double givenGf,
            final double di,
            final double sf) {
        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        final double v0sqr = v0 * v0;
        // Radius of the entry arc. Its sign may be flipped below so that t1 is non-negative.
        double r1 = v0sqr / a0;
        BrentFindRoot brent;

        double pitchDirection = 0;
        // With non-negative ai, the intermediate angle is found by Brent search. Otherwise it
        // follows directly from asin(di/v0).
        if (ai >= 0) {
            // Solve for the intermediate angle.
            if (givenGf != null) {
                brent = new BrentFindRoot(new RealValuedScalarFunction() {
                    @Override
                    public double invoke(double x) {
                        double cAlpha = Math.cos(x);
                        double sAlpha = Math.sin(x);
                        double value = (-a0 * af * v0sqr * cAlpha + a0 * di * di * (-2 * ai + af * cAlpha / sAlpha) / sAlpha
                                        - 2 * af * ai * (a0 * sf + v0sqr *
                                                         Math.sin(g0) - v0sqr * sAlpha) + 2 * a0 * di * di * ai *
                                        Math.sin(givenGf) / (sAlpha * sAlpha)) / (2 * a0 * af * ai);
                        return value;
                    }
                }, 1e-12, 1e-12, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);
            } else {
                brent = new BrentFindRoot(new RealValuedScalarFunction() {
                    @Override
                    public double invoke(double x) {
                        double cAlpha = Math.cos(x);
                        double sAlpha = Math.sin(x);
                        return (-a0 * v0sqr * cAlpha + a0 * di * di * cAlpha / (sAlpha * sAlpha) - 2 * ai * (a0 * sf + v0sqr *
                                Math.sin(g0) - v0sqr * sAlpha)) / (2 * a0 * ai);
                    }
                }, 1e-12, 1e-12, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);
            }

            // The bracket starts just above zero because the root functions divide by sin(x),
            // which is zero at zero. For a negative di, the bracket is mirrored to (-π/2, -1e-12).
            double x0 = 1e-12;
            double x1 = Math.PI / 2;
            if (di < 0) {
                x1 = -x0;
                x0 = -Math.PI / 2;
            }

            if (brent.checkInitialBracketingPoints(x0, x1)) {
                brent.setInitialBracketingPoints(x0, x1);
            } else {
                return null;
            }

            int maxIterations = 30;
            boolean solved = brent.findRoot(maxIterations);
            if (solved) {
                double alpha = brent.getRoot();
                double givenGf2 = givenGf != null ? givenGf.doubleValue() : alpha;
                double cAlpha = Math.cos(alpha);
                double sAlpha = Math.sin(alpha);
                final double hf = h0 + v0sqr * ((Math.cos(g0) - cAlpha) / a0 + sAlpha / (2 * ai)) + di * di * (1.0 / (2 * ai) + (
                        cAlpha / sAlpha - Math.cos(givenGf2) / sAlpha) / af) / sAlpha;

                // The speed on the straight portion is the vertical rate divided by the sine of
                // its angle. For example, 10 m/s at 30° gives 20 m/s.
                final double vf = Math.abs(di / sAlpha);

                double r3 = di * di / (af * sAlpha * sAlpha);
                double t1 = r1 * (alpha - g0) / v0;
                // A negative time with mismatched signs means the arc bends the other way, so the
                // radius is negated. When the signs already match, a negative t1 remains and is
                // rejected below.
                if (t1 < 0 && MathHelper.sign(r1) != MathHelper.sign(alpha - g0)) {
                    r1 = -r1;
                    t1 = r1 * (alpha - g0) / v0;
                }

                double t2 = (di / sAlpha - v0) / ai;
                double t3 = r3 * (givenGf2 - alpha) / vf;
                if (t3 < 0 && MathHelper.sign(r3) != MathHelper.sign(givenGf2 - alpha)) {
                    r3 = -r3;
                    t3 = r3 * (givenGf2 - alpha) / vf;
                }

                // Only t1 and t2 are checked; a negative t3 is passed on to getSegment.
                if (t1 < 0 || t2 < 0) {
                    return null;
                }

                return getSegment(h0, hf, r1, r3, g0, a0 / v0, givenGf2, af / vf, alpha, v0, vf, sf, t1, t2, t3);
            } else {
                return null;
            }
        } else {
            // The intermediate angle follows directly from the final vertical rate.
            pitchDirection = Math.asin(di / v0);
            double alpha = pitchDirection;

            double givenGf2 = givenGf != null ? givenGf.doubleValue() : pitchDirection;

            double hf = v0sqr * (a0 - af + af * Math.cos(g0 - alpha) - a0 * Math.cos(alpha - givenGf2) - 2 * ai * Math
                    .sin(g0 - givenGf2) + 2 * ai * Math.sin(alpha - givenGf2)) / (a0 * (af * Math.cos(pitchDirection)
                                                                                        - 2 * ai * Math.sin(pitchDirection) + 2 * ai * Math.sin(givenGf2))) + (a0 * af * h0 * Math
                    .cos(pitchDirection) + 2 * a0 * sf * ai * Math.cos(pitchDirection) - 2 * a0 * sf * ai * Math
                    .cos(givenGf2) + a0 * af * sf * Math.sin(pitchDirection) - sf * a0 * h0 * ai * Math
                    .sin(pitchDirection) + 2 * a0 * h0 * ai * Math.sin(givenGf2)) / (a0 * (af * Math.cos(pitchDirection)
                                                                                            - 2 * ai * Math.sin(pitchDirection) + 2 * ai * Math.sin(givenGf2)));

            double rho = a0 * (af + 2 * ai * Math.sin(givenGf2) / Math.cos(pitchDirection) - 2 * ai * Math
                    .tan(pitchDirection));
            double vf = Math.sqrt(af * (2 * ai * (a0 * sf + v0sqr * Math.sin(g0)) / Math.cos(pitchDirection)
                                        + v0sqr * (a0 - 2 * ai * Math.tan(pitchDirection))) / rho);

            r1 = v0sqr / a0;
            double r3 = di * di / (af * Math.sin(pitchDirection) * Math.sin(pitchDirection));

            double t1 = r1 * (alpha - g0) / v0;
            if (t1 < 0 && MathHelper.sign(r1) != MathHelper.sign(alpha - g0)) {
                r1 = -r1;
                t1 = r1 * (alpha - g0) / v0;
            }

            double t2 = (-v0 + Math.sqrt(af * Math.cos(pitchDirection) *
                                         (a0 * v0sqr * Math.cos(pitchDirection) + 2 * ai * (a0 * sf + v0sqr * Math
                                                 .sin(g0) - v0sqr * Math.sin(pitchDirection))) / rho) / Math
                    .cos(pitchDirection)) / ai;
            double t3 = r3 * (givenGf2 - alpha) / vf;
            if (t3 < 0 && MathHelper.sign(r3) != MathHelper.sign(givenGf2 - alpha)) {
                r3 = -r3;
                t3 = r3 * (givenGf2 - alpha) / vf;
            }

            if (t1 < 0 || t2 < 0) {
                return null;
            }

            return getSegment(h0, hf, r1, r3, g0, a0 / v0, givenGf2, af / vf, alpha, v0, vf, sf, t1, t2, t3);
        }
    }

    /**
     * Closed form for a fixed intermediate angle and surface distance, giving the final height.
     * The sign of the angle is flipped once when any portion time is negative.
     */
    private static StandardTransitionProfileSegment getSegmentWithUnspecifiedFinalHeight(double h0,
            double a0,
            double af,
            double v0,
            double vf,
            double g0,
            double gf,
            double intermediateAngle,
            double sf) {
        double cAlpha = Math.cos(intermediateAngle);

        if (cAlpha < 0) {
            return null;
        }

        double f0 = a0 / v0;
        double ff = af / vf;
        double v0sqr = v0 * v0;
        double vfsqr = vf * vf;

        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        double r1 = v0sqr / a0;
        double r3 = vfsqr / af;

        double alpha = intermediateAngle;

        double hf = (r3 - r1 + r1 * Math.cos(g0 - alpha) + h0 * Math.cos(alpha) - r3 * Math.cos(alpha - gf)
                     + sf * Math.sin(alpha)) / Math.cos(alpha);
        double t1 = r1 * (alpha - g0) / v0;
        double t2 = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(alpha) - r3 * Math.sin(gf)) / (Math.cos(alpha) * (v0 +
                vf));
        double t3 = r3 * (gf - alpha) / vf;

        if (t1 < 0 || t2 < 0 || t3 < 0) {
            alpha = -alpha;
            t1 = r1 * (alpha - g0) / v0;
            t2 = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(alpha) - r3 * Math.sin(gf)) / (Math.cos(alpha) * (v0 +
                    vf));
            t3 = r3 * (gf - alpha) / vf;

            if (t1 < 0 || t2 < 0 || t3 < 0) {
                return null;
            }
        }

        return getSegment(
                h0,
                hf,
                r1,
                r3,
                g0,
                f0,
                gf,
                ff,
                alpha,
                v0,
                vf,
                sf,
                t1,
                t2,
                t3);
    }

    /**
     * Mirror of getSegmentWithUnspecifiedFinalHeight, solving for the initial height from the
     * final one.
     */
    @Nullable
    private static StandardTransitionProfileSegment getSegmentWithUnspecifiedInitialHeight(final double hf,
            final double a0,
            final double af,
            final double v0,
            final double vf,
            final double g0,
            final double gf,
            final double intermediateAngle,
            final double sf) {
        double cAlpha = Math.cos(intermediateAngle);

        if (cAlpha < 0) {
            return null;
        }

        double f0 = a0 / v0;
        double ff = af / vf;
        double v0sqr = v0 * v0;
        double vfsqr = vf * vf;

        // Because the radius of curvature has to be finite and nonzero, the acceleration cannot be zero. This would imply zero
        // velocity, which is theoretically possible, except it introduces division by zero issues that complicate the
        // evaluation and are really corner cases that are not germane to this discussion at all. The upshot is that the
        // denominator is nonzero below, except in corner cases.
        double r1 = v0sqr / a0;
        double r3 = vfsqr / af;

        double alpha = intermediateAngle;

        double h0 = (r1 - r3 - r1 * Math.cos(g0 - alpha) + hf * Math.cos(alpha) + r3 * Math.cos(alpha - gf) - sf * Math
                .sin(alpha)) / Math.cos(alpha);
        double t1 = r1 * (alpha - g0) / v0;
        double t2 = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(alpha) - r3 * Math.sin(gf)) / (Math.cos(alpha) * (v0 +
                vf));
        double t3 = r3 * (gf - alpha) / vf;

        if (t1 < 0 || t2 < 0 || t3 < 0) {
            alpha = -alpha;
            t1 = r1 * (alpha - g0) / v0;
            t2 = 2 * (sf + r1 * Math.sin(g0) + (r3 - r1) * Math.sin(alpha) - r3 * Math.sin(gf)) / (Math.cos(alpha) * (v0 +
                    vf));
            t3 = r3 * (gf - alpha) / vf;

            if (t1 < 0 || t2 < 0 || t3 < 0) {
                return null;
            }
        }

        StandardTransitionProfileSegment segment = getSegment(
                h0,
                hf,
                r1,
                r3,
                g0,
                f0,
                gf,
                ff,
                alpha,
                v0,
                vf,
                sf,
                t1,
                t2,
                t3);

        return segment;
    }

    /**
     * Builds a segment from three pieces: a circular arc of radius initialRadius, a straight
     * portion of constant acceleration along intermediateAngle lasting t2, and a second arc of
     * radius finalRadius. Returns null only when any of t1, t2 or t3 is NaN; negative times are
     * not rejected here, so callers must check them first.
     */
    private static StandardTransitionProfileSegment getSegment(double initialHeight,
            double finalHeight,
            double initialRadius,
            double finalRadius,
            double initialAngle,
            double initialAngleRate,
            double finalAngle,
            double finalAngleRate,
            double intermediateAngle,
            double initialSpeed,
            double finalSpeed,
            double surfaceDist,
            double t1,
            double t2,
            double t3) {
        if (!(Double.isNaN(t1) || Double.isNaN(t2) || Double.isNaN(t3))) {
            // The offsets place each arc so that height and length are continuous where the pieces
            // meet. The first arc starts at initialHeight and at length -R·sin(initialAngle), so
            // the getFirstLength evaluation at time zero returns zero.
            double x1 = -(initialRadius * Math.sin(initialAngle));
            double y1 = initialRadius * (Math.cos(initialAngle) - 1) + initialHeight;
            double x2 = initialRadius * Math.sin(intermediateAngle) + x1;
            double y2 = initialRadius * (1 - Math.cos(intermediateAngle)) + y1;
            double r23 = initialSpeed * Math.sin(intermediateAngle);
            double s23 = initialSpeed * Math.cos(intermediateAngle);
            // The middle portion's acceleration along the path is the speed change over its
            // duration. For example, going from 50 to 60 m/s over t2 = 5 s gives 2 m/s², split
            // into horizontal and vertical parts by the cosine and sine of the intermediate angle.
            // A zero t2 with unequal speeds gives an infinite or NaN acceleration.
            double acceleration = (finalSpeed - initialSpeed) / t2;
            double accel1 = acceleration * Math.cos(intermediateAngle);
            double accel2 = acceleration * Math.sin(intermediateAngle);
            double x3 = 0.5 * accel1 * t2 * t2 + s23 * t2 + x2;
            double y3 = 0.5 * accel2 * t2 * t2 + r23 * t2 + y2;
            double x4 = -(finalRadius * Math.sin(intermediateAngle)) + x3;
            double y4 = finalRadius * (Math.cos(intermediateAngle) - 1) + y3;

            StandardTransitionProfileSegment segment = new StandardTransitionProfileSegment();

            // The segment times are capped at a large finite value.
            segment.m_firstTime = Duration.fromSeconds(Math.min(1.855425871008E14, t1));
            segment.m_secondTime = Duration.fromSeconds(Math.min(1.855425871008E14, t1 + t2));
            segment.m_totalTime = Duration.fromSeconds(Math.min(1.855425871008E14, t1 + t2 + t3));
            segment.m_inclineTime = segment.m_totalTime;

            segment.m_totalDistance = surfaceDist;

            // parameters for the first arc.
            segment.m_initialRadius = initialRadius;
            segment.m_initialAngle = initialAngle;
            segment.m_initialAngleRate = initialAngleRate;
            segment.m_initialHeightOffset = y1;
            segment.m_initialLengthOffset = x1;
            segment.m_intermediateLengthOffset = x2;
            segment.m_intermediateHeightOffset = y2;
            segment.m_intermediateHorizontalRate = s23;
            segment.m_intermediateHorizontalAcceleration = accel1;
            segment.m_intermediateVerticalRate = r23;
            segment.m_intermediateVerticalAcceleration = accel2;
            segment.m_finalRadius = finalRadius;
            segment.m_intermediateAngle = intermediateAngle;
            segment.m_finalAngleRate = finalAngleRate;
            segment.m_finalHeightOffset = y4;
            segment.m_finalLengthOffset = x4;

            // The boundary distances are measured at the piece boundary times.
            // getTotalTime(double) uses them to choose the piece that contains a given distance,
            // so they must be set before the total time is recomputed below.
            segment.m_firstDistance = segment.getFirstLength(segment.m_firstTime, 0).getValue();
            segment.m_secondDistance = segment.getSecondLength(segment.m_secondTime, 0).getValue();

            // Recompute the total time from the surface distance.
            segment.m_totalTime = segment.getTotalTime(surfaceDist);
            // When there is no final arc, the second boundary is moved to the recomputed total
            // time so that the middle portion covers the whole remaining span.
            if (Math.abs(t3) < 0.00000000000001) {
                segment.m_secondTime = segment.m_totalTime;
            }

            return segment;
        } else {
            return null;
        }
    }

    /**
     * A segment of zero duration and zero distance that holds the height and the velocity
     * direction. Arc radii and rates are left at zero, so only the middle-portion formulas give
     * meaningful values.
     */
    @Nonnull
    private static StandardTransitionProfileSegment getDegenerateSegment(double initialHeight, double initialAngle, double initialSpeed) {
        StandardTransitionProfileSegment segment = new StandardTransitionProfileSegment();

        segment.m_firstTime = Duration.fromSeconds(0);
        segment.m_secondTime = Duration.fromSeconds(0);
        segment.m_totalTime = Duration.fromSeconds(0);
        segment.m_inclineTime = Duration.fromSeconds(0);

        segment.m_totalDistance = 0;

        // parameters for the first arc.
        segment.m_initialHeightOffset = initialHeight;
        segment.m_initialAngle = initialAngle;
        segment.m_intermediateAngle = initialAngle;
        segment.m_intermediateHeightOffset = initialHeight;

        segment.m_intermediateVerticalRate = initialSpeed * Math.sin(initialAngle);
        segment.m_intermediateHorizontalRate = initialSpeed * Math.cos(initialAngle);
        segment.m_secondDistance = 0;
        segment.m_finalAngleRate = 0;
        segment.m_finalHeightOffset = initialHeight;
        segment.m_finalLengthOffset = 0;
        return segment;
    }

    private StandardTransitionProfileSegment() {
    }

    private StandardTransitionProfileSegment(@Nonnull StandardTransitionProfileSegment segment, @Nonnull CopyContext context) {
        super(segment, context);
        this.m_firstDistance = segment.m_firstDistance;
        this.m_secondDistance = segment.m_secondDistance;
        this.m_totalDistance = segment.m_totalDistance;
        this.m_finalAngleRate = segment.m_finalAngleRate;
        this.m_finalHeightOffset = segment.m_finalHeightOffset;
        this.m_finalLengthOffset = segment.m_finalLengthOffset;
        this.m_finalRadius = segment.m_finalRadius;
        this.m_firstTime = segment.m_firstTime;
        this.m_inclineTime = segment.m_inclineTime;
        this.m_initialAngle = segment.m_initialAngle;
        this.m_initialAngleRate = segment.m_initialAngleRate;
        this.m_initialHeightOffset = segment.m_initialHeightOffset;
        this.m_initialLengthOffset = segment.m_initialLengthOffset;
        this.m_initialRadius = segment.m_initialRadius;
        this.m_intermediateAngle = segment.m_intermediateAngle;
        this.m_intermediateHeightOffset = segment.m_intermediateHeightOffset;
        this.m_intermediateLengthOffset = segment.m_intermediateLengthOffset;
        this.m_intermediateHorizontalAcceleration = segment.m_intermediateHorizontalAcceleration;
        this.m_intermediateHorizontalRate = segment.m_intermediateHorizontalRate;
        this.m_intermediateVerticalAcceleration = segment.m_intermediateVerticalAcceleration;
        this.m_intermediateVerticalRate = segment.m_intermediateVerticalRate;
        this.m_secondTime = segment.m_secondTime;
        this.m_totalTime = segment.m_totalTime;

        // The height reference is passed through the copy context so that a deep copy can
        // substitute its own copy. All other fields are values or Durations and are assigned
        // directly.
        this.m_heightReference = context.updateReference(segment.m_heightReference);
    }

    /**
     * See {@link agi.foundation.infrastructure.InfrastructureBase#clone(agi.foundation.infrastructure.CopyContext)}.
     */
    @Override
    public Object clone(CopyContext copyContext) {
        return new StandardTransitionProfileSegment(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(ProfileSegment rhs) {
        StandardTransitionProfileSegment typedRhs = rhs instanceof StandardTransitionProfileSegment ? (StandardTransitionProfileSegment) rhs : null;
        if (typedRhs == null) {
            return false;
        }

        return areSameDefinition(m_firstDistance, typedRhs.m_firstDistance)
               && areSameDefinition(m_secondDistance, typedRhs.m_secondDistance)
               && areSameDefinition(m_totalDistance, typedRhs.m_totalDistance)
               && areSameDefinition(m_finalAngleRate, typedRhs.m_finalAngleRate)
               && areSameDefinition(m_finalHeightOffset, typedRhs.m_finalHeightOffset)
               && areSameDefinition(m_finalLengthOffset, typedRhs.m_finalLengthOffset)
               && areSameDefinition(m_finalRadius, typedRhs.m_finalRadius)
               && areSameDefinition(m_firstTime, typedRhs.m_firstTime)
               && areSameDefinition(m_inclineTime, typedRhs.m_inclineTime)
               && areSameDefinition(m_initialAngle, typedRhs.m_initialAngle)
               && areSameDefinition(m_initialAngleRate, typedRhs.m_initialAngleRate)
               && areSameDefinition(m_initialHeightOffset, typedRhs.m_initialHeightOffset)
               && areSameDefinition(m_initialLengthOffset, typedRhs.m_initialLengthOffset)
               && areSameDefinition(m_initialRadius, typedRhs.m_initialRadius)
               && areSameDefinition(m_intermediateAngle, typedRhs.m_intermediateAngle)
               && areSameDefinition(m_intermediateHeightOffset, typedRhs.m_intermediateHeightOffset)
               && areSameDefinition(m_intermediateLengthOffset, typedRhs.m_intermediateLengthOffset)
               && areSameDefinition(m_intermediateHorizontalAcceleration, typedRhs.m_intermediateHorizontalAcceleration)
               && areSameDefinition(m_intermediateHorizontalRate, typedRhs.m_intermediateHorizontalRate)
               && areSameDefinition(m_intermediateVerticalAcceleration, typedRhs.m_intermediateVerticalAcceleration)
               && areSameDefinition(m_intermediateVerticalRate, typedRhs.m_intermediateVerticalRate)
               && areSameDefinition(m_secondTime, typedRhs.m_secondTime)
               && areSameDefinition(m_totalTime, typedRhs.m_totalTime)
               && areSameDefinition(m_heightReference, typedRhs.m_heightReference);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
                792134,
                super.computeCurrentDefinitionHashCode(),
                getDefinitionHashCode(m_firstDistance),
                getDefinitionHashCode(m_secondDistance),
                getDefinitionHashCode(m_totalDistance),
                getDefinitionHashCode(m_finalAngleRate),
                getDefinitionHashCode(m_finalHeightOffset),
                getDefinitionHashCode(m_finalLengthOffset),
                getDefinitionHashCode(m_finalRadius),
                DefinitionalObject.getDefinitionHashCode(m_firstTime),
                DefinitionalObject.getDefinitionHashCode(m_inclineTime),
                getDefinitionHashCode(m_initialAngle),
                getDefinitionHashCode(m_initialAngleRate),
                getDefinitionHashCode(m_initialHeightOffset),
                getDefinitionHashCode(m_initialLengthOffset),
                getDefinitionHashCode(m_initialRadius),
                getDefinitionHashCode(m_intermediateAngle),
                getDefinitionHashCode(m_intermediateHeightOffset),
                getDefinitionHashCode(m_intermediateLengthOffset),
                getDefinitionHashCode(m_intermediateHorizontalAcceleration),
                getDefinitionHashCode(m_intermediateHorizontalRate),
                getDefinitionHashCode(m_intermediateVerticalAcceleration),
                getDefinitionHashCode(m_intermediateVerticalRate),
                DefinitionalObject.getDefinitionHashCode(m_secondTime),
                DefinitionalObject.getDefinitionHashCode(m_totalTime),
                DefinitionalObject.getDefinitionHashCode(m_heightReference));
    }

    @Override
    public double getHeight(@Nonnull Duration time) {
        return getHeight(time, 0).getValue();
    }

    @Override
    @Nonnull
    public Motion1<Double> getHeight(@Nonnull Duration time, int levelsOfDerivative) {
        // The boundary times are inclusive for the middle and final pieces. Times after the end
        // are held at the final state.
        if (Duration.lessThan(time, m_firstTime)) {
            return getFirstHeight(time, levelsOfDerivative);
        } else if (Duration.lessThanOrEqual(time, m_secondTime)) {
            return getSecondHeight(time, levelsOfDerivative);
        } else if (Duration.lessThanOrEqual(time, m_totalTime)) {
            return getThirdHeight(time, levelsOfDerivative);
        } else {
            // Time is greater than totalTime.
            return getThirdHeight(m_totalTime, levelsOfDerivative);
        }
    }

    @Nonnull
    private Motion1<Double> getFirstHeight(@Nonnull Duration time, int derivatives) {
        double t = time.getTotalSeconds();
        double alpha = m_initialAngle + m_initialAngleRate * t;

        double height = m_initialRadius * (1 - Math.cos(alpha)) + m_initialHeightOffset;

        // Derivatives are limited to the second for the arcs. The middle pieces do not clamp, and
        // asking them for more than two leaves the extra entries at zero.
        derivatives = Math.min(derivatives, 2);
        double[] results = new double[1 + derivatives];
        results[0] = height;
        if (derivatives > 0) {
            results[1] = m_initialRadius * Math.sin(alpha) * m_initialAngleRate;
            if (derivatives > 1) {
                results[2] = m_initialRadius * Math.cos(alpha) * m_initialAngleRate * m_initialAngleRate;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Nonnull
    private Motion1<Double> getSecondHeight(@Nonnull Duration time, int derivatives) {
        double t = time.subtract(m_firstTime).getTotalSeconds();
        double height = m_intermediateVerticalRate * t + .5 * m_intermediateVerticalAcceleration * t * t + m_intermediateHeightOffset;

        double[] results = new double[1 + derivatives];
        results[0] = height;
        if (derivatives > 0) {
            results[1] = m_intermediateVerticalRate + m_intermediateVerticalAcceleration * t;
            if (derivatives > 1) {
                results[2] = m_intermediateVerticalAcceleration;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Nonnull
    private Motion1<Double> getThirdHeight(@Nonnull Duration time, int derivatives) {
        double t = time.subtract(m_secondTime).getTotalSeconds();
        double alpha = m_intermediateAngle + m_finalAngleRate * t;

        double height = m_finalRadius * (1 - Math.cos(alpha)) + m_finalHeightOffset;

        derivatives = Math.min(derivatives, 2);
        double[] results = new double[1 + derivatives];
        results[0] = height;
        if (derivatives > 0) {
            results[1] = m_finalRadius * Math.sin(alpha) * m_finalAngleRate;
            if (derivatives > 1) {
                results[2] = m_finalRadius * Math.cos(alpha) * m_finalAngleRate * m_finalAngleRate;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Override
    public double getSurfaceMotion(@Nonnull Duration time) {
        return getSurfaceMotion(time, 0).getValue();
    }

    @Override
    @Nonnull
    public Motion1<Double> getSurfaceMotion(@Nonnull Duration time, int derivatives) {
        // A zero-length segment uses only the middle formulas, because the degenerate segment has
        // no arc data.
        if (m_totalDistance == 0) {
            return getSecondLength(time, derivatives);
        } else if (Duration.lessThan(time, m_firstTime)) {
            return getFirstLength(time, derivatives);
        } else if (Duration.lessThanOrEqual(time, m_secondTime)) {
            return getSecondLength(time, derivatives);
        } else if (Duration.lessThanOrEqual(time, m_totalTime)) {
            return getThirdLength(time, derivatives);
        } else {
            // Time is greater than totalTime.
            return getThirdLength(m_totalTime, derivatives);
        }
    }

    @Nonnull
    private Motion1<Double> getFirstLength(@Nonnull Duration time, int derivatives) {
        double t = time.getTotalSeconds();
        double alpha = m_initialAngle + m_initialAngleRate * t;

        double length = m_initialRadius * Math.sin(alpha) + m_initialLengthOffset;

        derivatives = Math.min(derivatives, 2);
        double[] results = new double[1 + derivatives];
        results[0] = length;
        if (derivatives > 0) {
            results[1] = m_initialRadius * Math.cos(alpha) * m_initialAngleRate;
            if (derivatives > 1) {
                results[2] = m_initialRadius * -Math.sin(alpha) * m_initialAngleRate * m_initialAngleRate;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Nonnull
    private Motion1<Double> getSecondLength(@Nonnull Duration time, int derivatives) {
        double t = time.subtract(m_firstTime).getTotalSeconds();
        double length = m_intermediateHorizontalRate * t + .5 * m_intermediateHorizontalAcceleration * t * t + m_intermediateLengthOffset;

        double[] results = new double[1 + derivatives];
        results[0] = length;
        if (derivatives > 0) {
            results[1] = m_intermediateHorizontalRate + m_intermediateHorizontalAcceleration * t;
            if (derivatives > 1) {
                results[2] = m_intermediateHorizontalAcceleration;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Nonnull
    private Motion1<Double> getThirdLength(@Nonnull Duration time, int derivatives) {
        double t = time.subtract(m_secondTime).getTotalSeconds();
        double alpha = m_intermediateAngle + m_finalAngleRate * t;

        double length = m_finalRadius * Math.sin(alpha) + m_finalLengthOffset;

        derivatives = Math.min(derivatives, 2);
        double[] results = new double[1 + derivatives];
        results[0] = length;
        if (derivatives > 0) {
            results[1] = m_finalRadius * Math.cos(alpha) * m_finalAngleRate;
            if (derivatives > 1) {
                results[2] = m_finalRadius * -Math.sin(alpha) * m_finalAngleRate * m_finalAngleRate;
            }
        }

        return new Motion1<Double>(ArrayConverter.convertArray(results));
    }

    @Override
    @Nonnull
    public Duration getTotalTime() {
        return m_totalTime;
    }

    @Override
    public TerrainProvider getHeightReference(@Nonnull Duration time) {
        return m_heightReference;
    }

    @Override
    @Nonnull
    public Duration getTotalTime(double distance) {
        // Maps a surface distance back to a time by inverting the piece that contains it.
        if (distance == 0) {
            return Duration.getZero();
        } else if (distance < m_firstDistance) {
            assert m_initialRadius != 0 : "m_initialRadius != 0";
            // Inverts length = R·sin(α) + offset. The asin gives only the principal branch, so the
            // arc is assumed to stay within ±90°.
            double alphaInverse = Math.asin((distance - m_initialLengthOffset) / m_initialRadius);

            assert m_initialAngleRate != 0 : "m_initialAngleRate != 0";
            double t = (alphaInverse - m_initialAngle) / m_initialAngleRate;

            return Duration.fromSeconds(t);
        } else if (distance <= m_secondDistance) {
            // Solves ½·a·t² + v·t + (offset - d) = 0 for the time into the middle portion.
            double[] quadSolutionFactors = QuadraticRealPolynomial.realRoots(
                    .5 * m_intermediateHorizontalAcceleration,
                    m_intermediateHorizontalRate,
                    (m_intermediateLengthOffset - distance));
            if (quadSolutionFactors.length == 0) {
                // No real root means the distance is never reached moving forward.
                throw new IllegalStateException(Localization.getArcLengthInvalidRetrograde());
            } else if (quadSolutionFactors.length == 1) {
                return Duration.add(Duration.fromSeconds(quadSolutionFactors[0]), m_firstTime);
            } else {
                // With two roots, the smallest positive one is the first time the distance is
                // reached. If neither root is positive, t stays Double.MAX_VALUE.
                double t = Double.MAX_VALUE;
                for (double temp : quadSolutionFactors) {
                    if (temp > 0 && temp < t) {
                        t = temp;
                    }
                }
                return Duration.add(Duration.fromSeconds(t), m_firstTime);
            }
        } else if (distance < m_totalDistance) {
            assert m_finalRadius != 0 : "m_finalRadius != 0";
            double alphaInverse = Math.asin((distance - m_finalLengthOffset) / m_finalRadius);

            assert m_finalAngleRate != 0 : "m_finalAngleRate != 0";
            double t = (alphaInverse - m_intermediateAngle) / m_finalAngleRate;
            return Duration.add(Duration.fromSeconds(t), m_secondTime);
        } else {
            // Input distance is at least the total distance; return the total time.
            return m_totalTime;
        }
    }

    public final double getTotalDistance() {
        return m_totalDistance;
    }

    public final double getIntermediateInclineAngle() {
        return m_intermediateAngle;
    }

    public final double getIntermediateVerticalRate() {
        return m_intermediateVerticalRate;
    }

    /**
     * The vertical rate is linear in time on the middle portion, so its largest magnitude is at one
     * of its two ends; the rate of larger magnitude is returned, with its sign.
     */
    public final double getMaximumIntermediateVerticalRate() {
        double finalRate = m_intermediateVerticalRate + m_intermediateVerticalAcceleration * m_secondTime.subtract(m_firstTime).getTotalSeconds();
        return Math.abs(finalRate) > Math.abs(m_intermediateVerticalRate) ? finalRate : m_intermediateVerticalRate;
    }

    public final double getIntermediateHorizontalRate() {
        return m_intermediateHorizontalRate;
    }

    public final double getIntermediateVerticalAcceleration() {
        return m_intermediateVerticalAcceleration;
    }

    public final double getIntermediateHorizontalAcceleration() {
        return m_intermediateHorizontalAcceleration;
    }

    public final double getIntermediateAccelerationAlongSlope() {
        // The magnitude takes the sign of the horizontal part, so slowing down while moving
        // forward reads as negative.
        return MathHelper.sign(m_intermediateHorizontalAcceleration) *
               Math.sqrt(m_intermediateVerticalAcceleration * m_intermediateVerticalAcceleration
                         + m_intermediateHorizontalAcceleration * m_intermediateHorizontalAcceleration);
    }

    @Nonnull
    public final Duration getInitialDuration() {
        return m_firstTime;
    }

    @Nonnull
    public final Duration getIntermediateDuration() {
        return m_secondTime.subtract(m_firstTime);
    }

    @Nonnull
    public final Duration getFinalDuration() {
        return m_totalTime.subtract(m_secondTime);
    }

    @Nonnull
    public final Duration getTotalDuration() {
        return m_totalTime;
    }

    public final double getInitialHeight() {
        return getHeight(Duration.fromSeconds(0), 0).getValue();
    }

    public final double getFinalHeight() {
        return getHeight(m_totalTime, 0).getValue();
    }

    public final double getInitialHeightRate() {
        return getHeight(Duration.fromSeconds(0), 1).getFirstDerivative();
    }

    public final double getFinalHeightRate() {
        return getHeight(getTotalTime(), 1).getFirstDerivative();
    }

    public final double getInitialAngle() {
        return m_initialAngle;
    }

    public final double getFinalAngle() {
        // The final angle is the intermediate angle advanced at the exit arc's constant angular
        // rate over the arc's duration.
        return m_finalAngleRate * (m_totalTime.subtract(m_secondTime)).getTotalSeconds() + m_intermediateAngle;
    }

    public final double getInitialSurfaceSpeed() {
        return getSurfaceMotion(Duration.getZero(), 1).getFirstDerivative();
    }

    public final double getFinalSurfaceSpeed() {
        return getSurfaceMotion(m_totalTime, 1).getFirstDerivative();
    }

    // The first adjustable parameter is the horizontal surface distance at which the first portion of the transition transforms into the
    // second
    // middle portion of the transition.
    /** The first adjustable parameter is the horizontal surface distance at which the first portion of the transition transforms into
     * the second middle portion of the transition.*/
    private double m_firstDistance;

    // The second adjustable parameter is the horizontal surface distance at which the middle portion of the transition transforms into
    // the third and final portion of the transition.
    /** The second adjustable parameter is the horizontal surface distance at which the middle portion of the transition transforms into
     * the third and final portion of the transition. */
    private double m_secondDistance;

    // The third adjustable parameter is the total horizontal surface distance being flown by the geometry.
    /** The third adjustable parameter is the total horizontal surface distance being flown by the geometry. */
    private double m_totalDistance;

    // The fourth adjustable parameter is the final angular rate in the third segment.
    /** The fourth adjustable parameter is the final angular rate in the third segment. */
    private double m_finalAngleRate;

    // The fifth adjustable parameter is the final height of the third segment.
    /** The fifth adjustable parameter is the final height of the third segment */
    private double m_finalHeightOffset;

    // The sixth adjustable parameter is the x or length axis of the third segment.
    /** The sixth adjustable parameter is the x or length axis of the third segment. */
    private double m_finalLengthOffset;

    // The ninth adjustable parameter is the initial flight path angle.
    /** The ninth adjustable parameter is the initial flight path angle. */
    private double m_initialAngle;

    // The tenth adjustable parameter is the initial flight path angle rate (the angle rate of the first segment).
    /** The tenth adjustable parameter is the initial flight path angle rate (the angle rate of the first segment). */
    private double m_initialAngleRate;

    // The eleventh adjustable parameter is the initial height.
    /** The eleventh adjustable parameter is the initial height. */
    private double m_initialHeightOffset;

    // The twelfth adjustable parameter is the x or length axis of the first segment.
    /** The twelfth adjustable parameter is the x or length axis of the first segment. */
    private double m_initialLengthOffset;

    // The thirteenth adjustable parameter is the initial radius of curvature.
    /** The thirteenth adjustable parameter is the initial radius of curvature. */
    private double m_initialRadius;

    // The fourteenth adjustable parameter is the flight path angle at the midpoint of the second segment. By definition, the Intermediate
    // angle rate is 0.
    /** The fourteenth adjustable parameter is the flight path angle at the midpoint of the second segment. By definition, the
     * Intermediate angle rate is 0. */
    private double m_intermediateAngle;

    // The fifteenth adjustable parameter is the height of the second segment at the middle point.
    /** The fifteenth adjustable parameter is the height of the second segment at the middle point. */
    private double m_intermediateHeightOffset;

    // The sixteenth adjustable parameter is the x component length axis of the second segment.
    /** The sixteenth adjustable parameter is the x component length axis of the second segment. */
    private double m_intermediateLengthOffset;

    // The seventeenth adjustable parameter is the x rate of the second segment.
    /** The seventeenth adjustable parameter is the x rate of the second segment. */
    private double m_intermediateHorizontalRate;

    // The eighteenth adjustable parameter is the x acceleration of the second segment.
    /** The eighteenth adjustable parameter is the x acceleration of the second segment. */
    private double m_intermediateHorizontalAcceleration;

    // The nineteenth adjustable parameter is the y rate of the second segment.
    /** The nineteenth adjustable parameter is the y rate of the second segment. */
    private double m_intermediateVerticalRate;

    // The twentieth adjustable parameter is the y acceleration of the second segment. This can be positive or negative, depending on
    // whether the vehicle is pitching up or pushing over.
    /** The twentieth adjustable parameter is the y acceleration of the second segment. This can be positive or negative, depending on
     * whether the vehicle is pitching up or pushing over. */
    private double m_intermediateVerticalAcceleration;

    // The twenty first adjustable parameter is the final radius of curvature of the third segment.
    /** The twenty first adjustable parameter is the final radius of curvature of the third segment. */
    private double m_finalRadius;

    // Times at which the first and second portions end, the incline time, and the total time of the segment.
    @Nonnull
    private Duration m_firstTime = new Duration();
    @Nonnull
    private Duration m_secondTime = new Duration();
    @Nonnull
    private Duration m_inclineTime = new Duration();
    @Nonnull
    private Duration m_totalTime = new Duration();

    private TerrainProvider m_heightReference;
}
