/*
 * Declares a configurable surface procedure that lists its candidate entry arcs in an array marked
 * @Nonnull and exposes one entry arc through a getter and setter.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.advanced.IConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public interface IEntryArcSurfaceProcedure extends IConfigurableSurfaceProcedure
{
    @Nonnull
    SurfaceArc[] getPossibleEntryArcs();

    SurfaceArc getEntryArc();
    void setEntryArc(SurfaceArc value);
}
