// Stand-in of the platform enum: the kind of licence control asked of the licence server.
package kd.wtc.wtbs.business.license;

public enum CertControlType {
    VALIDATORANDAPPLYCHECK, VALIDATORANDRELEASE
}
