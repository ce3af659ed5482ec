// Stand-in of the platform interface: a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
