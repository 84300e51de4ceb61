/*
 * Loads the customer and others CSC XML files into DOM documents and looks up elements in them by
 * dot separated paths. updateMPSPath picks both file paths into static fields, so it must run
 * before updateDocument; the one-argument constructor calls them in that order. A document stays
 * null when its file is missing or its parse throws. Searches pick a document by index, 0 for
 * customer and 1 for others, and walk child names starting from the root element. getValue then
 * turns the node that was found into a string.
 */
package com.sec.android.AutoPreconfig;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class APCscParser {
    private static String LOG_TAG = "AutoPreconfig";

    /**
     * Static, so all parsers share the paths last chosen by updateMPSPath, and a later call with
     * another code changes what the next updateDocument reads.
     */
    private static String mCustomerFileName = null;
    private static String mOthersFileName = null;
    private Document mDocCustomer = null;
    private Document mDocOthers = null;

    public APCscParser() {
    }

    /**
     * Parse exceptions are only printed, so a failed parse leaves a parser whose searches return
     * null.
     */
    public APCscParser(String fn) {
        updateMPSPath(fn);
        try {
            updateDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    /**
     * Only a code of exactly three characters whose directory exists switches both files. For
     * example, "ABC" with /system/csc/ABC present gives /system/csc/ABC/system/csc/customer.xml.
     */
    public static void updateMPSPath(String fn) {
        mCustomerFileName = "/system/csc/customer.xml";
        mOthersFileName = "/system/csc/others.xml";

        // A three letter sales code with its own directory has its own CSC files
        if (!fn.isEmpty() && fn.length() == 3) {
            File f = new File("/system/csc/" + fn);
            if (f.isDirectory()) {
                mCustomerFileName = "/system/csc/" + fn + "/system/csc/customer.xml";
                mOthersFileName = "/system/csc/" + fn + "/system/csc/others.xml";
            }
        }
    }

    /**
     * Each file is parsed on its own, so a missing others.xml still leaves the customer document
     * usable; an exception from the first parse skips the second.
     */
    private void updateDocument()
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();

        File fileCustomer = new File(mCustomerFileName);
        File fileOthers = new File(mOthersFileName);

        if (fileCustomer.exists()) {
            mDocCustomer = objDocumentBuilder.parse(fileCustomer);
        }
        else {
            Log.e(LOG_TAG, "updateDocument(): " + mCustomerFileName + " is not exist");
        }

        if (fileOthers.exists()) {
            mDocOthers = objDocumentBuilder.parse(fileOthers);
        }
        else {
            Log.e(LOG_TAG, "updateDocument(): " + mOthersFileName + " is not exist");
        }
    }

    public Node searchCustomer(String name) {
        if (name == null) {
            return null;
        }

        return search(name, 0);
    }

    public Node searchOthers(String name) {
        if (name == null) {
            return null;
        }

        return search(name, 1);
    }

    /**
     * Any index other than 0 or 1, or an unparsed document, gives null. The root is the start and
     * is not named in the path: "A.B" returns the first child B of the root's first child A, empty
     * tokens are skipped, and an empty path returns the root itself.
     */
    public Node search(String name, int idx) {
        if (name == null) {
            return null;
        }

        if (((idx == 0) && (mDocCustomer != null)) || ((idx == 1) && (mDocOthers != null))) {
            Node curNode = null;

            if (idx == 0) {
                curNode = mDocCustomer.getDocumentElement();
            } else if (idx ==1) {
                curNode = mDocOthers.getDocumentElement();
            } else {
                return null;
            }

            // Walk the dot separated path one child name at a time
            StringTokenizer token = new StringTokenizer(name, ".");

            while (token.hasMoreTokens()) {
                String nextToken = token.nextToken();
                if (nextToken == null)
                    return null;

                curNode = search(curNode, nextToken);
                if (curNode == null) {
                    return null;
                }
            }

            return curNode;
        }

        return null;
    }

    /**
     * Looks at direct children only and returns the first whose node name matches exactly, with
     * case counting; it returns null when none matches.
     */
    public Node search(Node node, String childName) {
        NodeList list = node.getChildNodes();

        if (list != null) {
            int size = list.getLength();

            for (int i = 0; i < size; i++) {
                Node curNode = list.item(i);
                if (curNode.getNodeName().equals(childName)) {
                    return curNode;
                }
            }
        }

        return null;
    }

    public NodeList searchCustomerList(Node node, String childName) {
        if (node == null) {
            return null;
        }

        return searchList(node, childName, 0);
    }

    /**
     * Collects every direct child named childName into a detached element created by the selected
     * document. Deep clones are appended because appending the live child would move it out of
     * node and shrink the list during the loop. The result is therefore a copy, so edits to it
     * never reach the parsed document.
     */
    public NodeList searchList(Node node, String childName, int idx) {
        NodeList nodeList = null;

        if (node != null && ((idx == 0 && mDocCustomer != null) || (idx == 1 && mDocOthers != null))) {
            Element elm;

            if (idx == 0){
                elm = mDocCustomer.createElement(node.getNodeName());
            } else if (idx == 1) {
                elm = mDocOthers.createElement(node.getNodeName());
            } else {
                return nodeList;
            }

            nodeList= node.getChildNodes();

            if (nodeList != null) {
                int size = nodeList.getLength();

                for (int i = 0; i < size; i++) {
                    Node curNode = nodeList.item(i);
                    if (curNode.getNodeName().equals(childName)) {
                        elm.appendChild(curNode.cloneNode(true));
                    }
                }
            }

            nodeList = elm.getChildNodes();
        }

        return nodeList;
    }

    /**
     * With several children, their node values are joined in order, for example text broken up by
     * CDATA sections. With one child, that child's value is returned, and with none the result is
     * null.
     */
    public String getValue(Node node) {
        if (node == null) {
            return null;
        }

        String valstr = null;
        if (node.getChildNodes().getLength() > 1) {
            StringBuffer strbuf = new StringBuffer();
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                strbuf.append(node.getChildNodes().item(i).getNodeValue());
            }
            valstr = strbuf.toString();
        }
        else if (node.getFirstChild() != null) {
        valstr = node.getFirstChild().getNodeValue();
        }

        return valstr;
    }
}
