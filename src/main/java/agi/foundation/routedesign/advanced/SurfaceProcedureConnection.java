/*
 * Adapts a ConnectionStrategy to the ConfigurableConnection interface by forwarding every point,
 * heading, distance and shape query to the strategy held in m_connection, and pushing start and
 * stop changes into it. Subclasses must call setConnection before any of these methods run, since
 * none of them checks for null. The validity flag is the only state kept here rather than in the
 * strategy.
 */
package agi.foundation.routedesign.advanced;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;

import javax.annotation.Nonnull;

public abstract class SurfaceProcedureConnection extends ConfigurableConnection
{
  protected SurfaceProcedureConnection()
  {
  }

  /**
   * The strategy that owns the geometry; subclasses set it, and all the delegating methods below
   * read it.
   */
  private ConnectionStrategy m_connection;

  public final ConnectionStrategy getConnection()
  {
    return m_connection;
  }

  protected final void setConnection(ConnectionStrategy value)
  {
    m_connection = value;
  }

  @Override
  public SurfaceSegment getSurfaceSegment()
  {
    // A connection shorter than 1e-09 counts as zero length. For example, identical start and stop
    // points give a degenerate segment at the initial point, with the heading taken at distance 0,
    // instead of asking the strategy for a segment.
    if (m_connection.getDistance() < 1e-09)
    {
      return new DegenerateSurfaceSegment(m_connection.getSurfaceShape(), m_connection.getInitialPoint(), m_connection.getHeading(0.0));
    }

    return m_connection.getSurfaceSegment();
  }

  @Override
  public void setPoints(@Nonnull Cartographic start, @Nonnull Cartographic stop)
  {
    m_connection.setPoints(start, stop);
  }

  @Override
  public void setStart(@Nonnull Cartographic start)
  {
    m_connection.setStart(start);
  }

  @Override
  public void setStop(@Nonnull Cartographic stop)
  {
    m_connection.setStop(stop);
  }

  /**
   * Kept locally and never forwarded to the strategy.
   */
  private boolean isValid;
  @Override
  public boolean getIsValid()
  {
    return isValid;
  }
  @Override
  public void setIsValid(boolean value)
  {
    isValid = value;
  }

  @Override
  public double getHeading(double distance)
  {
    return m_connection.getHeading(distance);
  }

  @Nonnull
  @Override
  public Cartographic getPoint(double distance)
  {
    return m_connection.getSurfacePoint(distance);
  }

  @Override
  public double getInitialHeading()
  {
    return m_connection.getInitialHeading();
  }

  @Override
  public double getFinalHeading()
  {
    return m_connection.getFinalHeading();
  }

  @Override
  public double getSurfaceDistance()
  {
    return m_connection.getDistance();
  }

  @Nonnull
  @Override
  public Cartographic getInitialPoint()
  {
    return m_connection.getInitialPoint();
  }

  @Nonnull
  @Override
  public Cartographic getFinalPoint()
  {
    return m_connection.getFinalPoint();
  }

  @Override
  public Ellipsoid getSurfaceShape()
  {
    return m_connection.getSurfaceShape();
  }
}
