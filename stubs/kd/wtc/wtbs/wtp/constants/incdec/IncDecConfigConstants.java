// Stand-in of the platform interface: constants of the increase/decrease rule config (none is referenced).
package kd.wtc.wtbs.wtp.constants.incdec;

public interface IncDecConfigConstants {
}
