package com.quanonix.idevicecloud.icloud;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PList extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    // Resolves every external entity and DTD to empty content so nothing outside the document is loaded.
    private static final EntityResolver IGNORE_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    public PList() {
    }

    public PList(String plistxml) {
        Load(plistxml);
        Iterator iter = entrySet().iterator();
        while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
            Logger.d("PList", "Key =" + entry.getKey() + ", Value=" + entry.getValue().toString());
        }
    }

    public PList(File plistFile) {
        LoadFile(plistFile);
    }

    public final void Load(String plistxml) {
        clear();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(IGNORE_EXTERNAL_ENTITIES);

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(plistxml));
            Document doc = docBuilder.parse(is);

            NodeList list = doc.getElementsByTagName("plist");
            if (list.getLength() > 0) {
                NodeList dictNodeList = ((Element) list.item(0)).getElementsByTagName("dict");
                if (dictNodeList.getLength() > 0) {
                    Element dict = (Element) dictNodeList.item(0);
                    NodeList nodeList = dict.getElementsByTagName("*");
                    ArrayList<Node> firstLevelChild = new ArrayList<Node>();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getParentNode().isSameNode(dict)) {
                            firstLevelChild.add(nodeList.item(i));
                        }
                    }
                    Parse(this, firstLevelChild);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void LoadFile(File plistFile) {
        clear();

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(IGNORE_EXTERNAL_ENTITIES);
            Document doc = docBuilder.parse(plistFile);

            NodeList list = doc.getElementsByTagName("plist");
            if (list.getLength() > 0) {
                NodeList dictNodeList = ((Element) list.item(0)).getElementsByTagName("dict");
                if (dictNodeList.getLength() > 0) {
                    Element dict = (Element) dictNodeList.item(0);
                    NodeList nodeList = dict.getElementsByTagName("*");
                    ArrayList<Node> firstLevelChild = new ArrayList<Node>();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getParentNode().isSameNode(dict)) {
                            firstLevelChild.add(nodeList.item(i));
                        }
                    }
                    Parse(this, firstLevelChild);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void Parse(PList dict, ArrayList<Node> elements) {

        for (int i = 0; i < elements.size(); i += 2) {
            Node key = elements.get(i);
            Node val = elements.get(i + 1);
            dict.put(key.getTextContent(), ParseValue(val));
        }
    }

    private Object ParseValue(Node val) {
        String tempVar = val.getNodeName();
        Object ret;
        if (Utility.stringEquals(tempVar, "string")) {
            ret = val.getTextContent();
        } else if (Utility.stringEquals(tempVar, "integer")) {
            ret = Long.parseLong(val.getTextContent());
        } else if (Utility.stringEquals(tempVar, "real")) {
            ret = Float.parseFloat(val.getTextContent());
        } else if (Utility.stringEquals(tempVar, "true")) {
            ret = true;
        } else if (Utility.stringEquals(tempVar, "false")) {
            ret = false;
        } else if (Utility.stringEquals(tempVar, "dict")) {
            PList dict = new PList();
            ret = dict;
            NodeList nodeList = ((Element) val).getElementsByTagName("*");
            ArrayList<Node> firstLevelChild = new ArrayList<Node>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getParentNode().isSameNode(val)) {
                    firstLevelChild.add(nodeList.item(i));
                }
            }
            Parse(dict, firstLevelChild);
        } else if (Utility.stringEquals(tempVar, "array")) {
            ret = ParseArray(val, ((Element) val).getElementsByTagName("*"));
        } else {
            throw new IllegalArgumentException("Unsupported");
        }

        return ret;
    }

    private ArrayList<Object> ParseArray(Node parent, NodeList elements) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < elements.getLength(); i++) {
            // only direct children are array items; deeper nodes belong to nested values
            if (!elements.item(i).getParentNode().isSameNode(parent)) {
                continue;
            }
            Object one = ParseValue(elements.item(i));
            list.add(one);
        }
        return list;
    }
}
