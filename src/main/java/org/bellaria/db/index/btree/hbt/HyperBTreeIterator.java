/*
 * Base for the iterators over one key's chain of duplicate values in data pages. A chain node is
 * either a value, whose successor is assumed to follow it on the same page, or a pointer holding
 * the offset and page of the next node; a self-pointer or a plain data node ends the chain.
 * Subclasses read nodes through getNode, and remove() unlinks the current value by rewriting a
 * node into a pointer past it.
 */
package org.bellaria.db.index.btree.hbt;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.api.DuplicatedKeyIterator;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.DataNode;
import org.bellaria.db.index.btree.DataPage;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

abstract class HyperBTreeIterator implements DuplicatedKeyIterator{
	
	private static final Logger logger = Logger.getLogger(HyperBTreeIterator.class);

	private static boolean useCachedIterator = getUseCache();
	
	/**
	 * The cached variant is used unless the bellaria.hbt.cachediterator property is "false", in
	 * any letter case; the property is read once at class load.
	 */
	private static boolean getUseCache(){
		boolean ret = true;
		String property = System
		.getProperty("bellaria.hbt.cachediterator");
		if (property != null) {
			if (property.equalsIgnoreCase("false"))
				ret = false;
		}
		return ret;
	}
	
	protected AbstractBTree btree;
	protected KernelContext kContext;
	protected boolean finished;

	protected  NodeInfo _nextNode;
	protected  NodeInfo _prevNode;
	protected  NodeInfo _curNode;
	
	/**
	 * Bits of getNode's result: a value was read, a pointer was read, the chain ended; DUP_FAILED
	 * carries neither of the first two.
	 */
	static final int DUP_DATA = 0x1;
	static final int DUP_NEXT = 0x2;
	
	static final int DUP_FINISHED = 0x4;
	
	static final int DUP_FAILED = 0x80;
	
	HyperBTreeIterator(AbstractBTree btree, KernelContext kContext){
		_prevNode = new NodeInfo();
		_curNode = new NodeInfo();
		this.btree = btree;
		this.kContext = kContext;
	}
	
	static HyperBTreeIterator createIterator(AbstractBTree btree, KernelContext kContext){
		if(useCachedIterator) 
			return new HyperBTreeCachedIterator(btree, kContext);
		else return new HyperBTreeBasicIterator(btree, kContext);
	}
	
	/**
	 * A placeholder _nextNode whose nodeNextPosition is the first node lets subclasses start the
	 * walk just as they continue after any node.
	 */
	void initIterator(NodePosition firstNode){
		_nextNode = new NodeInfo();
		_nextNode.nodeNextPosition = firstNode;
	}
	
    /**
     * Rewrites the node at nodePos as a pointer, storing offset then page in the order getNode
     * reads them. A null nextNodePos makes it point to itself, ending the chain. Failures surface
     * as IllegalStateException, since remove() cannot throw checked exceptions.
     */
    protected void updateDupNextNode(NodePosition nodePos, NodePosition nextNodePos){
    	if(nodePos == null)
    		return;
    	if(nextNodePos == null)
    		nextNodePos = nodePos;
    	//update the removed node.
		PageBufferManager buffer = this.btree.getBuffer();
		BTreeSpec btreeSpec = btree.getBTreeSpec();
		PageNumber dupPageNumber = new PageNumber(nodePos.getPageNo());
		try{
			DataPage curDataPage = new DataPage(btree.getBtreeId(), dupPageNumber, btreeSpec, buffer);			
			DataNode curDataNode = new DataNode(curDataPage, nodePos.getOffsetInPage());
			curDataNode.setFlags(BTreeSpec.DATA_NODE_DUP_NEXT);
			byte[] oldData = ByteTool.copyByteArray(curDataNode.getPage().getPage(), curDataNode.getNodeOffset(), curDataNode.getNodeSpace());
			byte[] data = new byte[8];
			ByteTool.intToBytes(data, 0, nextNodePos.getOffsetInPage());
			ByteTool.intToBytes(data, 4, nextNodePos.getPageNo());
			curDataNode.storeNode(data, oldData, kContext);	
			//release the page.
			buffer.releasePage(btree.getBtreeId(), nodePos.getPageNo(), true);
		}
		catch(BellaRiaException e){
			logger.error(e);
			buffer.releasePage(btree.getBtreeId(), nodePos.getPageNo(), false);
			throw new IllegalStateException("The value was not removed: " + e.getMessage());
		}
	}
	
	/**
	 * If nothing lies between the previous value and this one, the current node becomes the
	 * pointer; otherwise the first pointer node after the previous value, at prevNodeNextPos, is
	 * repointed past the current value.
	 */
	protected void removeOneNode(NodePosition prevNodeNextPos, NodeInfo curNode, NodePosition nextNodePos){
		//check if the current node is valid.
		if(prevNodeNextPos == null || prevNodeNextPos.equals(curNode.nodePosition))
			// the current node is valid.
			updateDupNextNode(curNode.nodePosition, nextNodePos);
		// the current node is invalid.		
		else updateDupNextNode(prevNodeNextPos, nextNodePos);
		// After the following next(), this node becomes _prevNode, so a second remove repoints
		// that same pointer node.
		curNode.nodeNextPosition = prevNodeNextPos;
	}
	
	// Reads the node at node.nodePosition; returns a combination of the DUP_* flags.
	protected int getNode(DataPage dataPage, NodeInfo node){		
		DataNode dupDataNode = 
			new DataNode(dataPage, node.nodePosition.getOffsetInPage());	
		int nOffset;
		int nPageNo;
		int nextOffset;
		int nNextPageNumber;
		nPageNo = node.nodePosition.getPageNo();
		nOffset = node.nodePosition.getOffsetInPage();		
		try{
			byte[] data = dupDataNode.getData();
			if(dupDataNode.isDupData()){	
				node.data = btree.decodeFromByteArray(data, null);
				node.nodeNextPosition = new 
				    NodePosition(nPageNo, nOffset + dupDataNode.getNodeSpace());
				return DUP_DATA;
			}
			
			else if(dupDataNode.isDupNext()){
				node.data = null;
				nextOffset = ByteTool.bytesToInt(data, 
						        0, 
						        btree.getBTreeSpec().isMsbFirst());
				nNextPageNumber = ByteTool.bytesToInt(data, 
						        4, 
						        btree.getBTreeSpec().isMsbFirst());				
				// A pointer to its own position marks the chain's end.
				if(nextOffset == nOffset && nNextPageNumber == nPageNo){
					node.nodeNextPosition = null;
				    return DUP_NEXT | DUP_FINISHED;
				}
				else{
					node.nodeNextPosition = 
						new NodePosition(nNextPageNumber, nextOffset);
				    return DUP_NEXT;					           		 		
				}
			}
			else{
				node.data = btree.decodeFromByteArray(data, null);				
				node.nodeNextPosition = null;
				return DUP_DATA | DUP_FINISHED;		
			}		
		}
		catch(BellaRiaException e){
			logger.error(e);
		}
		return DUP_FAILED;
	}		
	
	public void remove(){		
		NodePosition prevPos = null;
		NodePosition nextPos = null;
		if(_prevNode != null)
		    prevPos = _prevNode.nodeNextPosition;
		if(_nextNode != null)
			nextPos = _nextNode.nodePosition;
		removeOneNode(prevPos, _curNode, nextPos);		
	}
	
	public void close(){
		
	}
}
