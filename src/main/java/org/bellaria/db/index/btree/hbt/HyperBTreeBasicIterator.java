/*
 * Iterates one key's duplicate values by reading one value ahead. initIterator and each next()
 * call getNextDataNode, which follows pointer nodes from a position until it reaches a value node,
 * so hasNext only checks whether a prefetched value is waiting. Each fetch opens the pages it
 * needs and releases them before returning.
 */
package org.bellaria.db.index.btree.hbt;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.DataPage;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

public class HyperBTreeBasicIterator extends HyperBTreeIterator{

	private static final Logger logger = Logger.getLogger(HyperBTreeBasicIterator.class);

	int dupNextCountForTest;
	
	private int dupNextCountForNextNode;

	/**
	 * Constructor for the iterator.
	 * 
	 * @param btree : the btree which the iterator on.
	 */
	public HyperBTreeBasicIterator(AbstractBTree btree, KernelContext kContext){
		      super(btree, kContext);
	}

	public void initIterator(NodePosition firstNode){
		super.initIterator(firstNode);
		// Starts from the placeholder's position, so the first value is fetched before any hasNext
		// call.
		_nextNode = getNextDataNode(_nextNode.nodeNextPosition);
	}
	public boolean hasNext(){	
		if(_nextNode == null || _nextNode.data == null)
			return false;
		else
		   return true;
	}
	
	public Object next() throws NoSuchElementException{
		if(_nextNode == null || _nextNode.data == null)
			throw new NoSuchElementException();
		_prevNode = _curNode;
		_curNode = _nextNode;
		// Once the last value has been prefetched, no further read is made and the following
		// hasNext returns false.
		if(!finished)
			_nextNode = getNextDataNode(_nextNode.nodeNextPosition);
		else 
			_nextNode = null;
		return _curNode.data;
	}
	
	protected NodeInfo getNextDataNode(NodePosition nodePos){
		if(finished)
			return null;
		int id = btree.getBtreeId();
		PageBufferManager buffer = btree.getBuffer();
		BTreeSpec btreeSpec = btree.getBTreeSpec();
		dupNextCountForTest = dupNextCountForNextNode;
		dupNextCountForNextNode = 0;
		int curPageNo = nodePos.getPageNo();
		int ret = 0;		
		PageNumber dupPageNumber = new PageNumber(curPageNo);		
		try{			
			DataPage dupDataPage = new DataPage(id, dupPageNumber, btreeSpec, buffer);
			NodeInfo node = new NodeInfo();
			node.nodePosition = nodePos;
			// Loops over pointer nodes until a value is read; a self-pointer ends the chain and
			// returns null, and a failed read is logged and also returns null.
			while(true){
				ret = getNode(dupDataPage, node);
				if((ret & DUP_FINISHED) == DUP_FINISHED){
					finished = true;
					if((ret & DUP_NEXT) == DUP_NEXT)
						return null;
				}		
				if((ret & DUP_DATA) == DUP_DATA)
					break;
				else if((ret & DUP_NEXT) != DUP_NEXT){
					logger.error("Failed to get next dup node.");
					return null;
				}
				node.nodePosition = node.nodeNextPosition;
				// The page is swapped only when the pointer leads to another page, releasing the
				// old one first; the finally block releases the last one.
				if(node.nodeNextPosition.getPageNo() == curPageNo);
				else{
					curPageNo = node.nodeNextPosition.getPageNo();
					buffer.releasePage(id, dupPageNumber, false);
					dupPageNumber = new PageNumber(curPageNo);			
					dupDataPage = new DataPage(id, dupPageNumber, btreeSpec, buffer);
				}
			}	
	
			return node;
		}
		catch(BellaRiaException e){
			logger.error(e);
			return null;
		}
	    finally{
	    	buffer.releasePage(id, dupPageNumber, false);
	    }
		
	}

}
