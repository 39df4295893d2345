package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;

import javax.annotation.Nonnull;

/**
 * Class for managing strategies for connecting two points on the Earth.
 * 
 */
public abstract class ConnectionStrategy
{
    /**
     * Initializes a new instance of the <see cref="ConnectionStrategy"/> class.
     */
    protected ConnectionStrategy()
    {
        // Every subclass constructor runs this base constructor, so no strategy of any kind can
        // exist without a valid route design license. The abstract members come in two groups. The
        // setters and the parameterless getters work on end points that the strategy keeps. The
        // overloads that take a shape and points, or a start, heading and distance, work only on
        // their arguments. Headings are in radians, measured clockwise from north.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Gets the surface curve between two points with the specified shape.
     * @param surfaceShape The shape of the surface.
     * @param start The starting location.
     * @param stop The ending location.
     * @return The surface curve between two points.
     */
    public abstract EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid surfaceShape, @Nonnull Cartographic start, @Nonnull Cartographic stop);

    /**
     * Gets the surface curve from a point with a given heading and distance.
     * @param surfaceShape The shape of the surface.
     * @param start The starting location.
     * @param heading The initial heading, in radians measured clockwise from north.
     * @param distance The distance from start point to the end point of the
     * curve.
     * @return The surface curve.
     */
    public abstract EllipsoidSurfaceCurve getSurfaceCurve(Ellipsoid surfaceShape, @Nonnull Cartographic start, double heading, double distance);

    /**
     * Gets the initial heading of the given surface curve.
     * @param surfaceCurve The surface curve to compute the heading of.
     * @return The initial heading.
     */
    public abstract double getInitialHeading(EllipsoidSurfaceCurve surfaceCurve);

    /**
     * Gets the final heading of the given surface curve.
     * @param surfaceCurve The surface curve to compute the heading of.
     * @return The final heading.
     */
    public abstract double getFinalHeading(EllipsoidSurfaceCurve surfaceCurve);

    /**
     * Gets the initial heading between two points with the specified shape.
     * @param surfaceShape The surface shape.
     * @param start The starting location.
     * @param stop The ending location.
     * @return The initial heading of the connection.
     */
    public abstract double getInitialHeading(Ellipsoid surfaceShape, @Nonnull Cartographic start, @Nonnull Cartographic stop);

    /**
     * Gets the final heading between two points with the specified shape.
     * @param surfaceShape The surface shape.
     * @param start The starting location.
     * @param stop The ending location.
     * @return The final heading of the connection.
     */
    public abstract double getFinalHeading(Ellipsoid surfaceShape, @Nonnull Cartographic start, @Nonnull Cartographic stop);

    /**
     * Gets the final heading from a point with a given heading and distance.
     * @param surfaceShape The shape of the surface.
     * @param start The starting location.
     * @param initialHeading The initial heading, in radians measured clockwise from north.
     * @param distance The distance from start point to the end point of the
     * curve.
     * @return The final heading of the connection.
     */
    public abstract double getFinalHeading(Ellipsoid surfaceShape, @Nonnull Cartographic start, double initialHeading, double distance);

    /**
     * Sets the surface curve for the points.
     * @param surfaceCurve The surface curve to use for the end points.
     */
    public abstract void setSurfaceCurve(EllipsoidSurfaceCurve surfaceCurve);

    /**
     * Sets the end points to use in the strategy.
     * @param start The starting point.
     * @param stop The ending point.
     */
    public abstract void setPoints(@Nonnull Cartographic start, @Nonnull Cartographic stop);

    /**
     * Sets the start point to use in the strategy.
     * @param start The starting point. Z value is ignored.
     */
    public abstract void setStart(@Nonnull Cartographic start);

    /**
     * Sets the stop point to use in the strategy.
     * @param stop The ending point. Z value is ignored.
     */
    public abstract void setStop(@Nonnull Cartographic stop);

    /**
     * Gets the initial heading of the surface curve.
     */
    public abstract double getInitialHeading();

    /**
     * Gets the final heading of the surface curve.
     */
    public abstract double getFinalHeading();

    /**
     * Gets the distance between the two end points of the surface curve.
     */
    public abstract double getDistance();

    /**
     * Gets the final surface segment.
     */
    public abstract SurfaceSegment getSurfaceSegment();

    /**
     * Gets the heading on the surface curve given a surface distance.
     * @param surfaceDistance The surface distance along the curve.
     */
    public abstract double getHeading(double surfaceDistance);

    /**
     * Gets a point from a distance along the surface curve.
     * @param surfaceDistance The surface distance along the surface curve.
     */
    @Nonnull
    public abstract Cartographic getSurfacePoint(double surfaceDistance);

    /**
     * Gets the initial point of the surface curve.
     */
    @Nonnull
    public abstract Cartographic getInitialPoint();

    /**
     * Gets the final point of the surface curve.
     */
    @Nonnull
    public abstract Cartographic getFinalPoint();

    /**
     * Gets the surface shape of the end points lie on.
     */
    public abstract Ellipsoid getSurfaceShape();
}
