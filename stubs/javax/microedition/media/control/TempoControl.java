/*
 * Stand-in for the MMAPI (JSR-135) TempoControl, which MicroEmulator 2.0.4 does not ship and no
 * served package holds. It declares only the member that Rally calls. A Player hands one out from
 * getControl("TempoControl") where it supports tempo; where it returns null, Rally plays at the
 * normal tempo.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface TempoControl extends Control {

    /** Sets the playback tempo in milli-percent (100000 is normal speed) and returns the rate set. */
    int setRate(int millirate);
}
