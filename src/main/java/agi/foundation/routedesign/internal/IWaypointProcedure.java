/*
 * Declares a configurable surface procedure offering candidate arcs and a getter and setter for a
 * single turn arc.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.advanced.IConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.SurfaceArc;

@Deprecated
@Internal
public interface IWaypointProcedure extends IConfigurableSurfaceProcedure
{
    SurfaceArc[] getPossibleArcs();

    SurfaceArc getTurnArc();
    void setTurnArc(SurfaceArc value);
}
