// Stand-in of the platform interface: an upgrade task, run once per unique tag.
package kd.wtc.wtbs.business.task.upgrade;

public interface UpgradeTask {
    String uniqueTag();

    boolean upgrade();
}
