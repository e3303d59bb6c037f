package org.bellaria.db.index.btree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.EncodingException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.Key;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

public class SuperBTree extends BTree
{
	private final static Logger logger = Logger
			.getLogger(SuperBTree.class);
	int[] keyTypes = null;

	/**
	 * Create a SuperBTree Object
	 */
	public SuperBTree()
	{
		super();
		btreeSpec.treeType = BTreeSpec.SUPER_BTREE;
	}

	/**
	 * Gets the keyTypes attribute of the SuperBTree object
	 * 
	 * @return The keyTypes value
	 */
	public int[] getKeyTypes()
	{
		return keyTypes;
	}

	public short getType()
	{
		return 5;
	}

	/**
	 * Create a SuperBTree Object
	 * 
	 * @param keyTypes
	 *            the key type of each layer
	 * @exception BellaRiaException
	 *                BellaRiaException
	 */
	public SuperBTree(int[] keyTypes) throws BellaRiaException
	{
		super();
		this.btreeSpec.treeType = BTreeSpec.SUPER_BTREE;
		setKeyTypes(keyTypes);
	}

	/**
	 * Sets the keyTypes attribute of the SuperBTree object
	 * 
	 * @param keyTypes
	 *            The new keyTypes value
	 * @exception BellaRiaException
	 *                BellaRiaException
	 */
	public void setKeyTypes(int[] keyTypes) throws BellaRiaException
	{
		// A tree has at most 14 layers.
		if(keyTypes.length > BTreeSpec.KEYTYPE_SPACE_RESERVED)
			throw new BellaRiaException(110101, "key's length is " + keyTypes.length
					+ " is more than the maximum limit " + BTreeSpec.KEYTYPE_SPACE_RESERVED);

		getBTreeSpec().setModified(true);
		this.keyTypes = new int[keyTypes.length];
		System.arraycopy(keyTypes, 0, this.keyTypes, 0, keyTypes.length);
		try
		{
			// A failure here is only logged. keyTypes has already been replaced by then.
			btreeSpec.setLayer((byte) keyTypes.length, null);
		}catch(BellaRiaException e)
		{
			logger.error(e);
		}
	}

	public int getLayers()
	{
		return this.btreeSpec.getLayers();
	}

	private BTreePage getPage(PageNumber pgNum) throws BellaRiaException
	{
		return new BTreePage(id, pgNum, btreeSpec, getBuffer());
	}

	/**
	 * Converts the data of a node: on the last layer it is a value, on the
	 * other layers it is the root page of the sub tree.
	 * 
	 * @param data
	 *            data of the node
	 * @param level
	 *            layer of the node
	 * @exception BellaRiaException
	 *                BellaRiaException
	 * @return
	 */
	Object convertValue(byte[] data, int level) throws BellaRiaException
	{
		// Only the last layer holds user values. Every other layer stores, as its data, the int
		// page number of the next layer's subtree root, in the tree's byte order.
		if(level == keyTypes.length)
		{
			if(converter != null)
				try
				{
					return (converter.decodeFromByteArray(null, data));
				} catch(EncodingException ee)
				{
					logger.error(ee);
					String details = "Converter failed to decode : " + ee.toString() + ".";
					throw new BellaRiaException(920003, details);
				}
			else
				return data;
		}else
		{
			PageNumber pg = new PageNumber(ByteTool.bytesToInt(data, 0, btreeSpec.isMsbFirst()));
			pg.setTreeId(id);
			return pg;
		}
	}

	/**
	 * A null key at a layer matches every node of that layer, so the search fans out into all its
	 * subtrees.
	 */
	private void lookup(Key[] keys, final int level, PageNumber root, ValueList values,
			KernelContext kContext) throws BellaRiaException
	{

		if(level == getLayers())
		{
			if(keys[level - 1] == null)
				getAllInfo(root, values, level, kContext, false);
			else
			{
				byte[] data = super.lookup(keys[level - 1], root, kContext);
				if(data != null)
					values.add(convertValue(data, level));
			}

			return;
		}else
		{
			// For higher layers, the nodes are only index information, it needs
			// go down along the keys.
			ArrayList roots = new ArrayList();
			if(keys[level - 1] == null)
				getAllInfo(root, roots, level, kContext, false);
			else
			{
				byte[] data = super.lookup(keys[level - 1], root, kContext);
				if(data != null)
					roots.add(convertValue(data, level));
			}
			for(int k = 0; k < roots.size(); k++)
				lookup(keys, level + 1, (PageNumber) roots.get(k), values, kContext);
		}
	}

	/**
	 * Find out the values which match the given key path.
	 * 
	 * @param keys
	 *            the key path to be searched
	 * @exception BellaRiaException
	 * 
	 * @return the values found, or null if there are none
	 */
	public List lookup(Key[] keys, boolean[] canNotBeNulls, KernelContext kContext)
			throws BellaRiaException
	{
		kContext.checkLock(getBTreeName());
		ValueList values = null;
		// Up to 3 attempts with a 100 ms pause. Each attempt starts a new ValueList, so nothing
		// from a failed attempt is kept. Held pages are released after every attempt.
		for(int i = 0; i < 3; i++)
			try
			{
				checkKeyPath(keys, canNotBeNulls);
				PageNumber root = new PageNumber(getTopRoot());
				values = new ValueList(false);
				lookup(keys, 1, root, values, kContext);
				break;
			} catch(BellaRiaException e)
			{
				if(i == 2)
					throw e;
				try
				{
					Thread.sleep(100);
				} catch(InterruptedException ie)
				{}
			} finally
			{
				getBuffer().releaseHoldedPage(id);
			}
		// No match gives null, not an empty list.
		return values.size() > 0 ? values : null;
	}

	/**
	 * Levels are 1-based and keys[level - 1] belongs to layer level. Returns the new root of this
	 * layer's tree, or null if it did not change.
	 */
	private PageNumber store(Key[] keys, byte[] value, short mode, int level, PageNumber root,
			KernelContext kContext) throws BellaRiaException
	{
		/*
		 * Return value: if non-null, return value will be set as root in the
		 * meta page.
		 */
		PageNumber newRoot = null;

		if(level == getLayers())
		{
			return super.store(keys[level - 1], value, mode, root, kContext);
		}

		// For higher layers, the nodes are only index information, it needs
		// to go down along the hierarchy depending on the key
		BTreePage rootPage = getPage(root);
		// This layer's tree is empty, so a single leaf becomes its new root. It is returned so the
		// parent layer or meta page can record it.
		if(rootPage.getPage() == null)
		{
			// Create a new root page for this layer
			rootPage = BTreePage.newPage(btreeSpec, getBuffer(), kContext);
			rootPage.setLeaf();
			rootPage.setPrevPage(new PageNumber(id, 0, 0));
			newRoot = rootPage.pageNumber;
		}
		BTreePage leafPage = rootPage.getLeaf(keys[level - 1], kContext, (byte) 1);
		getBuffer().releasePage(id, rootPage.pageNumber, false);

		// Find the node in current layer
		BTreeNode node = leafPage.search(keys[level - 1], kContext);
		if(node != null)
			root = (PageNumber) convertValue(node.getData(kContext), level);
		else
			// No such node
			root.setPageNumber(-1);

		// Insert into sub level tree
		PageNumber tmpPgNum = store(keys, value, mode, level + 1, root, kContext);
		boolean leafPageUpdated = (tmpPgNum != null) ? true : false;

		// If re-construction of the sublevel tree is caused by insertion
		if(tmpPgNum != null)
		// Insert the new root in current leaf page
		{
			// The lower subtree's root changed, so this key's data is rewritten with the new root
			// page number. The insert can also replace this layer's root, and that is passed
			// upward.
			tmpPgNum = leafPage.insert(keys[level - 1], ByteTool.intToBytes(tmpPgNum
					.getPageNumber(), btreeSpec.isMsbFirst()), (short) 0, kContext);
		}
		getBuffer().releasePage(id, leafPage.pageNumber, leafPageUpdated);

		if(tmpPgNum != null)
			newRoot = tmpPgNum;

		return newRoot;
	}

	public void store(Key[] keys, boolean[] canNotBeNulls, Object value, short mode,
			KernelContext kContext) throws BellaRiaException
	{
		if(DbEnvironment.READ_ONLY)
		{
			throw new BellaRiaException(250000);
		}
		kContext.checkLock(getBTreeName());
		checkKeyPath(keys, canNotBeNulls);

		// For the extra layer 0, the node needs be set to "dirty".
		byte[] data;
		boolean succ = false;
		getBTreeSpec().setModified(true);

		try
		{
			if(converter != null)
				data = converter.encodeToByteArray(value);
			else
				data = (byte[]) value;
		} catch(EncodingException ee)
		{
			logger.error(ee);
			String details = "Converter failed in encoding " + ee.toString() + ".";
			throw new BellaRiaException(920002, details);
		}

		for(int retry = 0; retry < 1 && !succ; retry++)
			try
			{
				PageNumber root = new PageNumber(getTopRoot());
				root = store(keys, data, mode, 1, root, kContext);

				// Update the root page number in meta page
				if(root != null)
				{
					updateRootOnMetaPage(root, kContext);
				}
				succ = true;
			} catch(BellaRiaException e)
			{
				if(e.getErrorCode() == 140008 && retry != 0)
					continue;
				else
					throw e;
			} finally
			{
				// Runs after every attempt, whether it succeeds or throws.
				doFinalJob();
			}
	}

	/*
	 * Delete all nodes of the sub tree rooted from 'root', including the sub
	 * trees of the lower layers.
	 */
	private void deleteSubTreeRecursively(PageNumber root, int level, KernelContext kContext)
			throws BellaRiaException
	{
		// bfirst true drops any duplicates under each leaf node together with the node.
		if(level == getLayers())
		{
			/*
			 * bfirst is true to ignore all the possible duplications under each
			 * leaf node.
			 */
			super.delSubTreeCore(root, true, kContext);
		}else
		{
			ArrayList trees = new ArrayList();
			getAllInfo(root, trees, level, kContext, false); // In order to
			// deletion 'all' data
			// elements, the key
			// argument make no sense.
			for(int i = 0; i < trees.size(); i++)
				deleteSubTreeRecursively((PageNumber) trees.get(i), level + 1, kContext);
			super.delSubTreeCore(root, true, kContext);
		}
	}

	private OperResult delete(Key[] keys, int level, PageNumber root, int endLevel,
			KernelContext kContext) throws BellaRiaException
	{
		if(DbEnvironment.READ_ONLY)
		{
			throw new BellaRiaException(250000);
		}
		OperResult result;
		if(level == endLevel)
		{
			if(keys[level - 1] == null)
			{
				deleteSubTreeRecursively(root, level, kContext);
				// Page -1 tells the parent layer to drop its entry for this key.
				result = new OperResult(true, new PageNumber(-1));
			}else
				result = delete(keys[level - 1], root, kContext);
		}else
		{
			// For higher layers, the nodes are only index information, it needs
			// go down along the keys.
			BTreePage rootPage = getPage(root);
			if(rootPage.getPage() == null)
			{
				// This should be a never-occuring case!!
				return new OperResult(false, null);
			}

			BTreePage leafPage = rootPage.getLeaf(keys[level - 1], kContext, (byte) 1);
			getBuffer().releasePage(id, rootPage.pageNumber, false);
			BTreeNode node = leafPage.search(keys[level - 1], kContext);

			boolean leafPageUpdated = false;
			if(node != null)
			{
				root = (PageNumber) convertValue(node.getData(kContext),
						level);
				result = delete(keys, level + 1, root, endLevel, kContext);

				if(leafPageUpdated = (result.success & result.newRoot != null))
				// Update sublevel information of the current node
				{
					// A subtree root whose page in file is -1 means the lower subtree became
					// empty, so this layer's entry is removed. Otherwise the entry is rewritten
					// with the new root, and that insert may change this layer's root too.
					if(result.newRoot.getPageInFile() == -1)
						result = leafPage.delete(keys[level - 1], kContext);
					else
						result.newRoot = leafPage.insert(keys[level - 1], ByteTool.intToBytes(
								result.newRoot.getPageNumber(), btreeSpec.isMsbFirst()),
								(short) 0, kContext);

				}

			}else
			{
				// No such node in sub tree
				result = new OperResult(false, null);
			}
			getBuffer().releasePage(id, leafPage.pageNumber, leafPageUpdated);
		}
		return result;
	}

	private boolean fillKeyAndDelete(Key[] keys, int level, int endLevel, PageNumber root,
			KernelContext kContext) throws BellaRiaException
	{
		if(level < endLevel)
		{
			// Need to fill in more key fields
			ArrayList roots = new ArrayList();
			ArrayList keysThisLayer = new ArrayList();
			if(keys[level - 1] == null)
			{
				getAllInfo(root, roots, level, kContext, false);
				getAllInfo(root, keysThisLayer, level, kContext, true);
			}else
			{
				byte[] data = super.lookup(keys[level - 1], root, kContext);
				if(data != null)
				{
					keysThisLayer.add(keys[level - 1]);
					roots.add(convertValue(data, level));
				}
			}

			if(roots.size() == 0)
				return false;

			boolean succ = true;
			Key given = keys[level - 1];
			for(int k = 0; k < roots.size(); k++)
			{
				// roots and keysThisLayer come from the same left-to-right leaf scan, so index k
				// pairs a key with its subtree root. The filled-in path is then deleted from the
				// top root again.
				keys[level - 1] = (Key) keysThisLayer.get(k);
				// Every matching path is attempted even after a failure. The result is true only
				// if all succeed.
				succ &= fillKeyAndDelete(keys, level + 1, endLevel, (PageNumber) roots.get(k), kContext);
			}
			// A null slot is null again, so the next key of an upper layer fills it anew.
			keys[level - 1] = given;
			return succ;
		}else
			return deleteWithQualifiedKey(keys, endLevel, kContext);

	}

	private boolean deleteWithQualifiedKey(Key[] keys, int endLevel, KernelContext kContext)
			throws BellaRiaException
	{
		PageNumber topRoot = new PageNumber(getTopRoot());
		OperResult result = delete(keys, 1, topRoot, endLevel, kContext);
		if(result.success & result.newRoot != null)
			// Update the root page number in meta page
			updateRootOnMetaPage(result.newRoot, kContext);
		return result.success;
	}

	public boolean delete(Key[] keys, boolean[] canNotBeNulls, KernelContext kContext)
			throws BellaRiaException
	{
		kContext.checkLock(getBTreeName());
		checkKeyPath(keys, canNotBeNulls);
		int endLevel = keys.length;
		while(endLevel != 0 && keys[endLevel - 1] == null)
			endLevel--;
		// Trailing null keys are trimmed and the delete stops one layer below the last non-null
		// key. With 4 layers, [a, b, null, null] gives endLevel 3, which removes the whole layer-3
		// subtree under a/b. With all keys set it gives 4. With all keys null it gives 1, which
		// wipes the top tree.
		endLevel = endLevel == keys.length ? keys.length : endLevel + 1;

		// fillKeyAndDelete writes concrete keys into null slots of the array it is given, so it
		// works on copies and leaves the caller's array untouched.
		Key[] tmpKeys = new Key[keys.length];
		for(int j = 0; j < keys.length; j++)
			if(keys[j] != null)
				tmpKeys[j] = (Key) keys[j].clone();

		boolean succ = false;
		PageNumber topRoot = null;
		getBTreeSpec().setModified(true);
		for(int retry = 0; retry < 1 && !succ; retry++)
			try
			{
				topRoot = new PageNumber(getTopRoot());
				succ = fillKeyAndDelete(tmpKeys, 1, endLevel, topRoot, kContext);
			} catch(BellaRiaException e)
			{
				if(e.getErrorCode() == 140008 && retry != 0)
					continue;
				else
					throw e;
			} finally
			{
				doFinalJob();
			}
		return succ;
	}

	public List rangeLookup(Key[] minKeys, Key[] maxKeys, boolean[] canNotBeNulls,
			boolean[] includeMinKey, boolean[] includeMaxKey, KernelContext kContext)
			throws BellaRiaException
	{
		kContext.checkLock(getBTreeName());
		boolean succ = false;
		ValueList values = new ValueList(false);
		// The ValueList is shared across attempts. Its duplicate check keeps values collected by a
		// failed attempt from being added twice.
		for(int retry = 0; retry < 3; retry++)
			try
			{
				PageNumber topRoot = new PageNumber(getTopRoot());
				rangeLookup(minKeys, maxKeys, 1, topRoot, includeMinKey, includeMaxKey, values,
						kContext);
				break;
			} catch(BellaRiaException e)
			{
				if(retry == 2)
					throw e;
				else
					try
					{
						Thread.sleep(100);
					} catch(InterruptedException ie)
					{}
			} finally
			{
				doFinalJob();
			}
		return values.size() > 0 ? values : null;
	}

	private void rangeLookup(Key[] minKeys, Key[] maxKeys, final int level, PageNumber root,
			boolean[] includeMinKey, boolean[] includeMaxKey, ValueList values,
			KernelContext kContext) throws BellaRiaException
	{
		if(level == getLayers())
		{
			// Both bounds null at a layer means every node of that layer. Otherwise includeMinKey
			// and includeMaxKey are read per layer.
			if(minKeys[level - 1] == null && maxKeys[level - 1] == null)
				getAllInfo(root, values, level, kContext, false);
			else
			{
				ArrayList list = new ArrayList();
				super.rangeLookup(minKeys[level - 1], maxKeys[level - 1], includeMinKey[level - 1],
						includeMaxKey[level - 1], root, list, kContext);
				if(list.size() > 0)
					for(int i = 0; i < list.size(); i++)
						values.add(convertValue((byte[]) list.get(i), level));
			}
			return;
		}else
		{
			// For higher layers, the nodes are only index information, it needs
			// go down along the minKeys.
			ArrayList roots = new ArrayList();
			if(minKeys[level - 1] == null && maxKeys[level - 1] == null)
				getAllInfo(root, roots, level, kContext, false);
			else
			{
				super.rangeLookup(minKeys[level - 1], maxKeys[level - 1], includeMinKey[level - 1],
						includeMaxKey[level - 1], root, roots, kContext);
				// The base range lookup yields raw node data. It is turned into subtree page
				// numbers in place.
				for(int i = 0; i < roots.size(); i++)
					roots.set(i, convertValue((byte[]) roots.get(i), level));
			}

			for(int k = 0; k < roots.size(); k++)
				rangeLookup(minKeys, maxKeys, level + 1, (PageNumber) roots.get(k), includeMinKey,
						includeMaxKey, values, kContext);
		}

	}

	/**
	 * Count all of the values under a special node
	 * 
	 * @param root
	 *            BTree node
	 * @param layer
	 *            The layer where the root node lies
	 * @exception BellaRiaException
	 *                BellaRiaException
	 * @return
	 */
	private int countValuesOfTree(PageNumber root, int layer, KernelContext kc)
			throws BellaRiaException
	{
		BTreePage page = this.findLeftMostLeaf(root);
		int count = 0;
		// The leaf chain ends at a page whose page in file is -1.
		while(page.pageNumber.getPageInFile() > -1)
		{
			// On the last layer each leaf node is one value. Above it, each node's data is a
			// subtree root that is counted recursively.
			if(layer >= getLayers())
				count += page.getCurrNodeNumbers();
			else
			{
				// Still need to go down along the index
				for(int i = 0; i < page.getCurrNodeNumbers(); i++)
				{
					PageNumber newRoot = new PageNumber(ByteTool.bytesToInt(page.getNode(i)
							.getData(kc), 0, btreeSpec.isMsbFirst()));
					newRoot.setTreeId(id);
					count += countValuesOfTree(newRoot, layer + 1, kc);
				}
			}
			getBuffer().releasePage(id, page.pageNumber, false);
			page = new BTreePage(id, page.nextPage, btreeSpec, getBuffer());
		}
		return count;
	}

	/**
	 * Count values in the tree
	 * 
	 * @exception BellaRiaException
	 *                BellaRiaException
	 * @return
	 */
	public int countValues(KernelContext kc) throws BellaRiaException
	{
		PageNumber root = new PageNumber(getTopRoot());
		return countValuesOfTree(root, 1, kc);
	}

	public Enumeration keys(KernelContext kContext)
	{
		Enumeration keys = null;
		// Up to 3 attempts. After the last failure the error is logged and null is returned
		// instead of thrown.
		for(int i = 0; i < 3; i++)
			try
			{
				keys = new SuperBTreeEnumerator(this, kContext);
				break;
			} catch(BellaRiaException e)
			{
				if(i == 2)
				{
					logger.error(e);
					return null;
				}
				try
				{
					Thread.sleep(100);
				} catch(InterruptedException ie)
				{}
			}

		return keys;
	}

	protected AbstractBTree GenerateClonedBTree() throws BellaRiaException
	{
		return new SuperBTree(this.keyTypes);
	}

	/*
	 * Should be called after the new btree is created but before it is set as a
	 * member in BellaRia.
	 */
	protected void copyData(AbstractBTree newBTree, KernelContext kContext) throws BellaRiaException
	{
		SuperBTree nb = (SuperBTree) newBTree;
		Key[] keys = new Key[this.getLayers()];
		// Only the first layer must be non-null for the lookup. Stores require every layer, which
		// the enumerated paths satisfy.
		boolean lookupCanNotBeNulls[] = new boolean[keys.length];
		boolean storeCanNotBeNulls[] = new boolean[keys.length];
		lookupCanNotBeNulls[0] = true; // The first layer key can not be null
		for(int i = 0; i < storeCanNotBeNulls.length; i++)
			storeCanNotBeNulls[i] = true;
		try
		{
			// The source is acquired before the target, and they are released in reverse order.
			this.acquire(kContext, 1);
			nb.acquire(kContext, 2);
			Enumeration keysEnu = this.keys(kContext);
			if(keysEnu == null)
				throw new BellaRiaException(110000, "The keys of " + getBTreeName() + " cannot be enumerated.");
			while(keysEnu.hasMoreElements())
			{
				keys = (Key[]) keysEnu.nextElement();
				List nodes = lookup(keys, lookupCanNotBeNulls, kContext);
				for(int i = 0; (nodes != null) && i < nodes.size(); i++)
					nb.store(keys, storeCanNotBeNulls, nodes.get(i), (short) 0, kContext);
			}
		} finally
		{
			nb.release(kContext);
			this.release(kContext);
		}
	}

	private void checkKeyPath(Key[] keys, boolean[] canNotBeNulls) throws BellaRiaException
	{
		boolean allAreNull = true;
		boolean atLeastOneIsNotNull = false;
		for(int i = 0; i < keys.length; i++)
		{
			// The null constraint of the key is then checked
			atLeastOneIsNotNull |= (keys[i] != null);
			// & evaluates both sides, so canNotBeNulls[i] is read for every key.
			if((keys[i] == null) & canNotBeNulls[i])
				throw new BellaRiaException(100015, "Key[" + i
						+ "] can't be null.");
		}

		if(atLeastOneIsNotNull)
			// The checking need not go further
			return;

		for(int i = 0; i < keys.length; i++)
			allAreNull &= (keys[i] == null);

		// canNotBeNulls holds one entry per key plus one more, at index keys.length. That extra
		// entry is read only when every key is null and decides whether an all-null path is
		// rejected.
		if(allAreNull & canNotBeNulls[keys.length])
			throw new BellaRiaException(100015,
					"Some Key is null while all keys need be not Null!");
	}

	/*
	 * Collect information all below the leaf nodes rooted from 'root'
	 */
	private void getAllInfo(PageNumber root, ArrayList values, int level, KernelContext kContext,
			boolean isKey) throws BellaRiaException
	{
		// Walks the leaf chain left to right through nextPage, releasing each page after its nodes
		// are copied out.
		BTreePage leafPage = this.findLeftMostLeaf(root);
		if(leafPage.getPage() == null)
			return; // empty tree

		while(true)
		{
			collectInfoOfAPage(leafPage, values, level, kContext, isKey);
			getBuffer().releasePage(id, leafPage.pageNumber, false);
			if(leafPage.nextPage.getPageInFile() == -1)
				break;
			leafPage = new BTreePage(id, leafPage.nextPage, btreeSpec, getBuffer());
		}
	}

	/*
	 * Transfer information from btree node to a higher level container,
	 */
	private void collectInfoOfAPage(BTreePage leafPage, ArrayList values, int level,
			KernelContext kContext, boolean isKey) throws BellaRiaException
	{
		int nodes = leafPage.getCurrNodeNumbers();
		for(int i = 0; i < nodes; i++)
		{
			BTreeNode node = leafPage.getNode(i);
			if(isKey)
				values.add(node.getKey());
			else
				values.add(convertValue(node.getData(kContext), level));
		}
	}

	/**
	 * Keeps insertion order and drops nulls and values equal (by equals/hashCode) to ones already
	 * added. Equal values reached through different key paths are therefore returned once.
	 */
	private class ValueList extends ArrayList
	{
		Hashtable index = new Hashtable();
		boolean permitDuplication;

		ValueList(boolean permitDuplication)
		{
			this.permitDuplication = permitDuplication;
		}

		private boolean canAddIn(Object obj)
		{
			if(!permitDuplication && index.containsKey(obj))
				return false;
			else
				return true;
		}

		public boolean add(Object obj)
		{
			if(obj == null)
				return false;
			if(canAddIn(obj))
			{
				index.put(obj, obj);
				super.add(obj);
				return true;
			}
			return false;
		}
	}
}
