// Stand-in of the platform class: the rows of a multi-select base-data property.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
