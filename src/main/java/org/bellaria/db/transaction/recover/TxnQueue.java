/*
 * Keeps one transaction's log records, as byte arrays, in first-in first-out order while bounding
 * memory: offer buffers records in a list and, past 2 MB, flush appends them to spill files named
 * from the hex transaction id plus a numeric suffix, each record written as a short length
 * followed by its bytes. A new file starts once the current one passes 1000 MB. The first poll
 * switches the queue to reading: pack spills whatever is still buffered behind the earlier
 * records, and load then refills the list up to 2 MB at a time, deleting each file once it is read
 * out.
 */
package org.bellaria.db.transaction.recover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.FileUtil;
import org.bellaria.db.log.Lsn;

/**
 * recover中用于管理每个transaction正在运行的log
 * 为了节省内存使用就使用到TxnQueue
 * 硬盘上缓存的格式是
 * 		log1.length:short | log1
 */
public class TxnQueue {
	private static final int MAX_LOG_BUFFER_SIZE = 2 * 1024 * 1024;   // 最大 2M
	private static final long MAX_FILE_SIZE = 1000 * 1024 * 1024;   // 最大 1000M
	
	private final Integer txnId;
	/**
	 * False while writing; poll sets it true and nothing here sets it back, so any later offer is
	 * dropped with a message.
	 */
	private boolean outMode;       // 标记写入或读取模式
	private LinkedList list = new LinkedList();  // 临时缓冲
	private int bufferSize;        // 缓冲中数据大小
	/**
	 * Records offered and not yet polled, whether they are held in memory or on disk.
	 */
	private int size = 0;
	
	private DataOutputStream out;
	private DataInputStream in;
	/**
	 * Writing uses file wfileId, and load reads files rfileId through wfileId in turn.
	 */
	private int wfileId;          // 文件id
	private int rfileId;
	/**
	 * While writing, the bytes in the current write file; while reading, the bytes still unread in
	 * the current read file.
	 */
	private long length;           // 文件长度
	
	private final String path;     // 全路径
	private final String filename;     // 缓冲文件  'txn_4c59bcf' 其中 4c59bcf 表示该事务ID号
	
	private final Lsn firstLsn;

	
	public TxnQueue(Integer txnId, Lsn firstLsn, String path) {
		this.txnId = txnId;
		this.firstLsn = new Lsn(firstLsn);
		this.path = path;
		this.filename = path + File.separator + "txn_" + Integer.toHexString(txnId.intValue());
	}
	
	public Integer getTxnId() {
		return txnId;
	}
	
	public Lsn getFirstLsn() {
		return firstLsn;
	}
	
	public int getSize() {
		return size;
	}
	
	public void offer(byte[] data)
	throws BellaRiaException {
		// 只在写入模式才能够写入
		if (outMode) {
			System.err.println("Offer in read mode");
			return;
		}
		
		// 访问缓冲
		bufferSize += data.length;
		// The record that pushes the total past 2 MB triggers a flush of the whole list, so at
		// most 2 MB plus one record stays in memory.
		list.add(data);
		size++;
		
		// 如果缓冲超出了 最大缓冲大小 则需要写入磁盘
		if (bufferSize > MAX_LOG_BUFFER_SIZE) {
			try {
				flush();
			} catch (IOException e) {
				System.err.println("offer error");
				throw new BellaRiaException(370000, e);
			}
		}
	}
	
	public byte[] poll() 
	throws BellaRiaException {
		// If nothing was ever spilled, out is null and the records are still in list, so they are
		// polled straight from memory; otherwise pack writes the buffered tail after the spilled
		// records to keep their order.
		if (!outMode) {
			// 从写入模式切换到读取模式，需要将工作对象关闭/打包
			if (out != null)
				pack();
			
			outMode = true;
		}
		
		// 缓冲区空了，需要重新加载
		if (list.size() == 0) {
			try {
				// When the list is empty and no spill file exists, load adds nothing and poll
				// returns null.
				load();
			} catch (IOException e) {
				System.err.println("poll error");
				throw new BellaRiaException(370000, e);
			}
		}
		
		if (list.size() != 0) {
			size--;
			return (byte[]) list.remove(0);
		}
		
		return null;
	}
	
	private void load()
	throws IOException {
		if (in == null) {
			if (out != null) {
				out.close();
				out = null;
			}
			
			File file = new File(this.getFullName(rfileId));
			if (!file.exists())
				return;
			
			length = file.length();
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFullName(rfileId))));
		}
		
		bufferSize = 0;
		
		// Each record takes up 2 + len bytes of the file, so a 100-byte record lowers length by
		// 102; a length must fit in a signed short for readShort to return it.
		while (bufferSize < MAX_LOG_BUFFER_SIZE && length > 0) {
			short len = in.readShort();
			byte[] data = new byte[len];
			in.read(data);
			list.add(data);
			bufferSize += data.length;
			length -= 2 + len;
			
			// A fully read file is deleted at once, and reading moves to the next id as long as it
			// does not exceed wfileId.
			if (length == 0) {
				in.close();
				new File(this.getFullName(rfileId)).delete();
				in = null;
				
				if (rfileId < wfileId) {
					rfileId++;
					in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFullName(rfileId))));
					length = new File(getFullName(rfileId)).length();
				}
			}
		}
	}
	
	/*
	 * 将缓冲中的记录写到 缓冲文件中 
	 */
	private void flush()
	throws IOException {
		// 如果输出流为空，则新建相应的目录和文件
		File dir = new File(path);
		if (out == null) {
			if (!dir.exists() || !dir.isDirectory())
				dir.mkdirs();
			
			// A file left with this id is removed so a new queue never appends to old data.
			File f = new File(getFullName(wfileId));
			
			if (f.exists())
				FileUtil.removeFileOrDirectory(f);
			
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFullName(wfileId))));
		}
		
		// 写入并清空缓冲
		int size = list.size();
		for (int i = 0; i < size; i++) {
			byte[] data = (byte[]) list.removeFirst();
			out.writeShort(data.length);
			out.write(data);
			length += 2 + data.length;
		}
		out.flush();
		list.clear();
		bufferSize = 0;
		
		// 判断当前文件是否超出了最大文件规定
		if (length > MAX_FILE_SIZE) {
			// The rollover happens after the flush that took the file past 1000 MB, so a file can
			// exceed the limit by up to one buffer.
			out.close();                                              // 关闭当前文件句柄
			
			// 新建一个文件
			wfileId++;
			File f = new File(getFullName(wfileId));
			
			if (f.exists())
				FileUtil.removeFileOrDirectory(f);
			
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFullName(wfileId))));
			
			length = 0;
		}
	}
	
	private void pack()
	throws BellaRiaException {
		try {
			flush();
			// out stays non-null after being closed; load closes it again and sets it to null
			// before it starts reading.
			out.close();
		} catch (IOException e) {
			System.err.println("pack error");
			throw new BellaRiaException(370000, e);
		}
	}

	public void abandon() {
		try {
			if (out != null)
				out.close();
			
			if (in != null)
				in.close();
		} catch (IOException e) {}

		list.clear();
		
		// 删除对应的txnQueue中的缓冲文件
		for (int i = 0; i <= wfileId; i++) {
			// Files that load has already deleted simply fail to delete again.
			new File(getFullName(i)).delete();
		}
		
		size = 0;
		bufferSize = 0;
		wfileId = 0;
		rfileId = 0;
	}
	
	private String getFullName(int id) {
		// For example, with txnId 255 and id 2 the name ends in "txn_ff.2".
		return filename + "." + id;
	}
	
}
