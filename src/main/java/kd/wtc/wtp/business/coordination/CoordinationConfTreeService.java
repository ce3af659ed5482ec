/*
 * Builds, caches and searches the tree of coordination configuration types shown in a form's tree
 * control. reloadApiTreeData assembles a fixed three-level tree: one root, three group nodes, and
 * leaf nodes whose ids are configuration type codes. It serialises that tree into the page cache
 * through saveTreeNodesCache and then loads it into the TreeView. getTreeNodes reads the same
 * cache entry back, and matchNodeText searches the returned list level by level. The cache key
 * written and read must stay identical, and reloadApiTreeData must run before the other two
 * methods have any data.
 */
package kd.wtc.wtp.business.coordination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class CoordinationConfTreeService {
    /**
     * Returns an empty, immutable list when the cache entry is absent or empty, for example before
     * reloadApiTreeData has run, so callers should check the size before indexing into the result.
     */
    public static List<TreeNode> getTreeNodes(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String treeNodeJson = pageCache.get("cache_coordination_tree_node_data");
        if (WTCStringUtils.isEmpty(treeNodeJson)) {
            return Collections.emptyList();
        }
        return WTCSerializationUtils.fromJsonStringToList(treeNodeJson, TreeNode.class);
    }

    /**
     * Searches by level rather than depth-first: the root first, then every child, then every
     * grandchild, returning the first node whose text contains searchText as a case-sensitive
     * substring. treeNodes must be non-empty because get(0) is read, and only its first element is
     * treated as the root. Nodes below the grandchild level are never examined, which is enough
     * for the three levels reloadApiTreeData builds. A null result means no match.
     */
    public static TreeNode matchNodeText(String searchText, List<TreeNode> treeNodes) {
        TreeNode rootNode = treeNodes.get(0);
        String text = rootNode.getText();
        if (text.contains(searchText)) {
            return rootNode;
        }
        List<TreeNode> children = rootNode.getChildren();
        for (TreeNode child : children) {
            String childText = child.getText();
            if (childText.contains(searchText)) {
                return child;
            }
        }
        // Example: if a group node's text and one of its leaves both contain the search text, the
        // earlier loop returns the group and this loop is never reached.
        for (TreeNode child : children) {
            List<TreeNode> childrenList = child.getChildren();
            for (TreeNode treeNode : childrenList) {
                String treeNodeText = treeNode.getText();
                if (treeNodeText.contains(searchText)) {
                    return treeNode;
                }
            }
        }
        return null;
    }

    /**
     * Stores the whole list as one JSON string under the key getTreeNodes reads, replacing any
     * tree cached earlier for this page.
     */
    public static void saveTreeNodesCache(List<TreeNode> treeNodes, IFormView view) {
        String json = SerializationUtils.toJsonString(treeNodes);
        view.getPageCache().put("cache_coordination_tree_node_data", json);
    }


    public static void reloadApiTreeData(IFormView view, TreeView treeView) {
        // The root and the three group nodes are created disabled, while every leaf built below is
        // enabled and carries a configuration type code as its id.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("root");
        rootNode.setText(ResManager.loadKDString("新增/变更考勤档案","CoordinationConfTreeService_0","wtc-wtp-business", new Object[0]));
        rootNode.setIsOpened(Boolean.TRUE);
        rootNode.setDisabled(true);
        rootNode.setColor("#000000");

        //人事信息
        TreeNode basicNode = buildNode("basic",ResManager.loadKDString("基本信息","CoordinationConfTreeService_1","wtc-wtp-business", new Object[0]),Boolean.TRUE, true);
        TreeNode basicNode1 = buildNode(CoordinationConfTypeEnums.EMPGROUP.getCode(), CoordinationConfTypeEnums.EMPGROUP.getName(), Boolean.TRUE, false);
        TreeNode basicNode2 = buildNode(CoordinationConfTypeEnums.DEPENDENC.getCode(), CoordinationConfTypeEnums.DEPENDENC.getName(), Boolean.TRUE, false);
        TreeNode basicNode3 = buildNode(CoordinationConfTypeEnums.WORKPLACE.getCode(), CoordinationConfTypeEnums.WORKPLACE.getName(), Boolean.TRUE, false);
        TreeNode basicNode4 = buildNode(CoordinationConfTypeEnums.ATTTAG.getCode(), CoordinationConfTypeEnums.ATTTAG.getName(), Boolean.TRUE, false);
        basicNode.addChild(basicNode1);
        basicNode.addChild(basicNode2);
        basicNode.addChild(basicNode3);
        basicNode.addChild(basicNode4);

        //基础方案
        TreeNode basicPlanNode = buildNode("basicPlan",ResManager.loadKDString("基础方案","CoordinationConfTreeService_2","wtc-wtp-business", new Object[0]),Boolean.TRUE, true);
        TreeNode basicPlanNode1 = buildNode(CoordinationConfTypeEnums.WS.getCode(), CoordinationConfTypeEnums.WS.getName(), Boolean.TRUE, false);
        TreeNode basicPlanNode2 = buildNode(CoordinationConfTypeEnums.PERIOD.getCode(), CoordinationConfTypeEnums.PERIOD.getName(), Boolean.TRUE, false);
        TreeNode basicPlanNode3 = buildNode(CoordinationConfTypeEnums.CARD.getCode(), CoordinationConfTypeEnums.CARD.getName(), Boolean.TRUE, false);
        TreeNode basicPlanNode4 = buildNode(CoordinationConfTypeEnums.MODE.getCode(), CoordinationConfTypeEnums.MODE.getName(), Boolean.TRUE, false);
        TreeNode basicPlanNode5 = buildNode(CoordinationConfTypeEnums.TZ.getCode(), CoordinationConfTypeEnums.TZ.getName(), Boolean.TRUE, false);
        basicPlanNode.addChild(basicPlanNode1);
        basicPlanNode.addChild(basicPlanNode2);
        basicPlanNode.addChild(basicPlanNode3);
        basicPlanNode.addChild(basicPlanNode4);
        basicPlanNode.addChild(basicPlanNode5);

        //规则方案
        TreeNode rulePlanNode = buildNode("rulePlan",ResManager.loadKDString("规则方案","CoordinationConfTreeService_3","wtc-wtp-business", new Object[0]),Boolean.TRUE, true);
        TreeNode rulePlanNode1 = buildNode(CoordinationConfTypeEnums.VP.getCode(), CoordinationConfTypeEnums.VP.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode2 = buildNode(CoordinationConfTypeEnums.QT.getCode(), CoordinationConfTypeEnums.QT.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode3 = buildNode(CoordinationConfTypeEnums.TP.getCode(), CoordinationConfTypeEnums.TP.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode4 = buildNode(CoordinationConfTypeEnums.OTP.getCode(), CoordinationConfTypeEnums.OTP.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode5 = buildNode(CoordinationConfTypeEnums.EX.getCode(), CoordinationConfTypeEnums.EX.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode6 = buildNode(CoordinationConfTypeEnums.AD.getCode(), CoordinationConfTypeEnums.AD.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode7 = buildNode(CoordinationConfTypeEnums.IDP.getCode(), CoordinationConfTypeEnums.IDP.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode8 = buildNode(CoordinationConfTypeEnums.ATT.getCode(), CoordinationConfTypeEnums.ATT.getName(), Boolean.TRUE, false);
        TreeNode rulePlanNode10 = buildNode(CoordinationConfTypeEnums.SWSHIFT.getCode(), CoordinationConfTypeEnums.SWSHIFT.getName(), Boolean.TRUE, false);
        // The SWSHIFT leaf is built last but added first, so it appears at the top of the
        // rule-plan group, ahead of VP.
        rulePlanNode.addChild(rulePlanNode10);
        rulePlanNode.addChild(rulePlanNode1);
        rulePlanNode.addChild(rulePlanNode2);
        rulePlanNode.addChild(rulePlanNode3);
        rulePlanNode.addChild(rulePlanNode4);
        rulePlanNode.addChild(rulePlanNode5);
        rulePlanNode.addChild(rulePlanNode6);
        rulePlanNode.addChild(rulePlanNode7);
        rulePlanNode.addChild(rulePlanNode8);
        // The FM and QF leaves exist only while their grayscale switches are on. They are appended
        // after the fixed leaves, so with both switches on the rule-plan group ends with FM and
        // then QF.
        if (WTCGrayscaleUtils.isFormulaOpen()) {
            TreeNode rulePlanNode9 = buildNode(CoordinationConfTypeEnums.FM.getCode(), CoordinationConfTypeEnums.FM.getName(), Boolean.TRUE, false);
            rulePlanNode.addChild(rulePlanNode9);
        }
        if (WTCGrayscaleUtils.isQTFormulaOpen()) {
            TreeNode rulePlanNode11 = buildNode(CoordinationConfTypeEnums.QF.getCode(), CoordinationConfTypeEnums.QF.getName(), Boolean.TRUE, false);
            rulePlanNode.addChild(rulePlanNode11);
        }
        rootNode.addChild(basicNode);
        rootNode.addChild(basicPlanNode);
        rootNode.addChild(rulePlanNode);
        // The tree has a single root, so the list passed to the cache and to the view always holds
        // exactly one element.
        List<TreeNode> nodes = new ArrayList<>(1);
        nodes.add(rootNode);

        // Caching happens before the nodes reach the view and before the root click, so the cached
        // tree is already in place when either of those steps runs.
        saveTreeNodesCache(nodes, view);

        treeView.addNodes(nodes);
        TreeNode firstTreeNode = nodes.get(0);
        // Triggers a node click for the root id, which is always the first and only element of
        // nodes, so the view starts from the root node.
        treeView.treeNodeClick(null, firstTreeNode.getId());
    }

    /**
     * Every node gets the same fixed colour. isOpen is a boxed Boolean passed through as given,
     * while disabled is a primitive and is always set.
     */
    public static TreeNode buildNode(String id,String text,Boolean isOpen,boolean disabled){
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setText(text);
        node.setIsOpened(isOpen);
        node.setDisabled(disabled);
        node.setColor("#000000");
        return node;
    }
}
