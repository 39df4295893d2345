package agi.foundation.routedesign;

import agi.foundation.PropertyInvalidException;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.SimpleRouteProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceCurveSegment;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.IEntryArcSurfaceProcedure;
import agi.foundation.routedesign.internal.IExitArcSurfaceProcedure;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.TurnProcedureUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Specifies a trip segment that follows an explicitly specified surface curve.
 */
public class SurfaceCurveProcedure extends SimpleRouteProcedure
{
    /**
     * Initializes a new instance of the SurfaceCurveProcedure class.
     */
    public SurfaceCurveProcedure()
    {
    }

    /**
     * Initializes a new instance of the SurfaceCurveProcedure class with the specified values.
     * @param surfaceCurve The curve that defines the surface path.
     * @param turningRadius The largest allowable turning radius on the surface.
     * @param speed The speed over the procedure.
     * @param waypointHeight Specifies the height above the ellipsoid if the heightReference is ellipsoidHeight, or above mean sea level if the heightReference is meanSeaLevel.
     * @param heightReference Specifies the height reference surface.
     */
    public SurfaceCurveProcedure(
        EllipsoidSurfaceCurve surfaceCurve,
        double turningRadius,
        double speed,
        double waypointHeight,
        @Nonnull RouteHeightReference heightReference)
    {
        super(speed, waypointHeight, heightReference);

        m_surfaceCurve = surfaceCurve;
        m_turningRadius = turningRadius;
    }

    /**
     * Initializes a new instance of the SurfaceCurveProcedure class with the specified values.
     * @param surfaceCurve The curve that defines the surface path.
     * @param turningRadius The largest allowable turning radius on the surface.
     * @param height The {@link RouteProfile} for the path.
     */
    public SurfaceCurveProcedure(EllipsoidSurfaceCurve surfaceCurve, double turningRadius, RouteProfile height)
    {
        super(height);

        m_surfaceCurve = surfaceCurve;
        m_turningRadius = turningRadius;
    }

    /**
     * Copy constructor, which creates a deep copy of the provided SurfaceCurveProcedure.
     * @param source The original SurfaceCurveProcedure to copy.
     * @param context Tracks objects that have already been cloned.
     */
    protected SurfaceCurveProcedure(@Nonnull SurfaceCurveProcedure source, @Nonnull CopyContext context)
    {
        super(source, context);

        // The curve goes through the copy context so curves shared in the graph stay shared. The
        // radius is a primitive value.
        m_surfaceCurve = context.updateReference(source.m_surfaceCurve);
        m_turningRadius = source.m_turningRadius;
    }

    /**
     * Create a new instance that is a copy of the current SurfaceCurveProcedure.
     * @param context Contains the object graph already cloned.
     * @return A new SurfaceCurveProcedure that is a copy of this SurfaceCurveProcedure.
     */
    public Object clone(CopyContext context)
    {
        return new SurfaceCurveProcedure(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(SimpleRouteProcedure other)
    {
        SurfaceCurveProcedure m = other instanceof SurfaceCurveProcedure ? (SurfaceCurveProcedure) other : null;
        if (m == null)
        {
            return false;
        }

        if (!areSameDefinition(m_turningRadius, m.m_turningRadius))
        {
            return false;
        }

        if (!areSameDefinition(m_surfaceCurve, m.m_surfaceCurve))
        {
            return false;
        }

        // Defers to the typed overload so a subclass can extend the comparison.
        return checkForSameDefinition(m);
    }

    /**
     * Determines whether the specified SurfaceCurveProcedure is equal to the current SurfaceCurveProcedure.
     * @param other The SurfaceCurveProcedure to compare with the current SurfaceCurveProcedure.
     * @return True if the specified SurfaceCurveProcedure is equal to the current SurfaceCurveProcedure; otherwise, false.
     */
    protected boolean checkForSameDefinition(SurfaceCurveProcedure other)
    {
        // This requires an exact class match. A subclass instance compares unequal unless the
        // subclass overrides this overload.
        return other != null && other.getClass() == SurfaceCurveProcedure.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same fields that checkForSameDefinition compares.
        return HashCode.combine(
            1861996688, super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_turningRadius),
            DefinitionalObject.getDefinitionHashCode(m_surfaceCurve));
    }

    /**
     * The curve that defines the surface path.
     */
    public final EllipsoidSurfaceCurve getSurfaceCurve()
    {
        return m_surfaceCurve;
    }
    /**
     * The curve that defines the surface path.
     */
    public final void setSurfaceCurve(EllipsoidSurfaceCurve value)
    {
        throwIfFrozen();
        m_surfaceCurve = value;
    }
    private EllipsoidSurfaceCurve m_surfaceCurve;

    /**
     * The largest allowable turning radius on the surface.
     */
    public final double getTurningRadius()
    {
        return m_turningRadius;
    }
    /**
     * The largest allowable turning radius on the surface.
     */
    public final void setTurningRadius(double value)
    {
        throwIfFrozen();
        m_turningRadius = value;
    }
    private double m_turningRadius;

    /**
     * Instantiates a configurable procedure based on the current settings.
     * @return A {@link ConfigurableSurfaceProcedure} based on this procedure.
     */
    @Override
    public ConfigurableSurfaceProcedure getSurfacePath()
    {
        // Validation runs at path creation, not in the setters. A null curve or a negative radius
        // throws. A radius of zero is accepted.
        PropertyInvalidException.validateNonNull(getSurfaceCurve(), "SurfaceCurve");
        PropertyInvalidException.validateNonNegative(getTurningRadius(), "TurningRadius");

        // Takes the current curve and radius. Later property changes do not affect a configurable
        // procedure that already exists.
        return new ConfigurableSurfaceCurve(m_surfaceCurve, m_turningRadius);
    }

    /*
     * This class recognizes the surface curve as a "degenerate arc" in order to allow other procedures to easily connect to this one.  The entry arc is either the spiral or the arc that would get the entity to the beginning of the surface curve.
     */
    private static class ConfigurableSurfaceCurve extends ConfigurableSurfaceProcedure implements IEntryArcSurfaceProcedure, IExitArcSurfaceProcedure
    {
        /**
         * Initializes a new instance of the ConfigurableSurfaceCurve class with the specified values.
         * @param curve The curve to configure.
         * @param turnRadius The turn radius to use at endpoints of the curve.
         */
        public ConfigurableSurfaceCurve(EllipsoidSurfaceCurve curve, double turnRadius)
        {
            super(SurfaceProcedureConnectionDependency.NO_DEPENDENCY);

            m_curve = curve;
            m_turnRadius = turnRadius;
        }

        @Override
        public final SurfaceArc[] getPossibleEntryArcs()
        {
            // Starting heading by curve type: a rhumb line has a single constant heading, and a
            // geodesic reports its own initial heading. Any other curve is differenced numerically
            // at distance 0.
            double initialHeading = 0;

            EllipsoidRhumbLine rhumb = (EllipsoidRhumbLine) (m_curve instanceof EllipsoidRhumbLine ? m_curve : null);
            if (rhumb != null)
            {
                initialHeading = rhumb.getHeading();
            }
            else
            {
                EllipsoidGeodesic geodesic = (EllipsoidGeodesic) (m_curve instanceof EllipsoidGeodesic ? m_curve : null);
                if (geodesic != null)
                {
                    initialHeading = geodesic.getInitialHeading();
                }
                else
                {
                    SurfaceCurveSegment curveSegment = new SurfaceCurveSegment(m_curve);
                    initialHeading = RouteUtilities.getHeadingByDifferencing(0, m_curve.getEllipsoid(), curveSegment);
                }
            }

            // Candidate entry turns are built at the curve's first point, tangent to its starting
            // heading.
            return TurnProcedureUtilities.setupTurns(m_curve.getEllipsoid(), m_curve.getInitialPoint(), m_turnRadius, initialHeading);
        }

        @Override
        public final SurfaceArc[] getPossibleExitArcs()
        {
            // Mirrors getPossibleEntryArcs but uses the heading at the end of the curve.
            double finalHeading = 0;

            EllipsoidRhumbLine rhumb = (EllipsoidRhumbLine) (m_curve instanceof EllipsoidRhumbLine ? m_curve : null);
            if (rhumb != null)
            {
                finalHeading = rhumb.getHeading();
            }
            else
            {
                EllipsoidGeodesic geodesic = (EllipsoidGeodesic) (m_curve instanceof EllipsoidGeodesic ? m_curve : null);
                if (geodesic != null)
                {
                    finalHeading = geodesic.getFinalHeading();
                }
                else
                {
                    SurfaceCurveSegment curveSegment = new SurfaceCurveSegment(m_curve);
                    // Differencing is done at the full surface distance, so the sample sits at the
                    // curve's final point.
                    finalHeading = RouteUtilities.getHeadingByDifferencing(m_curve.getSurfaceDistance(), m_curve.getEllipsoid(), curveSegment);
                }
            }

            // Candidate exit turns are built at the curve's last point.
            return TurnProcedureUtilities.setupTurns(m_curve.getEllipsoid(), m_curve.getFinalPoint(), m_turnRadius, finalHeading);
        }

        /**
         * The curve to configure.
         */
        private EllipsoidSurfaceCurve m_curve;
        /**
         * The turn radius to use at endpoints of the curve.
         */
        private double m_turnRadius;

        /**
         * Gets the chosen entry {@link SurfaceArc}.
         * @return The chosen entry arc at the beginning of the configurable surface.
         */
        @Override
        public final SurfaceArc getEntryArc()
        {
            return m_entry;
        }
        /**
         * Sets the chosen entry {@link SurfaceArc}.
         * @param value The chosen entry arc at the beginning of the configurable surface.
         */
        @Override
        public final void setEntryArc(SurfaceArc value)
        {
            m_entry = value;
        }
        /**
         * The chosen entry arc.
         */
        private SurfaceArc m_entry;

        /**
         * Gets the chosen exit {@link SurfaceArc}.
         * @return The chosen exit arc at the end of the configurable surface.
         */
        @Override
        public final SurfaceArc getExitArc()
        {
            return m_exit;
        }
        /**
         * Sets the chosen exit {@link SurfaceArc}.
         * @param value The chosen exit arc at the end of the configurable surface.
         */
        @Override
        public final void setExitArc(SurfaceArc value)
        {
            m_exit = value;
        }
        /**
         * The chosen exit arc.
         */
        private SurfaceArc m_exit;

        /**
         * Gets the surface segment associated with this procedure.
         * @return The surface segment.
         */
        @Override
        public SurfaceSegment getSurfaceSegment()
        {
            // Segments are ordered entry arc, curve, exit arc. A null arc is left out, so an
            // unconfigured procedure yields only the curve.
            List<SurfaceSegment> segments = new ArrayList<SurfaceSegment>();

            if (m_entry != null)
            {
                segments.add(m_entry.getSegment(0));
            }

            segments.add(new SurfaceCurveSegment(m_curve));

            if (m_exit != null)
            {
                segments.add(m_exit.getSegment(0));
            }

            return new CompositeSurfaceSegment(segments);
        }

        /**
         * Gets a point along the surface path to associate connecting procedures with.
         */
        @Override
        @Nonnull
        public Cartographic getAnchorPoint()
        {
            // Neighbouring procedures are anchored to the curve's midpoint by fraction, not to
            // either end.
            return m_curve.interpolateUsingFraction(0.5);
        }

        /**
         * Sets the chosen entry {@link SurfaceArc} based on the {@link ConfigurableConnection} before this procedure's.
         * @param transitionArcs The complete list of connections along the surface - used to provide indexed access.
         * @param arrivalTransitionIndex Specifies the connection corresponding to the entry to this procedure - negative if there's not one before this procedure.
         * @return SurfaceConfigurationResult indicating whether this procedure was configured.
         */
        @Override
        public SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> transitionArcs, int arrivalTransitionIndex)
        {
            // A negative index means there is no arriving connection.
            ConfigurableConnection connection = (arrivalTransitionIndex >= 0 ? transitionArcs.get(arrivalTransitionIndex) : null);
            if (connection != null)
            {
                // The cast selects the entry-arc form of targetConnectionToArc, because this class
                // implements both arc interfaces.
                return connection.targetConnectionToArc((IEntryArcSurfaceProcedure) this);
            }
            else
            {
                // Clearing a previously chosen arc keeps getSurfaceSegment from including a stale
                // entry turn.
                this.setEntryArc(null);
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED);
            }
        }

        /**
         * Sets the chosen exit {@link SurfaceArc} based on the {@link ConfigurableConnection} after this procedure's.
         * @param transitionArcs The complete list of connections along the surface - used to provide indexed access.
         * @param departureTransitionIndex Specifies the connection corresponding to the departure from this procedure - set to transitionArcs.size() if there's not one after this procedure.
         * @return SurfaceConfigurationResult indicating whether this procedure was configured.
         */
        @Override
        public SurfaceConfigurationResult configureExit(List<ConfigurableConnection> transitionArcs, int departureTransitionIndex)
        {
            // An index equal to transitionArcs.size() means there is no departing connection. A
            // negative index would throw from get.
            ConfigurableConnection connection = (departureTransitionIndex < transitionArcs.size() ? transitionArcs.get(departureTransitionIndex) : null);
            if (connection != null)
            {
                // The cast selects the exit-arc form of targetConnectionToArc.
                return connection.targetConnectionToArc((IExitArcSurfaceProcedure) this);
            }
            else
            {
                // Clearing a previously chosen arc keeps getSurfaceSegment from including a stale
                // exit turn.
                this.setExitArc(null);
                return new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED);
            }
        }
    }
}
