/*
 * Encodes and decodes a flat sequence of tag-length-value items, where tag and length are each
 * unsigned base-128 numbers of at most 4 bytes, low 7 bits first, with 0x80 marking that more
 * bytes follow. Decode reads one item and recurses on the rest, returning null if any item is
 * malformed; GetTlvItem picks an item by tag from a decoded list; Encode writes items in the same
 * layout.
 */
package com.daltenix.iFishTank;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tlv 
{
	// TLV定义
	public static class TlvItem
	{
                // TAG
                public int Tag;
                // 值
                public byte[] Value;
                // 子项目列表
                public List<TlvItem> mTlvItemList;
        }
    
        // 解码数据
	public static List<TlvItem> Decode(byte[] Data)
	{
		List<TlvItem> mTlvList = new ArrayList<TlvItem>();
        
		if (Data == null)
		{
			return null;
		}
        
		// An empty array also yields null, because the tag loop needs at least one byte.
		int DataPos = 0;
        
		// TAG
		int Tag = 0;
		for (int i = 0; i < 4; i++)
		{
			if (DataPos >= Data.length)
			{
				Log.e("TLV", "TAG不对 ");
				return null;
			}
			int Tmp = Data[DataPos++];
			// Each byte adds its low 7 bits at position 7*i, so bytes 0x85 0x01 give 5 + (1 << 7)
			// = 133.
			Tag += (Tmp & 0x7F) << (i * 7);
			if ((Tmp & 0x80) == 0)
			{
				break;
			}
			else
			{
				// A fourth byte that still has the continuation bit set rejects the data, which
				// caps tag and length at 28 bits.
				if (3 == i && (Tmp & 0x80) != 0)
				{
					Log.e("TLV", "TAG不对 ");
					return null;
				}
			}
		}
        
		// 长度
		int Len = 0;
		for (int i = 0; i < 4; i++)
		{
			if (DataPos >= Data.length)
			{
				Log.e("TLV", "长度不对 ");
				return null;
			}
			int Tmp = Data[DataPos++];
			Len += (Tmp & 0x7F) << (i * 7);
			
			if ((Tmp & 0x80) == 0)
			{
				break;
			}
			else
			{
				if (3 == i && (Tmp & 0x80) != 0)
				{
					Log.e("TLV", "长度不对 ");
					return null;
				}
			}
		}

		// 值
		if (Len < 0 || Len > Data.length - DataPos)
		{
			Log.e("TLV", "长度不对 ");
			return null;
		}
		byte[] Value = new byte[Len];
		System.arraycopy(Data, DataPos, Value, 0, Len);
        
		TlvItem item = new TlvItem();
		item.Tag = Tag;
		item.Value = Value;

		mTlvList.add(item);
        
		// 剩余的数据中 是否还有其他项目
		if (Data.length > Len + DataPos)
		{
			int NewDataLen = Data.length - (Len + DataPos);
			byte[] NewData = new byte[NewDataLen];
			// 复制剩余的数据
			System.arraycopy(Data, (Data.length - NewDataLen), NewData, 0, NewDataLen);
			
			List<TlvItem> SubList = Decode(NewData);
			if (SubList == null)
			{
				return null;
			}
			mTlvList.addAll(SubList);
		}
        
		return mTlvList;
	}
	
	/**
	 * Linear scan that returns the first item with the tag, or null; the list must not be null.
	 */
	public static TlvItem GetTlvItem(List<TlvItem> TlvItemList, int Tag)
	{
		for (TlvItem t : TlvItemList)
		{
			if (Tag == t.Tag)
			{
				return t;
			}
		}
		return null;
	}
    
	// 编码数据
	public static byte[] Encode(List<TlvItem> TlvItemList)
	{
		// Output is built in a buffer that holds every item (tag and length at most 4 bytes each)
		// and trimmed to the bytes written.
		int Size = 0;
		for (TlvItem Item: TlvItemList) 
		{
			Size += 8 + Item.Value.length;
		}
		byte[] Data = new byte[Size];
		int Pos = 0;
		for (TlvItem Item: TlvItemList) 
		{
			// TAG
			for (int i = 0; i < 4; i++)
			{
				// Writes 7-bit groups low first, each flagged with 0x80, and clears the flag on
				// the last byte once the next group is zero: tag 133 becomes 0x85 0x01, tag 5
				// becomes 0x05, and tag 0 becomes 0x00.
				int Tmp = Item.Tag >> (i * 7);
				if (Tmp == 0 && i > 0)
				{
					// 最后一个字节去掉0x80标志位
					Data[Pos - 1] &= 0x7F;
					break;
				}
				else
				{
					Data[Pos++] = (byte) ((Tmp & 0x7f) | 0x80);
				}
			}
	    
			// 长度
			for (int i = 0; i < 4; i++)
			{
				// The length is written the same way, so a 200-byte value gets the length bytes
				// 0xC8 0x01.
				int Tmp = Item.Value.length >> (i * 7);
				if (Tmp == 0 && i > 0)
				{
					// 最后一个字节去掉0x80标志位
					Data[Pos - 1] &= 0x7F;
					break;
				}
				else
				{
					Data[Pos++] = (byte) ((Tmp & 0x7f) | 0x80);
				}
			}
			
			System.arraycopy(Item.Value, 0, Data, Pos, Item.Value.length);
			Pos += Item.Value.length;
		}
		
		byte[] ResultData = new byte[Pos];
		System.arraycopy(Data, 0, ResultData, 0, Pos);
        
		return ResultData;
	}
}
