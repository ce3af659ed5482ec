/*
 * Builds the coordination type tree into a TreeView on a form view over an empty coordination
 * config. It checks that focus is on "root" and that the root has three groups, the first with 4
 * children and the third with 9. Then it reads the nodes cached on the view and expects a search
 * for the WORKPLACE name to return the node whose id is its code.
 */
package kd.wtc.wtp.business.coordination;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class CoordinationConfTreeServiceTest {
    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void buildsCachesAndSearchesTheTypeTree() {
        FormView view = new FormView(new DataModel(new HRBaseServiceHelper("wtp_coordinationconf").generateEmptyDynamicObject()));
        TreeView treeView = new TreeView("treeview");
        // Fills the tree view and also stores the nodes on the view, where getTreeNodes reads them
        // back.
        CoordinationConfTreeService.reloadApiTreeData(view, treeView);

        TreeNode root = treeView.getNodes().get(0);
        assertEquals("root", treeView.getFocusNodeId());
        assertEquals(3, root.getChildren().size());
        assertEquals(4, root.getChildren().get(0).getChildren().size());
        assertEquals(9, root.getChildren().get(2).getChildren().size());
        // Reads the nodes back from the view rather than from the tree view.
        List<TreeNode> cached = CoordinationConfTreeService.getTreeNodes(view);
        assertEquals(CoordinationConfTypeEnums.WORKPLACE.getCode(),
            CoordinationConfTreeService.matchNodeText(CoordinationConfTypeEnums.WORKPLACE.getName(), cached).getId());
    }
}
