/*
 * Holds a tree node's name, group id and node id. Every other value, including the graph and
 * poll-data lists, goes into one Hashtable keyed by string.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * User object for a tree node. It holds the node's name, group id and a table of
 * graph data, and its toString() method returns the node name.
 */
public class TreeUserObject {
   String nodeName = "";
   int groupid = -1;
   Hashtable graphData = null;
   ArrayList graphList = null;
   ArrayList pollDataList = null;
   int nodeId = -1;

   public TreeUserObject() {
      graphData = new Hashtable();
   }

   public TreeUserObject(String name, int gid) {
      nodeName = name;
      groupid = gid;
      graphData = new Hashtable();
      System.out.println("Name : "+name+"   Group ID "+gid);
   }
   public void setNodeName(String name) {
      nodeName = name;
   }
   public String getNodeName () {
      return nodeName;
   }
   public void setGroupid(int gid) {
      groupid = gid;
   }
   public int getGroupid() {
      return groupid;
   }
   /**
    * Stored under the key graphList, so a later setKeyValuePair with that key replaces it. Passing
    * a null list throws NullPointerException, because Hashtable rejects null values.
    */
   public void setGraphList(java.util.ArrayList gList) {
      graphData.put("graphList",gList);
   }
   /**
    * Returns null until a list has been set. The graphList field is not read here.
    */
   public ArrayList getGraphList() {

      if(graphData.containsKey("graphList"))
      return (ArrayList)graphData.get("graphList");
      else
            return null;
   }

   public ArrayList getPollDataList() {
      if(graphData.containsKey("pollData"))
      return (ArrayList)graphData.get("pollData");
      else
            return null;
            
   }
   public void setPollDataList(ArrayList arrList) {
      graphData.put("pollData",arrList);
   }
   public void setKeyValuePair(String key, Object keyValue) {
      graphData.put(key,keyValue);
   }
   /**
    * Hashtable cannot hold null values, so a null return always means the key is absent.
    */
   public Object getValueForKey(String key) {
      if(graphData.containsKey(key))
           return graphData.get(key);
   else
      return null;
   }
   public  boolean isKeyFound(String key) {
       return graphData.containsKey(key);
   }
   public void setNodeId(int nd) {
     nodeId = nd;
   }

   public int getNodeId() {
     return nodeId;
   }
   @Override
   public String toString() {
       // This is an empty string for objects built with the no-argument constructor until
       // setNodeName is called.
       return nodeName;
   }

}
