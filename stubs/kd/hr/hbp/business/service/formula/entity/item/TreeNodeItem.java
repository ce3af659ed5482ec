// Stand-in of the platform class: a node of the formula editor's item tree.
package kd.hr.hbp.business.service.formula.entity.item;

public class TreeNodeItem extends Item {
    private String parentId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
