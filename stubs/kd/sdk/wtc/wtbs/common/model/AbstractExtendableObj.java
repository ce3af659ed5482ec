// Stand-in of the platform class: the base of objects that customer extensions may carry data on.
package kd.sdk.wtc.wtbs.common.model;

public abstract class AbstractExtendableObj {
}
