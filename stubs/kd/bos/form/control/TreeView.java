// Stand-in of the platform class: a tree control; it keeps the nodes added and the node last clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public TreeView(String key) {
        super(key);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
