/*
 * Stand-in for the phone platform's CSC feature reader, part of the host OS and not served by any
 * registry. It reads the feature of the given name from FeatureSet in the device's active CSC
 * file, /system/csc/others.xml, on each call.
 */
package com.sec.android.app;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CscFeature {
    private static final String OTHERS_FILE = "/system/csc/others.xml";
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String name, String defaultValue) {
        File file = new File(OTHERS_FILE);
        if (!file.exists()) {
            return defaultValue;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            Element featureSet = child(root, "FeatureSet");
            Element feature = featureSet == null ? null : child(featureSet, name);
            return feature == null ? defaultValue : feature.getTextContent().trim();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }
}
