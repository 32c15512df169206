/*
 * Tree node tied to a BitFields.BitUpdater owner: the first constructor builds an inner node
 * holding a child list, and the second builds a leaf linked to its parent with an attribute map.
 */
package app.display;

import java.util.List;
import java.util.Map;

public class TreeNode {

    public BitFields.BitUpdater owner;
    public TreeNode parent = null;            //父节点
    public Map attributes = null;             //属性
    public List list = null;                  //子节点列表
    public boolean leaf = false;              //是否叶子
    public long stamp = 0;                    //时间戳

    public TreeNode(BitFields.BitUpdater owner, List list){
        this.owner = owner;
        this.list = list;
    }

    public TreeNode(BitFields.BitUpdater owner, TreeNode parent, Map attributes){
        this.list = null;
        this.owner = owner;
        this.parent = parent;
        this.attributes = attributes;
        this.leaf = true;
    }
}
