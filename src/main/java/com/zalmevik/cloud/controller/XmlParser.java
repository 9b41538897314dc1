/*
 * Parses an XML upload reply into an UploadResponse with the object id and file path, and returns
 * null when the reply is missing anything it needs. The constructor prepares a document builder
 * that turns away DTDs and external entities. parse then builds the document and hands its root to
 * scanData, which pulls out the two values.
 */
package com.zalmevik.cloud.controller;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

	/**
	 * Static, so all instances share one builder: each new XmlParser overwrites it, and doc holds
	 * whatever was parsed last.
	 */
	static DocumentBuilder docBuilder = null;
	static Document doc = null;
	DocumentBuilderFactory docBuilderFactory = null;

    public XmlParser(){
        docBuilderFactory = DocumentBuilderFactory.newInstance(); 
        // refuse DTDs and external entities in server responses
        try {
            // Set in its own try block, so a parser that rejects this feature still gets the
            // entity settings below.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // feature not supported by this parser
        }
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
        docBuilderFactory.setExpandEntityReferences(false);
        try {  
            // If this fails, docBuilder stays null; parse then throws on it, catches the exception
            // and returns null.
            docBuilder = docBuilderFactory.newDocumentBuilder();  
        } catch (Exception e) {  
            docBuilder = null;  
        } 
    }

    public UploadResponse parse(InputStream is){
    	UploadResponse response;
    	try {   
            // Any parse or scan failure, including a null builder, ends up in the catch below and
            // yields null.
            doc = docBuilder.parse(is);  
            Element root = doc.getDocumentElement();  
    		response = scanData(root);
        } catch (Exception e) {
        	e.printStackTrace();
        	response = null;
        }  
    	return response;
    }
    /**
     * Example: root containing <ObjectId>abc</ObjectId><Porter><FilePath>/a/b</FilePath></Porter>
     * gives id "abc", path "/a/b", and status keeps its default 1.
     */
    private UploadResponse scanData(Element root){
    	UploadResponse res = new UploadResponse();
    	try{
        	NodeList nodeList1 = root.getElementsByTagName("ObjectId");
        	// Zero or several ObjectId elements both count as a malformed reply.
        	if(nodeList1.getLength() != 1){
                return null;
            }
            Node objId = nodeList1.item(0);
            res.id = objId.getChildNodes().item(0).getNodeValue();
            // FilePath must be Porter's very first child node, so a whitespace text node before it
            // gives the name "#text" and returns null.
            Node child = root.getElementsByTagName("Porter").item(0).getChildNodes().item(0);
            if(child.getNodeName().equals("FilePath")){
                res.path = child.getChildNodes().item(0).getNodeValue();
            }else{
                return null;
            }
 
        }catch(Exception e){
        	// A missing child node or Porter element throws a NullPointerException here instead of
        	// returning partial data.
        	res = null;
        }
    	return res;
    }
    private UploadResponse scanData_bak(Element root){
    	UploadResponse res = new UploadResponse();
    	try{
        	NodeList nodeList1 = root.getElementsByTagName("status");
        	if(nodeList1.getLength() == 1){
        		Node meta = nodeList1.item(0);
                res.status = Integer.parseInt(meta.getNodeValue());
                NodeList nodeList2 = root.getElementsByTagName("fileInfo");
                for(int i=0; i< nodeList2.getLength(); i++){
                	NodeList children = nodeList2.item(i).getChildNodes();
                	for(int j = 0; j < children.getLength(); j++){
                    	Node child = children.item(j);
                    	String name = child.getNodeName();
                    	if(name.equals("objectId")){
                            res.id = child.getNodeValue();
                    	}else if(name.equals("filePath")){
                            res.path = child.getNodeValue();
                    	}else{
                    		return null;
                    	}
                    }
                }
            }else{
            	res = null;
            }
        }catch(Exception e){
        	res = null;
        }
    	return res;
    }

}
