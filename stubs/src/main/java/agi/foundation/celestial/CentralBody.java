// Stand-in for the absent core library's type agi.foundation.celestial.CentralBody: only the members this library calls.
package agi.foundation.celestial;

import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import javax.annotation.Nonnull;

/** A natural body with a shape and a frame fixed to it. */
public abstract class CentralBody extends DefinitionalObject {
    protected CentralBody() {
    }

    protected CentralBody(@Nonnull CentralBody existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    /** The body's shape, centred at the origin of its fixed frame. */
    public abstract Ellipsoid getShape();

    /** The frame that rotates with the body. */
    public abstract ReferenceFrame getFixedFrame();
}
