/*
 * Holds one book's file identity, size, timestamps and descriptive metadata, and converts it to
 * and from a byte array. toBytes runs writeTo over an in-memory DataOutputStream, and fromBytes
 * feeds readFrom from a DataInputStream, so the two methods share one fixed field order. sortKey
 * is not part of that byte form. Equality and hashing depend on filePath alone, so two records for
 * the same path count as the same book whatever their metadata.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BookRecord
{
	public byte type;
	public String filePath;
	public long fileSize;
	public int charCount;
	public int classId = 1;
	public long addTime;
		
	/**
	 * 元信息
	 */
	public String sortKey ;
	/**
	 * Metadata strings start as empty strings rather than null because writeUTF throws
	 * NullPointerException on null; filePath has no default and must be set before toBytes.
	 */
	public String title ="";
    
	public String creator="";
    public String subject="";
	public  String description ="";
	public String publisher="";
	public String contributor="";
	public String format ="";
	/**
	 * 最后阅读时间戳
	 */
	public long modifiedReadDate;
	public String language="";
	public String rights="";
	public String source="";
	public String relation="";
	public String coverage="";
	public String dateText="";
	public String notes="";
	public String keywords="";
	public boolean starred = false;
	/**
	 * 返回文件大小描述 <br>
	 */
	public final String getSizeLabel()
	{
		// Rounds up to whole kilobytes: 2048 gives 2K, 2049 gives 3K, and 0 gives 0K.
		StringBuffer sizetext = new StringBuffer();
		if (fileSize % 1024 == 0)
			sizetext.append(fileSize / 1024);
		else
			sizetext.append((fileSize / 1024) + 1);
		sizetext.append("K");

		return sizetext.toString();
	}

	/**
	 * 序列化 <br>
	 */
	private void writeTo(DataOutputStream dos) throws Exception
	{
		// Field order here is the byte format, and readFrom reads the same fields in the same
		// order. Adding, removing or moving a field means changing both methods, and bytes written
		// in the old order no longer read correctly. writeUTF fails with UTFDataFormatException
		// for a string whose modified UTF-8 form exceeds 65535 bytes.
		dos.writeByte(type);
		dos.writeUTF(filePath);
		dos.writeLong(fileSize);
		dos.writeInt(charCount);
		dos.writeInt(classId);
		dos.writeLong(addTime);
		dos.writeUTF(title);
		dos.writeUTF(creator);
		dos.writeUTF(subject);
		dos.writeUTF(description);
		dos.writeUTF(publisher);
		dos.writeUTF(contributor);
		dos.writeUTF(format);
		dos.writeLong(modifiedReadDate);
	    dos.writeUTF(language);
	    dos.writeUTF(rights);
		dos.writeUTF(source);
		dos.writeUTF(relation);
		dos.writeUTF(coverage);
		dos.writeUTF(dateText);
		dos.writeUTF(notes);
		dos.writeUTF(keywords);
		dos.writeBoolean(starred);
	}

	public final byte[] toBytes() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// DataOutputStream writes straight through to the byte array stream, so the array taken
		// next already holds every field.
		writeTo(dos);

		return bos.toByteArray();
	}

	/**
	 * 反序列化  <br>
	 */
	private void readFrom(DataInputStream dis) throws Exception
	{
		// Reads in writeTo's order. Input shorter than a full record ends in an EOFException that
		// propagates to the caller, and the fields read before it have already been overwritten.
		type = dis.readByte();
		filePath = dis.readUTF();
		fileSize = dis.readLong();
		charCount = dis.readInt();
		classId = dis.readInt();
		this.addTime = dis.readLong();
		
		title = dis.readUTF();
		 
	    this.creator= dis.readUTF();
	    this.subject= dis.readUTF();
		this.description= dis.readUTF();
		this.publisher= dis.readUTF();
		this.contributor= dis.readUTF();
		this.format= dis.readUTF();
		 
		this.modifiedReadDate = dis.readLong();
		 
		this.language= dis.readUTF();
		this.rights= dis.readUTF();
		 
		this.source= dis.readUTF();
		this.relation= dis.readUTF();
		this.coverage= dis.readUTF();
		this.dateText= dis.readUTF();
		this.notes= dis.readUTF();
		this.keywords= dis.readUTF();
		this.starred= dis.readBoolean();
	}

	public final void fromBytes(byte[] data) throws Exception
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);

		this.readFrom(dis);
	}

	public final boolean equals(Object obj)
	{
		if ((obj instanceof BookRecord))
		{
			BookRecord target = (BookRecord) obj;

			// A null obj fails the instanceof test and yields false.
			if (target.filePath.equals(filePath))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Hashes filePath alone, the one field equals compares.
	 */
	public final int hashCode()
	{
		int hash = 3;
		// For filePath "a" this gives 89 * 3 + 97 = 364; a null path gives 267.
		hash = 89 * hash + (this.filePath != null ? this.filePath.hashCode() : 0);

		return hash;
	}

	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("[");
		// Lists only the identity fields and the first metadata fields; charCount and the later
		// metadata are left out.
		buffer.append("type=" + this.type + ",");
		buffer.append("filePath=" + this.filePath + ",");
		buffer.append("fileSize=" + this.fileSize + ",");
		buffer.append("classes_id=" + this.classId + ",");
		buffer.append("addTime=" + this.addTime + ",");
		buffer.append("modifiedReadDate=" + this.modifiedReadDate + ",");
 
		buffer.append("title=" + this.title + ",");
		buffer.append("creator=" + this.creator + ",");
		buffer.append("subject=" + this.subject + ",");
		buffer.append("description=" + this.description + ",");
		buffer.append("publisher=" + this.publisher + ",");
		buffer.append("contributor=" + this.contributor + ",");
		
		buffer.append("]");

		return buffer.toString();
	}

}
