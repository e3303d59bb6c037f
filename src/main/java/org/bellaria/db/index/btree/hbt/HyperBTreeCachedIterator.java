/*
 * Iterates one key's duplicate values in batches: nextBulk collects value nodes from up to
 * cachedPages pages into a list, and hasNext loads the next batch once the last cached value has
 * been returned. index is the list position of the value last returned, and length is the list's
 * size. hasNext must be called before next() at each batch boundary, since next() only reads from
 * the current list.
 */
package org.bellaria.db.index.btree.hbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.index.btree.AbstractBTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.DataPage;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

class HyperBTreeCachedIterator extends HyperBTreeIterator{ 

	private static final Logger logger = Logger.getLogger(HyperBTreeCachedIterator.class);

	private static int cachedPages = 2;
	
	private int index;
	private int length;
	private List bulkCache;
	private NodePosition bulkNextNodePos;
	
	HyperBTreeCachedIterator(AbstractBTree btree, KernelContext kContext){
		      super(btree, kContext);
	}

	void initIterator(NodePosition firstNode){
		super.initIterator(firstNode);
		// Batches begin at the first node; if initIterator is never called this stays null and
		// nextBulk returns nothing.
		bulkNextNodePos = _nextNode.nodeNextPosition;
	}
	
	public void remove(){
		// Removing the last cached value needs the position of the value after it, so the next
		// batch is loaded first. Setting index to -1 makes the following next() return that
		// batch's first entry, and an empty batch leaves _nextNode null so the removed node ends
		// the chain.
		if(index == bulkCache.size()-1){
			_nextNode = null;
			if(bulkNextNodePos != null){
				bulkCache = nextBulk(cachedPages);
				length = bulkCache.size();
				if(length > 0){
				index = -1;
				_nextNode = (NodeInfo)bulkCache.get(0);	
				}
			}
		}	
		super.remove();
	}
	
	public boolean hasNext(){	
		if(index < length-1)
			return true;
		else{	
			bulkCache = nextBulk(cachedPages);
			length = bulkCache.size();
			if(length > 0){
				index = -1;
				_nextNode = (NodeInfo)bulkCache.get(0);
				return true;
			}
		   return false;
		}
	}
	
	public Object next() throws NoSuchElementException{
		index++;
		if(index < 0 || index > length - 1)
			throw new NoSuchElementException();
		if(index < length - 1)
		    _nextNode =(NodeInfo)bulkCache.get(index+1);
		else _nextNode = null;
		_prevNode = _curNode;
		_curNode = (NodeInfo)bulkCache.get(index);
		return _curNode.data;
	}
	
	/**
	 * Reads from bulkNextNodePos, which is left at the first node not yet read so the next batch
	 * resumes there. pageCount grows each time a pointer leads to another page after at least one
	 * value was cached. With page 2, values on page A, a pointer to B, values on B and a pointer
	 * to C stop the loop without opening C.
	 */
	List nextBulk(int page){
		ArrayList cache = new ArrayList();
		if(finished)
			return cache;
		if(bulkNextNodePos == null)
			return cache;
		int nPageNo = bulkNextNodePos.getPageNo();
		int id = btree.getBtreeId();
		PageBufferManager buffer = btree.getBuffer();
		BTreeSpec btreeSpec = btree.getBTreeSpec();

		PageNumber dupPageNumber = new PageNumber(nPageNo);
		try{
			DataPage dupDataPage = new DataPage(id, dupPageNumber, btreeSpec, buffer);
			int pageCount = 0;
			int ret = 0;
			while(pageCount < page && !finished){
				NodeInfo node = new NodeInfo();
				node.nodePosition = bulkNextNodePos;
				ret = getNode(dupDataPage, node);			
				bulkNextNodePos = node.nodeNextPosition;
				if((ret & DUP_FINISHED) == DUP_FINISHED){
					finished = true;
					if((ret & DUP_NEXT) == DUP_NEXT)
						break;
				}
				if((ret & DUP_DATA) == DUP_DATA)
					cache.add(node);
				else if((ret & DUP_NEXT) == DUP_NEXT){
					if(bulkNextNodePos.getPageNo() == nPageNo);
					else{
						if(cache.size() > 0)
							pageCount++;
						if(pageCount < page){
							nPageNo = bulkNextNodePos.getPageNo();
							buffer.releasePage(id, dupPageNumber, false);
							dupPageNumber = new PageNumber(nPageNo);			
							dupDataPage = new DataPage(id, dupPageNumber, btreeSpec, buffer);
						}
					}
				}
				else{
					// A failed read keeps the values already cached and returns them.
					logger.error("Failed to get next dup node.");
					break;
				}
			}
		}
		catch(BellaRiaException e){
			logger.error(e);
		}
		finally{
			buffer.releasePage(id, dupPageNumber, false);			
		}
		return Collections.unmodifiableList(cache);
	}
}
