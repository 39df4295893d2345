/*
 * Declares a configurable surface procedure that lists candidate exit arcs in a @Nonnull array and
 * exposes one exit arc through a getter and setter.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.advanced.IConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public interface IExitArcSurfaceProcedure extends IConfigurableSurfaceProcedure
{
    @Nonnull
    SurfaceArc[] getPossibleExitArcs();

    SurfaceArc getExitArc();
    void setExitArc(SurfaceArc value);
}
