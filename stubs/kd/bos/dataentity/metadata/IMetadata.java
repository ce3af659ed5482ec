// Stand-in of the platform interface: a named piece of metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
