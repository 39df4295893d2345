package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.CollectionsHelper;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.internal.RouteUtilities;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 Use when you want to section a {@link SurfaceSegment}. Note, the distances here are horizontal great circle distances, not slant/skewed distances.
 */
public class PartialSurfaceSegment extends SurfaceSegment
{

	/**
	 Constructor for limited length of surface segment, created from a surface segment distance to the end of the surface segment.

	 @param complete The parent surface segment.

	 @param surfaceSegmentDistance The surface segment distance relative to the start of the parent surface segment.
	 */
	public PartialSurfaceSegment(SurfaceSegment complete, double surfaceSegmentDistance)
	{
		// Length runs from the given distance to the parent's end; for example, a parent of 100
		// and a distance of 30 gives a length of 70.
		super(complete.getSurfaceShape(), complete.getSurfaceDistance() - surfaceSegmentDistance);

		m_segment = complete;
		m_start = surfaceSegmentDistance;
		m_stop = complete.getSurfaceDistance();

		// The check comes after the super call, so a negative length has already reached the base
		// constructor before the error is thrown.
		if (surfaceSegmentDistance > complete.getSurfaceDistance())
		{
			throw new IllegalStateException(Localization.getPartialLengthsInvalid());
		}
	}

	/**
	 Constructor for additional length of surface segment, defined by start and stop.

	 @param complete The parent surface segment.

	 @param start The surface segment distance relative to the start of the parent surface segment.

	 @param stop The surface segment distance relative to the start of the parent surface segment.
	 */
	public PartialSurfaceSegment(SurfaceSegment complete, double start, double stop)
	{
		super(complete.getSurfaceShape(), stop - start);

		m_segment = complete;
		m_start = start;
		m_stop = stop;

		// A stop less than start is rejected; an equal start and stop is allowed and gives zero
		// length.
		if (start > stop)
		{
			throw new IllegalStateException(Localization.getPartialLengthsInvalid());
		}
	}

	/**
	 Clones another PartialSurfaceSegment object. Don't use this unless you know what you're doing.

	 @param original The object to be cloned.

	 @param context The context.
	 */
	protected PartialSurfaceSegment(@Nonnull PartialSurfaceSegment original, @Nonnull CopyContext context)
	{
		super(original, context);

		m_segment = context.updateReference(original.m_segment);
		m_start = original.m_start;
		m_stop = original.m_stop;
	}

	/**
	 {@inheritDoc}

	 @param context The context.

	 @return Returns a copy of this object.
	 */
	@Override
	public Object clone(CopyContext context)
	{
		return new PartialSurfaceSegment(this, context);
	}

	/**
	 See base.
	 */
	@Override
	protected final boolean checkForSameDefinition(SurfaceSegment other)
	{
		PartialSurfaceSegment obj = other instanceof PartialSurfaceSegment ? (PartialSurfaceSegment)other : null;

		if (obj != null)
		{
			// The last call dispatches to the overload below, which subclasses can override to add
			// their own checks.
			return areSameDefinition(m_segment, obj.m_segment) && areSameDefinition(m_start, obj.m_start) && areSameDefinition(m_stop, obj.m_stop) && checkForSameDefinition(obj);
		}

		return false;
	}

	/**
	 See base.
	 */
	protected boolean checkForSameDefinition(PartialSurfaceSegment other)
	{
		// The exact class is required, so a subclass instance never counts as the same definition
		// as a plain PartialSurfaceSegment.
		return other != null && (other.getClass() == PartialSurfaceSegment.class);
	}

	/**
	 See base.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(68733, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_segment), getDefinitionHashCode(m_start), getDefinitionHashCode(m_stop));
	}

	/**
	 This routine adds the object it depends upon to the enumerator instance.

	 @param enumerator The enumerator to which to add dependencies.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		enumerator.enumerate(m_segment);
	}

	/**
	 Gets the full waypoint surface segment. Most likely this is the segment before it was subset into a {@link PartialSurfaceSegment}.
	 */
	public final SurfaceSegment getCompleteSegment()
	{
		return m_segment;
	}
	private SurfaceSegment m_segment;

	/**
	 Gets the surface segment distance relative to the start of the parent surface segment.
	 */
	public final double getStartDistance()
	{
		return m_start;
	}
	private double m_start;

	/**
	 Gets the surface segment distance relative to the start of the parent surface segment.
	 */
	public final double getStopDistance()
	{
		return m_stop;
	}
	private double m_stop;

	/**
	 Gets the position and, if desired, additional derivatives relative to the surface tangent.

	 @param surfaceSegmentDistance The surface segment distance at which to query.

	 @return The state of the surface segment at that point.
	 */
	@Override
	@Nonnull public Cartographic traverseSurface(double surfaceSegmentDistance)
	{
		// Local distances are shifted by m_start into the parent's distances; a local 0 maps to
		// the parent's m_start.
		return m_segment.traverseSurface(surfaceSegmentDistance + m_start);
	}

	/**
	 Gets the heading and, if desired, additional higher derivatives.

	 @param surfaceSegmentDistance The surface segment distance at which to query.

	 @return The state of the surface segment at that point.
	 */
	@Override
	@Nonnull public Motion1<Double> getHeading(@Nonnull Motion1<Double> surfaceSegmentDistance, int maxOrder)
	{
		Motion1<Double> startDistance = RouteUtilities.addValueToMotion(surfaceSegmentDistance, m_start);

		return m_segment.getHeading(startDistance, maxOrder);
	}

	/**
	 Returns a list of partial surface segment distances (from the partial segment start) where the parent surface segment has transition points.  Always starts at 0 and finishes at the surface segment distance.

	 @return The distances as double[].
	 */
	@Override
	public double[] getTransitionPoints()
	{
		java.util.List<Double> points = new ArrayList<Double>();
		double[] completeSegmentPoints = m_segment.getTransitionPoints();

		points.add(0.0);

		for (int i = 0; i < completeSegmentPoints.length; ++i)
		{
			// Strict bounds skip parent points at the ends, because 0 and the length are added
			// explicitly before and after the loop.
			if (completeSegmentPoints[i] > m_start && completeSegmentPoints[i] < m_stop)
			{
				points.add(completeSegmentPoints[i] - m_start);
			}
		}

		points.add(m_stop - m_start);

		return CollectionsHelper.toArray(points, new double[0]);
	}
}
