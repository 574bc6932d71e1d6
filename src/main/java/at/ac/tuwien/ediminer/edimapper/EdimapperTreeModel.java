/*
 * Builds a Swing tree model whose nodes come from dash-separated names, one level per segment,
 * with each created node holding a TreeEntry that carries a sort index, a tooltip and counts of
 * the values seen. addToTree walks or extends the path below a given node and asks a
 * NodeInfoProvider for the order index, tooltip and value of each prefix, while DnDNode keeps its
 * children sorted by that index. After names are added, calculateStatistics turns each entry's
 * counts into an HTML tooltip, which OwnRenderer shows on hover. DragSourceJTree lets a node be
 * dragged out as a copy, and the drag hands over the node's TreeEntry.
 */
package at.ac.tuwien.ediminer.edimapper;

import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class EdimapperTreeModel extends DefaultTreeModel {
    
    /**
     * Tree node that re-sorts its children by TreeEntry.orderIndex after every insert and can
     * serve as the Transferable of a drag. As an inner class, each instance is bound to an
     * enclosing EdimapperTreeModel.
     */
    class DnDNode extends DefaultMutableTreeNode implements Transferable, Serializable {
        @Override
        public void insert(MutableTreeNode newChild, int childIndex) {
            // super.insert runs first so the inherited children vector exists before sort reads
            // it.
            super.insert(newChild, childIndex);
            // Collections.sort is stable, so the index passed in only decides the order among
            // children with equal orderIndex; all other children end up in ascending orderIndex
            // whatever index was given.
            Collections.sort(children, nodeComparator);
        }
        
        class NodeComparator implements Comparator<DnDNode>, Serializable { 
            @Override
            public boolean equals(Object obj) {
                // Reports no object as equal, itself included; sorting only calls compare, so this
                // has no effect on order.
                return false;
            }

            @Override
            public int hashCode() {
                return 7;
            }
            
            @Override
            public int compare(DnDNode o1, DnDNode o2) 
            {
                // Ascending by the orderIndex of both nodes' TreeEntry; a user object that is not
                // a TreeEntry makes the cast throw ClassCastException while sorting, and a null
                // one throws NullPointerException.
                return new Integer(((TreeEntry)(o1.getUserObject())).orderIndex).compareTo(((TreeEntry)(o2.getUserObject())).orderIndex);
            }
        }
        
        protected NodeComparator nodeComparator = new NodeComparator();
        
        public DnDNode(Serializable data) {
            super(data);
        }
        
        public DnDNode(TreeEntry treeEntry) {
            super(treeEntry);
        }
        
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Hands over the node's TreeEntry, not the node itself, for any flavor that
            // isDataFlavorSupported accepts.
            if (isDataFlavorSupported(flavor)) {
                return( getUserObject() );
            } else {
                throw( new UnsupportedFlavorException(flavor) );
            }
        }
        
        public DataFlavor[] getTransferDataFlavors() { 
            try {
                // The DataFlavor(Class, String) constructor gives the serialized-object MIME type,
                // so this advertised flavor passes isDataFlavorSupported.
                return new DataFlavor[] { new DataFlavor( DnDNode.class, "DnDNode" ) };
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Accepts every serialized-object flavor, not only the one listed by
            // getTransferDataFlavors.
            return( flavor.isFlavorSerializedObjectType() );
        }
    }


    /**
     * Sets the hover tooltip from the TreeEntry of a DnDNode, then leaves the rest of the
     * rendering to DefaultTreeCellRenderer.
     */
    public static class OwnRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(	JTree tree, Object value, 	boolean sel, 	boolean expanded, 	boolean leaf, 	int row, 	boolean hasFocus ) {
            
            if (value instanceof DnDNode)
            {
                TreeEntry te = (TreeEntry) (((DnDNode) value).getUserObject());

                if (te.toolTipText != null)
                {
                    if (!te.toolTipText.trim().isEmpty())
                    {
                        String shortenedText = te.toolTipText;
                        // Text longer than 1500 characters is cut to its first 1500 and given a
                        // bold ellipsis marker, so a 2000-character tooltip shows 1500 characters
                        // plus the marker. The fixed-width table makes Swing wrap the HTML at 600
                        // pixels instead of drawing one wide line.
                        if (te.toolTipText.length() > 1500)
                            shortenedText = te.toolTipText.substring(0, 1500) + " <b>[...]</b>";
                        setToolTipText("<html><table width=600><tr><td><font size=2>" + shortenedText + "</font></td></tr></table></html>");
                    }
                    else
                    {
                        // A blank tooltip, such as the empty one statistics() writes when no
                        // values were counted, removes the tooltip.
                        setToolTipText(null);
                    }
                }
                else
                {
                    setToolTipText(null);
                }
            }            
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
        
    }
    
    /**
     * JTree that starts a copy drag of the node under the pointer, acting as its own gesture
     * listener and drag-source listener.
     */
    class DragSourceJTree extends JTree implements 
    DragGestureListener, DragSourceListener {  
        public DragSourceJTree() {
            // The no-argument form uses a model whose single root is a plain
            // DefaultMutableTreeNode; dragging that root would fail the DnDNode cast in
            // dragGestureRecognized.
            this(new DefaultTreeModel(new DefaultMutableTreeNode()));
        }
        
        public DragSourceJTree(DefaultTreeModel model) {
            super(model);
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer
            ( this,   
                    DnDConstants.ACTION_COPY,
                    this );
        }
        
        // DragGestureListener interface method
        public void dragGestureRecognized(DragGestureEvent e) {
            TreePath path = getPathForLocation(e.getDragOrigin().x, e.getDragOrigin().y);
            if (path == null)
                return;
            // Any node under the drag origin must be a DnDNode, or this cast throws
            // ClassCastException. The node itself is the Transferable, so a drop target receives
            // its TreeEntry.
            DnDNode node = (DnDNode)path.getLastPathComponent();
            e.startDrag( DragSource.DefaultCopyDrop, node, this );
        }
        
        // DragSourceListener interface methods   
        public void dragDropEnd(DragSourceDropEvent e)         {}
        public void dragEnter(DragSourceDragEvent e)           {}
        public void dragExit(DragSourceEvent e)                {}
        public void dragOver(DragSourceDragEvent e)            {}
        public void dropActionChanged(DragSourceDragEvent e)   {}
    }
    
    /**
     * Payload of one tree node: name is the key that path segments are matched against,
     * displayName is the rendered text returned by toString, orderIndex is the sort key among
     * siblings, and statistics maps each value seen to its count.
     */
    class TreeEntry implements Serializable
    {
        public TreeEntry(String name, String displayName, Object userObject, int orderIndex, String tooltip)
        {
            this.userObject = userObject;
            this.name = name;
            this.displayName = displayName;
            this.orderIndex = orderIndex;
            this.toolTipText = tooltip;
        }

        public TreeEntry(String name, Object userObject, int orderIndex)
        {
            // The short form shows the bare name and starts with an empty tooltip.
            this(name, name, userObject, orderIndex, "");
        }
        
        public Object getUserObject() {
            return this.userObject;
        }

        public void setUserObject(Object userObject) {
            this.userObject = userObject;
        }

        public int orderIndex = 0;
        
        public String name;
        public String displayName;
        Hashtable<String, Integer> statistics = new Hashtable<String, Integer>();
        public String toolTipText;
        public Object userObject;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        public void addValue(String value) {
            // Counts the value, then rebuilds displayName; a leading html tag and then a bold tag
            // are stripped first, so repeated calls don't stack prefixes: "X" becomes "<html><b>X"
            // and stays that way on the next call.
            if (statistics.containsKey(value))
                statistics.put(value, statistics.get(value) + 1);
            else
                statistics.put(value, new Integer(1));
            
            if (displayName.startsWith("<html>"))
                displayName = displayName.substring("<html>".length());

            if (displayName.startsWith("<b>"))
                displayName = displayName.substring("<b>".length());

            // The map holds at least the value just counted, so this branch is taken on every call
            // and any node with a value is drawn bold.
            if (statistics.keySet().size() > 0)
                displayName = "<html><b>" + displayName;
            else
                displayName = "<html>" + displayName;
        }
        
        public void statistics() {
            System.out.println("Calculating statistics for " + name);
            // Sorts entries by ascending count and then reverses them, so counts {a=1, b=3} list b
            // [3] before a [1]; entries with equal counts end up in the reverse of their Hashtable
            // iteration order.
            java.util.List<Map.Entry<?, Integer>> l = new ArrayList<Map.Entry<?, Integer>>(statistics.entrySet());

            Collections.sort(l, new Comparator<Map.Entry<?, Integer>>() {
                public int compare(Map.Entry<?, Integer> o1, Map.Entry<?, Integer> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
            Collections.reverse(l);
        
            // The tooltip is overwritten, so text joined in addToTree is replaced; with no counted
            // values it becomes empty and the renderer shows no tooltip.
            toolTipText = "";

            for (Map.Entry<?, Integer> entry:l) {
                toolTipText += "<b>" + entry.getKey() + "</b>" + " [" + entry.getValue() + "] &nbsp;&nbsp;&nbsp;";
            }
        }
    }    
    
    static String NS = EdimineOntoTools.NS;
    
    static DefaultMutableTreeNode dummyRoot = new DefaultMutableTreeNode();
    
    public EdimapperTreeModel() {
        // super needs a root before this exists, but DnDNode and TreeEntry are inner classes that
        // need this, so a shared static placeholder is passed and replaced at once through
        // setRoot.
        super(dummyRoot);
        DnDNode newRoot = new DnDNode(new TreeEntry("EDIminer", null, -100));
        this.setRoot(newRoot);
    }    

    /**
     * Descends from rootNode one dash-separated segment at a time, reusing a child whose TreeEntry
     * name equals the segment and otherwise creating a DnDNode in sorted position, then returns
     * the node for the last segment. Every child met on the way must be a DnDNode holding a
     * TreeEntry. nip is queried with the prefix up to the current segment, so for "A-B-C" it sees
     * "A", "A-B" and "A-B-C".
     */
    public DefaultMutableTreeNode addToTree(DefaultMutableTreeNode rootNode, String newNodeName, String leafFormat, Object userObject, NodeInfoProvider nip) { 
        DefaultMutableTreeNode workingNode = rootNode;
        
        // split drops trailing empty strings, so "A-B-" gives two segments, while "" gives one
        // empty segment that is still looked up or created.
        String[] parts = newNodeName.split("-");

        for (int i=0; i<parts.length; i++) {
            String part = parts[i];
            String previousParts = "";
            
            for (int j=0; j<i; j++) {
                previousParts += parts[j] + "-";
            }
            
            previousParts += part;
            
            if (getChildNode(workingNode, part) == null) {
                // Only the last segment's display text gets the leafFormat prefix, yet every new
                // level stores the same userObject, so inner nodes created here share the leaf's
                // object.
                TreeEntry newTreeEntry = new TreeEntry(part, ((i == parts.length - 1) ? leafFormat : "" ) + part, userObject, 
                        nip.getPartOrderIndex(previousParts), nip.getPartTooltip(previousParts));
                DnDNode newNode = new DnDNode(newTreeEntry);

                String value = nip.getValue(previousParts);
                
                if (value != null)
                    newTreeEntry.addValue(value);
                
                Enumeration e = workingNode.children();
                
                //Find the insertion position according to orderIndex
                int insertAfter = 0;
                // With siblings at orderIndex 1, 3 and 5 and a new index of 4, the loop stops at 5
                // with insertAfter at 2, which places the node between 3 and 5; an equal index
                // goes after the existing siblings.
                int newNodeIndex = newTreeEntry.orderIndex;

                while (e.hasMoreElements ()) {
                    DnDNode otherNode = (DnDNode) e.nextElement();
                    TreeEntry otherNodeTE = (TreeEntry) otherNode.getUserObject();
                    int otherNodeIndex = otherNodeTE.orderIndex;

                    if (newNodeIndex < otherNodeIndex)
                        break;
                    // Ends as the position after the last child whose orderIndex is not greater than
                    // the new one, or 0 if the first child is already greater.
                    insertAfter = otherNode.getParent().getIndex(otherNode) + 1;
                }
                
                // Inserting on the node rather than through insertNodeInto fires no
                // TreeModelEvent; when workingNode is a DnDNode, its insert override also re-sorts
                // the children.
                workingNode.insert(newNode, insertAfter);
                workingNode = newNode;
            } else {
                workingNode = getChildNode(workingNode, part);
                
                if (workingNode instanceof DnDNode) {
                    TreeEntry te = (TreeEntry) workingNode.getUserObject();
                    // For an existing node, a non-null tooltip is appended after " - " and a
                    // non-null value is counted again, so a path shared by several names gathers
                    // all their tooltips and values. A matching child that is not a DnDNode is
                    // passed through unchanged.
                    String tooltip = nip.getPartTooltip(previousParts);
                    String value = nip.getValue(previousParts);
                    
                    if (tooltip != null) {
                        if (te.toolTipText == null)
                            te.toolTipText = tooltip; 
                        else
                            te.toolTipText += " - " + tooltip;  
                    }
                    
                    if (value != null)
                        te.addValue(value);
                }
            }
        }
            
        return workingNode;
    }    

    private int getElementOrderIndex(String elementName) {
        if (elementName.startsWith("Interchange"))
            return 0;
        else
            return 1;
    }

    
     private DefaultMutableTreeNode getChildNode(DefaultMutableTreeNode rootNode, String nodeName) {
        Enumeration e = rootNode.children();
                    
        while (e.hasMoreElements ()) {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement ();
            // Linear scan that returns the first child whose TreeEntry name, not displayName,
            // equals nodeName, or null if there is none; a user object that is not a TreeEntry
            // makes the cast throw.
            TreeEntry te = (TreeEntry)tn.getUserObject();
            if (te.getName().equals(nodeName))
                return tn;
        }
                    
        return null;
    }     
     
    public void calculateStatistics(DefaultMutableTreeNode rootNode) {
        Enumeration e = rootNode.children();
                    
        while (e.hasMoreElements ()) {
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement ();
            // Children are handled depth first before their parent, and the node passed in is
            // never processed itself, so the root keeps its tooltip.
            calculateStatistics(tn);
            ((TreeEntry)tn.getUserObject()).statistics();
        }
    }    
   
    /**
     * Supplies node data keyed by the dash-joined prefix of the name being added; addToTree treats
     * a null tooltip or value as nothing to add.
     */
    interface NodeInfoProvider
    {
        int getPartOrderIndex(String path);
        String getPartTooltip(String path);
        String getValue(String path);
    }    
}
