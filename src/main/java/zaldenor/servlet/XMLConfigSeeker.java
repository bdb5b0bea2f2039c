/*
 * Keeps a cursor over a DOM tree for reading configuration: seekPoint is the current node, and
 * every move goes through setSeekPoint, which also caches that node's attributes. A move that
 * finds no target returns false and leaves the cursor where it was, because setSeekPoint ignores
 * null. rootNode is where setToRoot returns. It is either the reader's root element or the node
 * found by climbing from a given node through its element parents. The init flag gates navigation
 * and node reads, while initAttrs separately gates attribute reads.
 */
package zaldenor.servlet;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLConfigSeeker {

    private Node rootNode = null;
    private Node seekPoint = null;
    private NodeList childList = null;
    private NamedNodeMap attrMap = null;

    /**
     * init stays false when construction had no node, so every read returns null or -1 and every
     * move returns false. initAttrs is false whenever the current node has no attribute map, as
     * with the Document node or a text node.
     */
    private boolean init = false;
    private boolean initAttrs = false;

    public XMLConfigSeeker(Node seekPoint) {
        if (seekPoint == null) {
            this.rootNode = null;
            this.init = false;
            return;
        }

        boolean isInit = XMLConfigSeeker.this.setSeekPoint(seekPoint);
        if (isInit == false) {
            return;
        }

        // The walk needs init set and stops at the document element, the root the reader gives.
        init = true;
        while (this.seekPoint.getParentNode() instanceof Element && moveToParent()) {
            continue;
        }
        rootNode = this.seekPoint;
        // Puts the cursor back on the node the caller passed in. The climb above served only to
        // find rootNode.
        setSeekPoint(seekPoint);
    }

    /**
     * A null reader, or one that failed to load, gives a null root. setSeekPoint then fails and
     * init stays false.
     */
    public XMLConfigSeeker(XMLConfigReader reader) {
        if (reader != null) {
            this.rootNode = reader.getRootNode();
            boolean isInit = setSeekPoint(rootNode);
            if (isInit) {
                this.init = true;
            }
        }
        return;
    }

    public boolean setToRoot() {
        return setSeekPoint(rootNode);
    }

    /**
     * Returns false on null without touching any field, which is what keeps a failed move from
     * changing the position.
     */
    private boolean setSeekPoint(Node pointer) {
        if (pointer == null) {
            return false;
        }
        seekPoint = pointer;

        childList = seekPoint.getChildNodes();
        attrMap = seekPoint.getAttributes();
        if (attrMap != null) {
            initAttrs = true;
        } else {
            initAttrs = false;
        }
        return true;
    }

    /**
     * The loop leaves tempNode null when no child matches, so a null result means there is no
     * child of that type. The sibling helpers below follow the same pattern.
     */
    private Node getFirstChildByType(int nodeType) {
        if (this.init == false) {
            return null;
        }
        Node tempNode = seekPoint.getFirstChild();
        if (tempNode == null) {
            return null;
        }
        do {
            if (tempNode.getNodeType() == nodeType) {
                break;
            }
        } while ((tempNode = tempNode.getNextSibling()) != null);

        return tempNode;
    }

    private Node getNextSiblingByType(int nodeType) {
        if (this.init == false) {
            return null;
        }
        Node tempNode = seekPoint.getNextSibling();
        if (tempNode == null) {
            return null;
        }
        do {
            if (tempNode.getNodeType() == nodeType) {
                break;
            }
        } while ((tempNode = tempNode.getNextSibling()) != null);

        return tempNode;
    }

    /**
     * Matches by node name whatever the node type, starting from the next sibling, so the current
     * node itself never matches.
     */
    private Node getNextSiblingByName(String name) {
        if (this.init == false) {
            return null;
        }
        Node tempNode = seekPoint.getNextSibling();
        if (tempNode == null) {
            return null;
        }
        do {
            if (tempNode.getNodeName().equals(name)) {
                break;
            }
        } while ((tempNode = tempNode.getNextSibling()) != null);

        return tempNode;
    }

    private Node getPrevSiblingByName(String name) {
        if (this.init == false) {
            return null;
        }
        Node tempNode = seekPoint.getPreviousSibling();
        if (tempNode == null) {
            return null;
        }
        do {
            if (tempNode.getNodeName().equals(name)) {
                break;
            }
        } while ((tempNode = tempNode.getPreviousSibling()) != null);

        return tempNode;
    }

    private Node getPrevSiblingByType(int nodeType) {
        if (this.init == false) {
            return null;
        }
        Node tempNode = seekPoint.getPreviousSibling();
        if (tempNode == null) {
            return null;
        }
        do {
            if (tempNode.getNodeType() == nodeType) {
                break;
            }
        } while ((tempNode = tempNode.getPreviousSibling()) != null);

        return tempNode;
    }

    /**
     * Returns -1 for an uninitialized cursor, since the DOM node type constants are all positive.
     */
    public int getCurrentNodeType() {
        if (this.init) {
            return seekPoint.getNodeType();
        } else {
            return -1;
        }
    }

    public String getCurrentNodeName() {
        if (this.init) {
            return seekPoint.getNodeName();
        } else {
            return null;
        }
    }

    public String getCurrentNodeValue() {
        if (this.init) {
            return seekPoint.getNodeValue();
        } else {
            return null;
        }
    }

    /**
     * The -1 result separates a node without an attribute map from an element with no attributes,
     * which gives 0.
     */
    public int getAttributeLength() {
        if (initAttrs) {
            return attrMap.getLength();
        } else {
            return -1;
        }
    }

    /**
     * Returns a two-element array holding the name, then the value. Indexes follow the map's own
     * order, which DOM does not tie to source order.
     */
    public String[] getAttribute(int index) {
        if (!initAttrs) {
            return null;
        }

        if (index >= attrMap.getLength() || index < 0) {
            return null;
        }

        Node attr = attrMap.item(index);
        String[] ret = new String[2];
        ret[0] = attr.getNodeName();
        ret[1] = attr.getNodeValue();
        return ret;
    }

    public String getAttribute(String attrName) {
        if (!initAttrs) {
            return null;
        }

        Node attr = null;
        if ((attr = attrMap.getNamedItem(attrName)) == null) {
            return null;
        }

        return attr.getNodeValue();
    }

    /**
     * Only the first text child counts, and it is trimmed. For <a> x <b/> y </a> the result is
     * "x", and whitespace-only text gives an empty string rather than null.
     */
    public String getText() {
        if (!init) {
            return null;
        }

        Node text = getFirstChildByType(Node.TEXT_NODE);
        if (text == null) {
            return null;
        }

        return text.getNodeValue().trim();
    }

    /**
     * Skips text, comments and other non-element children to reach the first child element.
     */
    public boolean moveToFirstChild() {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = getFirstChildByType(Node.ELEMENT_NODE);
        return setSeekPoint(newSeekPoint);
    }

    /**
     * First checks the name of the first child element, then searches that element's following
     * siblings by name. If both fail, the cursor returns to where it started instead of staying on
     * the first child.
     */
    public boolean moveToFirstChild(String name) {
        if (init == false) {
            return false;
        }

        Node oldSeekPoint = seekPoint;

        if (moveToFirstChild()) {
            if (getCurrentNodeName().equals(name)) {
                return true;
            }

            if (moveToNext(name)) {
                return true;
            }

            setSeekPoint(oldSeekPoint);
        }
        return false;
    }

    /**
     * From the document element this moves onto the Document node, which has no attributes. From
     * there the parent is null, so the move fails.
     */
    public boolean moveToParent() {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = seekPoint.getParentNode();
        return setSeekPoint(newSeekPoint);
    }

    public boolean moveToNext() {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = getNextSiblingByType(Node.ELEMENT_NODE);
        return setSeekPoint(newSeekPoint);
    }

    public boolean moveToNext(String sibName) {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = getNextSiblingByName(sibName);
        return setSeekPoint(newSeekPoint);
    }

    public boolean moveToPrev() {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = getPrevSiblingByType(Node.ELEMENT_NODE);
        return setSeekPoint(newSeekPoint);
    }

    public boolean moveToPrev(String sibName) {
        if (init == false) {
            return false;
        }

        Node newSeekPoint = getPrevSiblingByName(sibName);
        return setSeekPoint(newSeekPoint);
    }

    /**
     * Searches forward first, so a later match wins over an earlier one. The current node is not
     * checked, so a node that is the only one with its name returns false.
     */
    public boolean moveToName(String name)
    {
        if( init == false )
            return false;

        if(moveToNext(name))
            return true;
        
        return moveToPrev(name);
    }
    
    /**
     * Walks sample.xml in the working directory and prints each position. If the file is missing,
     * every move prints false and every read prints null.
     */
    public static void main(String args[]) {
        File f = new File("sample.xml");
        XMLConfigReader reader = new XMLConfigReader(f, false);
        XMLConfigSeeker seeker = new XMLConfigSeeker(reader);

        seeker.printNode();
        System.out.println("+down " + seeker.moveToFirstChild());
        seeker.printNode();
        System.out.println("+Next " + seeker.moveToNext());
        seeker.printNode();
        System.out.println("+Next " + seeker.moveToNext());
        seeker.printNode();
        System.out.println("+Next " + seeker.moveToNext());
        seeker.printNode();
        System.out.println("+Prev " + seeker.moveToPrev());
        seeker.printNode();
        System.out.println("+Prev " + seeker.moveToPrev());
        seeker.printNode();
        System.out.println("+Prev " + seeker.moveToPrev());
        seeker.printNode();
        System.out.println("+Next " + seeker.moveToNext());
        seeker.printNode();
        System.out.println("+search jj " + seeker.moveToName("jj"));
        seeker.printNode();
        System.out.println("+search br " + seeker.moveToName("br"));
        seeker.printNode();
        System.out.println("+up " + seeker.moveToParent());
        seeker.printNode();
    }

    private void printNode()
    {
        System.out.println("element name \n\t"+getCurrentNodeName());
        System.out.println("  Text \n\t  "+getText());

        String attr[] = null;
        int attr_cnt = this.getAttributeLength();
        if(attr_cnt == -1)
            return;
        
        for(int i=0; i< attr_cnt; i++)
        {
            attr = this.getAttribute(i);
            System.out.println("\t\tAttr name  : " + attr[0]);
            System.out.println("\t\tAttr value : " + attr[1]);
        }
    }
    
}
