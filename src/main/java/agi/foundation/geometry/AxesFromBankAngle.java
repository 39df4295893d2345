package agi.foundation.geometry;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Converter;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.coordinates.AngleAxisRotation;
import agi.foundation.coordinates.AxisIndicator;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.numericalmethods.advanced.BrentFindRoot;
import agi.foundation.numericalmethods.advanced.BrentSolutionType;
import agi.foundation.numericalmethods.advanced.ConvergenceCriteria;
import agi.foundation.routedesign.PropagatedRoute;
import agi.foundation.routedesign.internal.FiniteDifference;
import agi.foundation.routedesign.internal.RealValuedCartesianFunction;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 Axes that define a three dimensional coordinate system aligned to the flight path of a vehicle
 and banked about the X axis.

 <p>
 The axes are built from a point, a central body, a surface gravity, a target roll rate and a list of
 "special" times, which should correspond to route waypoint times and latency times.
 The special times should be in increasing order.
 </p>

 @see PointEvaluator
 @see PropagatedRoute
 @see GeometryTransformer
 @see FiniteDifference

 */
public class AxesFromBankAngle extends Axes {
    /**
     Initializes a new instance of the AxesFromBankAngle class.

     */
    public AxesFromBankAngle() {
        ComponentLibrary.getRouteDesign().validateLicense();

        m_centralBody = CentralBodiesFacet.getFromContext().getEarth();
        m_specialTimes = new ArrayList<JulianDate>();

        m_surfaceGravity = 9.80665;
    }

    /**
     Initializes a new instance of the AxesFromBankAngle class from the specified point.

     @param point The point.
     @param centralBody The central body.
     @param surfaceGravity The surface gravity.
     @param specialTimes The special times.
     @param targetRollRate The target roll rate.

     */
    public AxesFromBankAngle(Point point,
            CentralBody centralBody,
            double surfaceGravity,
            List<JulianDate> specialTimes,
            double targetRollRate) {
        ComponentLibrary.getRouteDesign().validateLicense();

        m_point = point;
        m_centralBody = centralBody;
        m_targetRollRate = targetRollRate;
        m_specialTimes = specialTimes;

        m_surfaceGravity = surfaceGravity;
    }

    /**
     Initializes a new instance of the AxesFromBankAngle class from the specified route.

     @param route The route.
     @param surfaceGravity The surface gravity.
     @param targetRollRate The target roll rate.

     @exception ArgumentNullException <code>route</code> is <b>null</b>.

     */
    public AxesFromBankAngle(
            @Nonnull
            PropagatedRoute route, double surfaceGravity, double targetRollRate) {
        if (route == null) {
            throw new ArgumentNullException("route");
        }

        ComponentLibrary.getRouteDesign().validateLicense();

        m_point = route.createPointFromRoute();
        m_centralBody = route.getCentralBody();
        m_targetRollRate = targetRollRate;
        m_specialTimes = route.getSpecialTimes();

        m_surfaceGravity = surfaceGravity;
    }

    /**
     Initializes a new instance of the AxesFromBankAngle class.

     @param axes The object instance to copy from.
     @param context The context for the copy.

     */
    protected AxesFromBankAngle(
            @Nonnull
            AxesFromBankAngle axes,
            @Nonnull
            CopyContext context) {
        super(axes, context);

        m_centralBody = context.updateReference(axes.m_centralBody);
        m_maxRollRate = axes.m_maxRollRate;
        m_point = context.updateReference(axes.m_point);
        m_specialTimes = context.updateReference(axes.m_specialTimes);

        m_surfaceGravity = axes.m_surfaceGravity;
        m_targetRollRate = axes.m_targetRollRate;
    }

    /**
     Creates a copy of this object, updating references to other objects by consulting
     the given {@link CopyContext}.

     @param context The context for the copy.

     @return The copied definitional object.
     */
    public Object clone(CopyContext context) {
        return new AxesFromBankAngle(this, context);
    }

    // <summary> Determines whether this object has the same definition as the specified object, assuming they have the same type. </summary>
    protected final boolean checkForSameDefinition(Axes other) {
        AxesFromBankAngle otherAxes = other instanceof AxesFromBankAngle ? (AxesFromBankAngle) other : null;
        return (otherAxes != null && areSameDefinition(m_centralBody, otherAxes.m_centralBody)
                && areSameDefinition(m_point, otherAxes.m_point)
                && DefinitionalObject.collectionItemsAreSameDefinition(m_specialTimes, otherAxes.m_specialTimes)
                && areSameDefinition(m_maxRollRate, otherAxes.m_maxRollRate)
                && areSameDefinition(m_surfaceGravity, otherAxes.m_surfaceGravity)
                && areSameDefinition(m_targetRollRate, otherAxes.m_targetRollRate) && checkForSameDefinition(otherAxes));
    }

    // <summary> Derived classes should override to compare fields specific to that class. </summary>
    protected boolean checkForSameDefinition(AxesFromBankAngle other) {
        return other != null && ((Object) other).getClass() == AxesFromBankAngle.class;
    }

    // <summary> Computes a hash code based on the current properties of this object. </summary>
    @Override
    protected int computeCurrentDefinitionHashCode() {
        int[] arr = new int[]{-1872692004, super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_centralBody), getDefinitionHashCode(m_point), getCollectionHashCode(m_specialTimes),
        getDefinitionHashCode(m_maxRollRate), getDefinitionHashCode(m_surfaceGravity),
        getDefinitionHashCode(m_targetRollRate)};
        return HashCode.combine(arr);
    }

    // <summary> Derived classes should override as appropriate to enumerate all child objects.</summary>
    @Override
    public void enumerateDependencies(
            @Nonnull
            DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_point);
    }
    private Point m_point;

    /**
     Gets the point object whose position is used to generate the axes.
     @see #setPosition(Point)

     */
    public final Point getPosition() {
        return m_point;
    }

    /**
     Sets the point object whose position is used to generate the axes.

     @param value The point.
     @see #getPosition()

     */
    public final void setPosition(Point value) {

        throwIfFrozen();
        m_point = value;
    }
    private CentralBody m_centralBody;

    /**
     Gets the central body used to generate the axes.
     @see #setCentralBody(CentralBody)

     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    /**
     Sets the central body used to generate the axes.

     @param value The central body.
     @see #getCentralBody()

     */
    public final void setCentralBody(CentralBody value) {

        throwIfFrozen();
        m_centralBody = value;
    }
    private double m_surfaceGravity;

    /**
     Gets the gravitational acceleration at the surface of the central body.
     @see #setSurfaceGravity(double)

     */
    public final double getSurfaceGravity() {
        return m_surfaceGravity;
    }

    /**
     Sets the gravitational acceleration at the surface of the central body.

     @param value The surface gravity.
     @see #getSurfaceGravity()

     */
    public final void setSurfaceGravity(double value) {

        throwIfFrozen();
        m_surfaceGravity = value;
    }
    private List<JulianDate> m_specialTimes;

    /**
     Gets the list of times when the evaluator of this axes should match the evaluator of the parent axes.  This should
     correspond to times of latency as well times as when route waypoints occur.
     @see #setSpecialTimes(java.util.List)

     */
    public final List<JulianDate> getSpecialTimes() {
        return m_specialTimes;
    }

    /**
     Sets the list of times when the evaluator of this axes should match the evaluator of the parent axes.  This should
     correspond to times of latency as well times as when route waypoints occur.

     @param value The special times.
     @see #getSpecialTimes()

     */
    public final void setSpecialTimes(List<JulianDate> value) {

        throwIfFrozen();
        m_specialTimes = value;
    }
    private double m_targetRollRate;

    /**
     Gets the target roll rate that will be used when calculating the maneuvers for the given axes.
     @see #setTargetRollRate(double)

     */
    public final double getTargetRollRate() {
        return m_targetRollRate;
    }

    /**
     Sets the target roll rate that will be used when calculating the maneuvers for the given axes.

     @param value The target roll rate.
     @see #getTargetRollRate()

     */
    public final void setTargetRollRate(double value) {

        throwIfFrozen();
        m_targetRollRate = value;
    }
    private double m_maxRollRate = Double.POSITIVE_INFINITY;

    /**
     Gets the maximum roll rate of the axes that are being calculated.
     @see #setMaximumRollRate(double)

     */
    public final double getMaximumRollRate() {
        return m_maxRollRate;
    }

    /**
     Sets the maximum roll rate of the axes that are being calculated.

     @param value The maximum roll rate.
     @see #getMaximumRollRate()

     */
    public final void setMaximumRollRate(double value) {

        throwIfFrozen();
        m_maxRollRate = value;
    }

    /**
     Gets the evaluator with which to evaluate this axes.

     @param group The group of evaluators from which this axes evaluator will be created.

     @return An evaluator that evaluates this object.

     @exception ArgumentNullException <code>group</code> is <b>null</b>.

     */
    @Override
    public AxesEvaluator getEvaluator(
            @Nonnull
            EvaluatorGroup group) {
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        PropertyInvalidException.validateNonNegative(getTargetRollRate(), "TargetRollRate");
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");

        return group.createEvaluator(new EvaluatorGroup.Callback0<AxesEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class}) {
            @Override
            public AxesEvaluator invoke(final EvaluatorGroup group) {
                return AxesFromBankAngle.this.createEvaluator(group);
            }
        });
    }

    // Creates a new evaluator to evaluate this definitional object.
    @Nonnull
    private AxesEvaluator createEvaluator(
            @Nonnull
            EvaluatorGroup group) {
        ReferenceFrame baseFrame = getCentralBody().getFixedFrame();
        AxesAlignedConstrained bodyAxesConstraint = new AxesAlignedConstrained(
                new VectorVelocity(m_point, baseFrame),
                AxisIndicator.FIRST,
                new VectorFixed(new AxesNorthEastDown(this.getCentralBody(), m_point), Cartesian.toCartesian(UnitCartesian.getUnitZ())),
                AxisIndicator.THIRD);

        ArrayList<BankData> bankData = new ArrayList<BankData>();
        PointEvaluator pointEvaluator = GeometryTransformer.observePoint(m_point, baseFrame, group);
        AxesEvaluator rotationEvaluator = GeometryTransformer.getAxesTransformation(baseFrame.getAxes(), bodyAxesConstraint, group);

        ArrayList<JulianDate> specialTimes = new ArrayList<JulianDate>(m_specialTimes);

        // Each interior special time is tested for a bank change; the first and last special times
        // only serve as neighbours and range limits, so a list of fewer than three entries
        // produces no bank segments at all.
        for (int i = 1; i < specialTimes.size() - 1; ++i) {
            JulianDate currentSpecialTime = specialTimes.get(i);
            // Half the gap to the next special time, shrunk by 1e-10 seconds, is the probe point,
            // so the sample stays strictly inside the gap and never lands on the neighbouring
            // special time itself.
            double timeDifferenceNext = specialTimes.get(i).secondsDifference(specialTimes.get(i + 1)) - 1.E-10;
            double timeDifferenceLast = specialTimes.get(i - 1).secondsDifference(specialTimes.get(i)) - 1.E-10;
            double bankAngleLast = getBankAngle(
                    pointEvaluator, rotationEvaluator, currentSpecialTime.subtractSeconds(timeDifferenceLast / 2d), currentSpecialTime,
                    specialTimes, m_surfaceGravity);
            double bankAngleNext = getBankAngle(pointEvaluator, rotationEvaluator, currentSpecialTime.addSeconds(timeDifferenceNext / 2d),
                    currentSpecialTime, specialTimes, m_surfaceGravity);

            // If the bank angle at the two midpoints differs by less than 1e-12 radians, no roll
            // manoeuvre is needed here and the time is dropped from the local copy, which also
            // narrows the range later used for finite differences.
            if (Math.abs(bankAngleNext - bankAngleLast) < 1E-12) {
                specialTimes.remove(i);
                // Step back so that the preceding special time is examined again
                if (i > 1) {
                    // Stepping back two and letting the loop increment re-examines the previous
                    // entry, whose next neighbour has just changed; at index 1 there is no earlier
                    // interior entry, so only one step back is taken.
                    i -= 2;
                } else {
                    i--;
                }
            } else {
                // This is an estimated manoeuvre duration in seconds, not a rate: 0.6 times the
                // bank change divided by the target roll rate. For example, a change of 0.5 rad at
                // a target of 0.1 rad/s gives 0.6 * 0.5 / 0.1 = 3 s.
                double bankRate = 0.6 * Math.abs(bankAngleNext - bankAngleLast) / m_targetRollRate;
                double otherBankRate;
                // This is the lower bracket used by the centred search; the one-sided branches
                // replace it with half of the shorter gap.
                double rateTimeInterval = .01;

                BankData data = null;
                // The centred and one-sided root searches are tried only when the two gaps
                // together can hold twice the estimated duration; otherwise the code goes straight
                // to the fixed-rate fallback below.
                if (timeDifferenceNext + timeDifferenceLast >= bankRate * 2.0d) {
                    // If the manoeuvre would overrun the next special time, the manoeuvre is
                    // searched backward so that it ends shortly after the current special time, at
                    // half the next gap.
                    if (bankRate > timeDifferenceNext) {
                        otherBankRate = bankRate;
                        rateTimeInterval = timeDifferenceNext / 2.0d;
                        data = getBankDataBackward(rateTimeInterval + 1.E-10, otherBankRate * 2.0d, currentSpecialTime.addSeconds(rateTimeInterval),
                                pointEvaluator, rotationEvaluator, specialTimes);
                        // When the first bracket does not contain a sign change, the search is
                        // retried with the previous gap as the upper bound.
                        if (data == null) {
                            bankRate = timeDifferenceLast;
                            data = getBankDataBackward(rateTimeInterval + 1e-12, bankRate, currentSpecialTime.addSeconds(rateTimeInterval), pointEvaluator,
                                    rotationEvaluator, specialTimes);
                        }
                    } else if (bankRate > timeDifferenceLast) {
                        otherBankRate = bankRate;
                        rateTimeInterval = timeDifferenceLast / 2.0d;
                        data = getBankDataForward(rateTimeInterval + 1.E-10, otherBankRate * 2.0d, currentSpecialTime.subtractSeconds(rateTimeInterval),
                                pointEvaluator, rotationEvaluator, specialTimes);
                        if (data == null) {
                            bankRate = timeDifferenceNext;
                            data = getBankDataForward(rateTimeInterval + 1.E-10, bankRate, currentSpecialTime.subtractSeconds(rateTimeInterval), pointEvaluator,
                                    rotationEvaluator, specialTimes);
                        }
                    } else {
                        // When both gaps can hold the manoeuvre, a manoeuvre centred on the
                        // special time is searched for.
                        otherBankRate = bankRate;
                        data = getBankData(rateTimeInterval, otherBankRate, currentSpecialTime, pointEvaluator, rotationEvaluator, specialTimes);
                        if (data == null) {
                            // The retry limits the half-width to the shorter gap, so the centred
                            // manoeuvre cannot cross either neighbour.
                            bankRate = Math.min(timeDifferenceNext, timeDifferenceLast);
                            data = getBankData(rateTimeInterval, bankRate, currentSpecialTime, pointEvaluator, rotationEvaluator, specialTimes);
                        }
                    }
                }
                // This is the fallback when no root search succeeded, or when the rate found exceeds
                // the maximum roll rate. A centred manoeuvre is sized to the smallest of the
                // estimate and both gaps.
                if (data == null || Math.abs(data.getBankRate()) > m_maxRollRate) {
                    otherBankRate = bankRate;
                    bankRate = Math.min(Math.min(otherBankRate, timeDifferenceNext), timeDifferenceLast);
                    data = getBankData(rateTimeInterval, bankRate, currentSpecialTime, pointEvaluator, rotationEvaluator, specialTimes);
                    // If no root is found, or the found rate exceeds the maximum roll rate, a
                    // linear manoeuvre of fixed duration is built directly between the bank angles
                    // at its two ends.
                    if (data == null || Math.abs(data.getBankRate()) > m_maxRollRate) {
                        JulianDate bankStart = currentSpecialTime.subtractSeconds(bankRate / 2.0d);
                        JulianDate bankFinish = currentSpecialTime.addSeconds(bankRate / 2.0d);
                        // Here the derivative range is taken relative to the first special time
                        // rather than the current one, unlike the other calls.
                        double initialBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, bankStart, specialTimes.get(0), specialTimes, m_surfaceGravity);
                        double finalBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, bankFinish, specialTimes.get(0), specialTimes, m_surfaceGravity);
                        double maneuverBankRate = (finalBankAngle - initialBankAngle) / bankRate;

                        // A manoeuvre that still exceeds the maximum roll rate cannot be shortened
                        // any further, so evaluator creation fails and the error reports the
                        // special-time index.
                        if (Math.abs(maneuverBankRate) > m_maxRollRate) {
                            throw new IllegalStateException(Localization.bankRateAboveMaximum(i));
                        }

                        data = new BankData(currentSpecialTime.subtractSeconds(bankRate / 2.0d), currentSpecialTime.addSeconds(bankRate / 2.0d),
                                initialBankAngle, maneuverBankRate);
                    }
                }
                bankData.add(data);
            }
        }

        // This pass removes or splits bank segments that overlap, so that at most one segment
        // covers any time. It assumes the segments were added in increasing time order.
        for (int i = 1; i < bankData.size(); i++) {
            BankData prev = bankData.get(i - 1);
            BankData next = bankData.get(i);

            // A segment that ends before the previous one ends lies wholly inside it and is
            // dropped; the index steps back so the new neighbour is compared as well.
            if (JulianDate.greaterThan(prev.getStopTime(), next.getStopTime())) {
                bankData.remove(i);
                i--;
            } else if (JulianDate.greaterThan(prev.getStopTime(), next.getStartTime())) {
                // Example: if prev stops at t=10 s and next starts at t=8 s, the midpoint is 1 s.
                // A 4 s next segment then gives stepTime = 3 and finalTime = 7 as the search
                // bracket.
                Duration midPoint = (prev.getStopTime().subtract(next.getStartTime())).divide(2.0);
                Duration secondPart = next.getInterval().toDuration();
                double secondPartSeconds = secondPart.getTotalSeconds();
                double stepTime = (midPoint.getTotalSeconds() + (secondPartSeconds / 2.0));
                double finalTime = (midPoint.getTotalSeconds() + (secondPartSeconds * 1.5));

                Duration firstPart = Duration.subtract(prev.getInterval().toDuration(), midPoint);
                // This is the bank angle reached at the end of the shortened first part, found by
                // extending prev linearly. The rebuilt second part starts from it, so the bank
                // angle stays continuous.
                double initialBankAngle = prev.getInitialBankAngle() + prev.getBankRate() * firstPart.getTotalSeconds();
                BankData firstHalf = new BankData(prev.getStartTime(), prev.getStartTime().add(firstPart), prev.getInitialBankAngle(), prev.getBankRate());
                BankData secondHalf;
                // When the search bracket reaches the last special time, the second part keeps the
                // length of the original next segment and is aimed at the bank angle at the last
                // special time.
                if (finalTime >= (firstHalf.getStopTime().secondsDifference(specialTimes.get(specialTimes.size() - 1)))) {
                    double finalBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, specialTimes.get(specialTimes.size() - 1), firstHalf.getStopTime(), specialTimes,
                            m_surfaceGravity);
                    double maneuverBankRate = (finalBankAngle - initialBankAngle) / secondPart.getTotalSeconds();
                    secondHalf = new BankData(firstHalf.getStopTime(), firstHalf.getStopTime().add(secondPart), initialBankAngle, maneuverBankRate);
                    bankData.set(i - 1, firstHalf);
                    bankData.set(i, secondHalf);
                } else {
                    // Otherwise the length of the second part is searched so that it keeps the
                    // next segment's rate; if the search fails, it defaults to finalTime seconds.
                    secondHalf = getBankDataForward(firstHalf.getStopTime(), stepTime, finalTime, initialBankAngle, next.getBankRate(), pointEvaluator, rotationEvaluator,
                            specialTimes);
                    bankData.set(i - 1, firstHalf);
                    bankData.set(i, secondHalf);
                }
            }
        }

        // Outside every bank segment the evaluator uses the bank angle computed from the motion
        // itself. Inside a segment it uses the linear ramp stored in that segment.
        return new BankingMotionEvaluator(group, pointEvaluator, bodyAxesConstraint, rotationEvaluator, bankData, m_surfaceGravity);
    }

    /**
     * This searches for how many seconds before the given time the manoeuvre must start so that
     * its average roll rate equals the target roll rate. The segment returned ends at the given
     * time, and null means the bracket held no root or the search did not converge in 50
     * iterations.
     */
    private final BankData getBankDataBackward(
            final double lower,
            final double upper,
            @Nonnull
            final JulianDate time,
            final PointEvaluator pointEvaluator,
            final AxesEvaluator rotationEvaluator,
            final List<JulianDate> specialTimes) {
        BrentFindRoot brent = new BrentFindRoot(new RealValuedScalarFunction() {
            @Override
            public double invoke(double secondsBack) {
                JulianDate earlyTime = time.subtractSeconds(secondsBack);
                double startBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, earlyTime, time,
                        specialTimes, m_surfaceGravity);
                double finishBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time, time, specialTimes,
                        m_surfaceGravity);
                // The function is the average roll rate over the trial span minus the target. A
                // root means the span is just long enough at the target rate.
                return Math.abs(finishBankAngle - startBankAngle) / secondsBack - m_targetRollRate;
            }
        }, 1.0e-8, 1.0e-8, BrentSolutionType.ON_OR_ABOVE_ZERO, ConvergenceCriteria.EITHER);
        // Brent's method needs the function to have opposite signs at the two bracket ends, so a
        // bracket that fails this check returns null without searching.
        if (brent.checkInitialBracketingPoints(lower, upper)) {
            brent.setInitialBracketingPoints(lower, upper);
            if (brent.findRoot(50)) {
                double interval = brent.getRoot();
                double startBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time.subtractSeconds(interval), time, specialTimes, m_surfaceGravity);
                double finishBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time, time, specialTimes, m_surfaceGravity);
                // The stored rate is signed, unlike the absolute value used in the search, so the
                // ramp turns in the right direction.
                double bankAngleRate = (finishBankAngle - startBankAngle) / interval;

                return new BankData(time.subtractSeconds(interval), time, startBankAngle, bankAngleRate);
            }
        }

        return null;
    }

    /**
     * This is the forward counterpart of the backward search. The segment starts at the given time
     * and its length is searched so that the average roll rate equals the target. It returns null
     * on failure.
     */
    private final BankData getBankDataForward(
            final double lower,
            final double upper,
            @Nonnull
            final JulianDate time,
            final PointEvaluator pointEvaluator,
            final AxesEvaluator rotationEvaluator,
            final List<JulianDate> specialTimes) {
        BrentFindRoot brent = new BrentFindRoot(new RealValuedScalarFunction() {
            @Override
            public double invoke(double intervalInSeconds) {
                JulianDate startTime = time;
                double initialBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, startTime, time, specialTimes, m_surfaceGravity);
                JulianDate finishTime = time.addSeconds(intervalInSeconds);
                double finalBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, finishTime, time, specialTimes, m_surfaceGravity);

                return Math.abs(finalBankAngle - initialBankAngle) / intervalInSeconds - m_targetRollRate;
            }
        }, 1.0e-8, 1.0e-8, BrentSolutionType.ON_OR_ABOVE_ZERO, ConvergenceCriteria.EITHER);
        if (brent.checkInitialBracketingPoints(lower, upper)) {
            brent.setInitialBracketingPoints(lower, upper);
            if (brent.findRoot(50)) {
                double forwardSeconds = brent.getRoot();
                double initialBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time, time, specialTimes, m_surfaceGravity);
                double finalBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time.addSeconds(forwardSeconds), time, specialTimes, m_surfaceGravity);
                double bankAngleRate = (finalBankAngle - initialBankAngle) / forwardSeconds;

                return new BankData(time, time.addSeconds(forwardSeconds), initialBankAngle, bankAngleRate);
            }
        }

        return null;
    }

    /**
     * This is the centred search. The half-width is searched so that the average roll rate across
     * the span from the time minus the interval to the time plus the interval equals the target.
     */
    private final BankData getBankData(
            final double lower,
            final double upper,
            @Nonnull
            final JulianDate time,
            final PointEvaluator pointEvaluator,
            final AxesEvaluator rotationEvaluator,
            final List<JulianDate> specialTimes) {
        BrentFindRoot brent = new BrentFindRoot(new RealValuedScalarFunction() {
            @Override
            public double invoke(double intervalInSeconds) {
                JulianDate startTime = time.subtractSeconds(intervalInSeconds);
                double startBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, startTime, time, specialTimes, m_surfaceGravity);
                JulianDate finishTime = time.addSeconds(intervalInSeconds);
                double finishBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, finishTime, time, specialTimes, m_surfaceGravity);
                // The divisor is the full span of two half-widths, so the result is an average
                // rate.
                return Math.abs(finishBankAngle - startBankAngle) / (2 * intervalInSeconds) - m_targetRollRate;
            }
        }, 1.0e-8, 1.0e-8, BrentSolutionType.ON_OR_ABOVE_ZERO, ConvergenceCriteria.EITHER);
        if (brent.checkInitialBracketingPoints(lower, upper)) {
            brent.setInitialBracketingPoints(lower, upper);
            if (brent.findRoot(50)) {
                double interval = brent.getRoot();
                double startBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time.subtractSeconds(interval), time, specialTimes, m_surfaceGravity);
                double finishBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, time.addSeconds(interval), time, specialTimes, m_surfaceGravity);
                double bankAngleRate = (finishBankAngle - startBankAngle) / (2 * interval);

                return new BankData(time.subtractSeconds(interval), time.addSeconds(interval), startBankAngle, bankAngleRate);
            }
        }

        return null;
    }

    /**
     * This overload keeps a fixed starting angle and rate and searches only the length of the
     * segment. Unlike the other searches it never returns null: when the search is skipped or
     * fails, the caller's upper bound is used as the length.
     */
    private final BankData getBankDataForward(
            @Nonnull
            final JulianDate initialTime,
            final double lower,
            double upper,
            final double initialBankAngle,
            final double bankAngleRate,
            final PointEvaluator pointEvaluator,
            final AxesEvaluator rotationEvaluator,
            final List<JulianDate> specialTimes) {
        BrentFindRoot brent = new BrentFindRoot(new RealValuedScalarFunction() {
            @Override
            public double invoke(double intervalInSeconds) {
                Duration duration = Duration.fromSeconds(intervalInSeconds);
                JulianDate finishTime = initialTime.add(duration);
                double finalBankAngle = getBankAngle(pointEvaluator, rotationEvaluator, finishTime, initialTime, specialTimes, m_surfaceGravity);
                // The function uses the signed rate and ABOVE_OR_BELOW_ZERO, because the target
                // rate here may be negative.
                return (finalBankAngle - initialBankAngle) / duration.getTotalSeconds() - bankAngleRate;
            }
        }, 1.0e-8, 1.0e-8, BrentSolutionType.ABOVE_OR_BELOW_ZERO, ConvergenceCriteria.EITHER);
        // A lower bound of 0.01 s or less skips the search, because the rate quotient becomes
        // ill-conditioned when the duration is close to zero.
        if (lower > 0.01 && brent.checkInitialBracketingPoints(lower, upper)) {
            brent.setInitialBracketingPoints(lower, upper);
            if (brent.findRoot(50)) {
                upper = brent.getRoot();
            }
        }

        return new BankData(initialTime, initialTime.addSeconds(upper), initialBankAngle, bankAngleRate);
    }

    /**
     * This overload samples the point at the given time. When the evaluator gives no analytic
     * derivatives, they are found by finite differences with a 0.001 s step. The step is limited
     * to offsets measured from actualDate to the first and last special times, so the
     * special-times list must not be empty.
     */
    private static double getBankAngle(
            final PointEvaluator pointEvaluator,
            AxesEvaluator rotationEvaluator,
            @Nonnull
            final JulianDate date,
            @Nonnull
            JulianDate actualDate,
            List<JulianDate> specialTimes,
            double surfaceGravity) {
        // Position of the point as a function of seconds from the given date.
        RealValuedCartesianFunction kinematics = new RealValuedCartesianFunction() {
            @Override
            public Cartesian invoke(final double seconds) {
                return pointEvaluator.evaluate(date.addSeconds(seconds));
            }
        };

        UnitQuaternion rotation = rotationEvaluator.evaluate(date);
        Cartesian velocity;
        Cartesian acceleration;

        Motion1<? extends Cartesian> motion = pointEvaluator.evaluate(date, 2);

        velocity = motion.getOrder() > 0 ? motion.getFirstDerivative()
                : FiniteDifference.firstDerivativeFourthOrder(kinematics, 0.0, .001,
                        actualDate.secondsDifference(specialTimes.get(0)), actualDate.secondsDifference(specialTimes.get(specialTimes.size() - 1)));
        acceleration
        = motion.getOrder() > 1 ? motion.getSecondDerivative()
                : FiniteDifference.secondDerivativeFourthOrder(kinematics, 0.0, .001, actualDate.secondsDifference(specialTimes.get(0)),
                        actualDate.secondsDifference(specialTimes.get(specialTimes.size() - 1)));

        return getBankAngle(velocity, acceleration, rotation, surfaceGravity);
    }

    /**
     * The bank angle is the coordinated-turn angle atan(lateral acceleration / gravity). For
     * example, a lateral acceleration of 9.80665 m/s² at standard gravity gives atan(1) = 45°. The
     * sign gives the side of the turn, taken from the down axis.
     */
    private static double getBankAngle(
            @Nonnull
            Cartesian velocity,
            @Nonnull
            Cartesian acceleration,
            @Nonnull
            UnitQuaternion rotationEvaluator,
            double surfaceGravity) {
        // Rotate the velocity and acceleration into the given axes before computing the bank angle.

        Cartesian velocityFixed = velocity.rotate(rotationEvaluator);
        // Z in these axes is down, matching the NED vector that the constraint is built from.
        // Removing the Z component leaves the horizontal acceleration.
        Cartesian accelerationFixed = acceleration.rotate(rotationEvaluator);

        // the p vector is composed of the acceleration vector, less the component that is aligned with the local zenith (or down)
        Cartesian p =
                Cartesian.subtract(
                        accelerationFixed, // acceleration vector
                        UnitCartesian.multiply(
                                UnitCartesian.getUnitZ(), // downVector
                                accelerationFixed.dot(Cartesian.toCartesian(UnitCartesian.getUnitZ()))
                        )
                );

        UnitCartesian velocityUnit = velocityFixed.normalize();

        // the q vector is the component of p perpendicular to the velocity, i.e. the lateral acceleration
        Cartesian q =
                Cartesian.subtract(
                        p, // acceleration vector in fixed axes
                        UnitCartesian.multiply(
                                velocityUnit, // velocity vector in fixed axes
                                p.dot(Cartesian.toCartesian(velocityUnit))
                        )
                );

        // the sign of this value gives the direction of the bank
        double bankAngleSign = velocityUnit.cross(q).dot(Cartesian.toCartesian(UnitCartesian.getUnitZ()));

        // if velocity is zero, the bank cannot be calculated correctly, and it is therefore
        // 0, since we are not moving
        if (Double.isNaN(bankAngleSign)) {
            // A zero velocity cannot be normalised and produces NaN, which would otherwise spread
            // into the rotation.
            return 0.0;
        }

        // we use the sign (+1 or -1) of our bank angle sign value, in order to retrieve our bank angle
        return MathHelper.sign(bankAngleSign) * Math.atan(q.getMagnitude() / surfaceGravity);
    }

    /**
     * A bank segment is a linear ramp: angle(t) = initialBankAngle + bankRate * (t - start), valid
     * over the interval.
     */
    private static class BankData {
        public BankData(final @Nonnull JulianDate start, final @Nonnull JulianDate stop, double initialBankAngle, double bankRate) {
            setInterval(new TimeInterval(start, stop));
            setInitialBankAngle(initialBankAngle);
            setBankRate(bankRate);
        }

        private TimeInterval interval;

        public final TimeInterval getInterval() {
            return interval;
        }

        private final void setInterval(TimeInterval value) {
            interval = value;
        }

        @Nonnull
        public final JulianDate getStartTime() {
            return getInterval().getStart();
        }

        @Nonnull
        public final JulianDate getStopTime() {
            return getInterval().getStop();
        }
        private double initialBankAngle, bankRate;

        public final double getInitialBankAngle() {
            return initialBankAngle;
        }

        private final void setInitialBankAngle(double value) {
            initialBankAngle = value;
        }

        public final double getBankRate() {
            return bankRate;
        }

        private final void setBankRate(double value) {
            bankRate = value;
        }
    }

    /**
     * This evaluator returns a rotation about X by the bank angle, relative to the
     * velocity-aligned axes it is defined in.
     */
    private static final class BankingMotionEvaluator extends AxesEvaluator {
        @Nonnull
        private PointEvaluator m_pointEvaluator;
        @Nonnull
        private AxesEvaluator m_baseAxesEvaluator;
        private ArrayList<BankData> m_bankAngles;
        private double m_surfaceGravity;
        private TimeIntervalCollection1<Axes> m_definedIn;

        public BankingMotionEvaluator(final @Nonnull EvaluatorGroup group, @Nonnull
                final PointEvaluator pointEvaluator, final Axes definingAxes, @Nonnull
                final AxesEvaluator baseAxesEvaluator, ArrayList<BankData> bankAngles, double surfaceGravity) {
            super(group);
            m_bankAngles = bankAngles;
            m_pointEvaluator = pointEvaluator;
            m_baseAxesEvaluator = baseAxesEvaluator;
            m_surfaceGravity = surfaceGravity;

            m_definedIn = pointEvaluator.getDefinedInIntervals().convertData(new Converter<ReferenceFrame, Axes>() {
                public Axes invoke(final ReferenceFrame input) {
                    return definingAxes;
                }
            });
        }

        private BankingMotionEvaluator(final @Nonnull
        BankingMotionEvaluator copySource, final @Nonnull
        CopyContext context) {
            super(copySource, context);

            m_definedIn = copySource.m_definedIn.convertData(new Converter<Axes, Axes>() {
                public Axes invoke(final Axes input) {
                    return context.updateReference(input);
                }
            });

            // The segment list is immutable after construction, so updating the reference (or
            // sharing the list) between copies does not change behaviour.
            m_bankAngles = context.updateReference(copySource.m_bankAngles);
            m_pointEvaluator = copySource.m_pointEvaluator;
            m_baseAxesEvaluator = copySource.m_baseAxesEvaluator;
            m_surfaceGravity = copySource.m_surfaceGravity;

            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(final CopyContext context) {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
            m_baseAxesEvaluator = context.updateReference(m_baseAxesEvaluator);
        }

        public Object clone(final CopyContext context) {
            return new BankingMotionEvaluator(this, context);
        }
        private boolean m_isDisposed;

        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;

                m_pointEvaluator.close();
                m_baseAxesEvaluator.close();
            }
        }

        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection parentIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(parentIntervals, m_pointEvaluator, m_baseAxesEvaluator);
        }

        public boolean isAvailable(@Nonnull final JulianDate atTime) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(atTime, m_pointEvaluator, m_baseAxesEvaluator);
        }

        public boolean getIsTimeVarying() {
            return true;
        }

        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_pointEvaluator, m_baseAxesEvaluator);
        }

        /* Evaluates the transformation. */
        @Nonnull
        public UnitQuaternion evaluate(@Nonnull JulianDate time) {
            Motion1<? extends Cartesian> pointMotion = m_pointEvaluator.evaluate(time, 2);
            // With no velocity or a zero velocity the bank cannot be defined, so the identity
            // rotation is returned.
            if (pointMotion.getOrder() < 1 || pointMotion.getFirstDerivative().getHasZeroMagnitude()) {
                return new UnitQuaternion();
            }

            UnitQuaternion baseRotation = m_baseAxesEvaluator.evaluate(time);
            double bankAngle;
            Cartesian velocity, acceleration;
            // With only first-order motion available, the acceleration is found by differencing
            // positions around the start of the segment that contains the time, or of the first
            // segment if none contains it. With no bank segments, the time itself is used without
            // range limits.
            if (pointMotion.getOrder() < 2) {
                int startBankAngleIndex = 0;
                for (int i = 0; i < m_bankAngles.size(); ++i) {
                    if (m_bankAngles.get(i).getInterval().contains(time)) {
                        startBankAngleIndex = i;
                        break;
                    }
                }
                final JulianDate actualDate = m_bankAngles.isEmpty() ? time : m_bankAngles.get(startBankAngleIndex).getStartTime();

                // Position of the point as a function of seconds from the start of the bank segment.
                RealValuedCartesianFunction kinematics = new RealValuedCartesianFunction() {
                    @Override
                    public Cartesian invoke(final double seconds) {
                        return m_pointEvaluator.evaluate(actualDate.addSeconds(seconds));
                    }
                };

                double startOffset = m_bankAngles.isEmpty() ? Double.NEGATIVE_INFINITY : actualDate.secondsDifference(m_bankAngles.get(0).getStartTime());
                double endOffset = m_bankAngles.isEmpty() ? Double.POSITIVE_INFINITY : actualDate.secondsDifference(m_bankAngles.get(m_bankAngles.size() - 1).getStopTime());
                double finiteDifferenceStep = 1.E-3;
                // This branch cannot run, because an order below 1 already returned above.
                if (pointMotion.getOrder() < 1) {
                    velocity =
                            FiniteDifference.firstDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                    acceleration =
                            FiniteDifference.secondDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                } else {
                    velocity = pointMotion.getFirstDerivative();
                    acceleration
                    = FiniteDifference.secondDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                }
            } else {
                velocity = pointMotion.getFirstDerivative();
                acceleration = pointMotion.getSecondDerivative();
            }
            bankAngle = getBankAngle(velocity, acceleration, baseRotation, m_surfaceGravity);

            // Inside a segment the ramp overrides the motion-derived angle, so the manoeuvre is
            // followed exactly.
            BankData data = getBankAngleData(time);

            if (data != null) {
                bankAngle = data.getInitialBankAngle() + data.getBankRate() * data.getStartTime().secondsDifference(time);
            }

            return new UnitQuaternion(new AngleAxisRotation(bankAngle, UnitCartesian.getUnitX()));
        }

        /* Evaluates the transformation and its time-derivatives.  */
        @Nonnull
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate time, int order) {
            Motion1<? extends Cartesian> pointMotion = m_pointEvaluator.evaluate(time, 2);
            if (pointMotion.getOrder() < 1 || pointMotion.getFirstDerivative().getHasZeroMagnitude()) {
                return new Motion2<UnitQuaternion, Cartesian>(new UnitQuaternion(), new Cartesian[0]);
            }

            Motion2<UnitQuaternion, ? extends Cartesian> baseRotationMotion = m_baseAxesEvaluator.evaluate(time, order);

            double bankAngle;
            Cartesian velocity, acceleration;
            if (pointMotion.getOrder() < 2) {
                int startBankAngleIndex = 0;
                for (int i = 0; i < m_bankAngles.size(); ++i) {
                    if (m_bankAngles.get(i).getInterval().contains(time)) {
                        startBankAngleIndex = i;
                        break;
                    }
                }
                final JulianDate actualDate = m_bankAngles.isEmpty() ? time : m_bankAngles.get(startBankAngleIndex).getStartTime();

                // Position of the point as a function of seconds from the start of the bank segment.
                RealValuedCartesianFunction kinematics = new RealValuedCartesianFunction() {
                    @Override
                    public Cartesian invoke(final double seconds) {
                        return m_pointEvaluator.evaluate(actualDate.addSeconds(seconds));
                    }
                };

                double startOffset = m_bankAngles.isEmpty() ? Double.NEGATIVE_INFINITY : actualDate.secondsDifference(m_bankAngles.get(0).getStartTime());
                double endOffset = m_bankAngles.isEmpty() ? Double.POSITIVE_INFINITY : actualDate.secondsDifference(m_bankAngles.get(m_bankAngles.size() - 1).getStopTime());
                double finiteDifferenceStep = 1.E-3;
                if (pointMotion.getOrder() < 1) {
                    velocity =
                            FiniteDifference.firstDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                    acceleration =
                            FiniteDifference.secondDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                } else {
                    velocity = pointMotion.getFirstDerivative();
                    acceleration
                    = FiniteDifference.secondDerivativeFourthOrder(kinematics, 0.0, finiteDifferenceStep, startOffset, endOffset);
                }
            } else {
                velocity = pointMotion.getFirstDerivative();
                acceleration = pointMotion.getSecondDerivative();
            }
            bankAngle = getBankAngle(velocity, acceleration, baseRotationMotion.getValue(), m_surfaceGravity);

            BankData data = getBankAngleData(time);
            if (data != null) {
                bankAngle = data.getInitialBankAngle() + data.getBankRate() * data.getStartTime().secondsDifference(time);
            }

            UnitQuaternion value = new UnitQuaternion(new AngleAxisRotation(bankAngle, UnitCartesian.getUnitX()));

            // The rotation rate has only an X component, equal to the segment's bank rate. Outside
            // a segment the rate is reported as zero even though the angle derived from motion may
            // be changing.
            Cartesian[] derivatives = new Cartesian[order];

            for (int i = 0; i < order; ++i) {
                derivatives[i] = new Cartesian();
            }

            for (int i = 1; i < order; ++i) {
                derivatives[i] = Cartesian.getZero();
            }

            if (order < 1) {
                return new Motion2<UnitQuaternion, Cartesian>(value, new Cartesian[0]);
            } else {
                if (data != null) {
                    derivatives[0] = UnitCartesian.getUnitX().multiply(data.getBankRate());
                }

                return new Motion2<UnitQuaternion, Cartesian>(value, derivatives);
            }
        }

        private final BankData getBankAngleData(@Nonnull final JulianDate time) {
            for (int i = 0; i < m_bankAngles.size(); ++i) {
                if (m_bankAngles.get(i).getInterval().contains(time)) {
                    return m_bankAngles.get(i);
                }
            }

            return null;
        }

        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return m_definedIn;
        }
    }


}
