/*
 * Loads and caches tile image data per item and layer. load() must run once first: it reads a
 * global table of 37 group sizes and, for each of 983 entries, a cache slot and a flag byte, and
 * it allocates the per-item arrays. loadBlockData() parses an item's own stream on first use into
 * keyed values, timed segments and per-layer bitmaps of entries. On the first visit to a layer it
 * attaches tiles in two passes, bracketed by Localization.prepare and release. unloadBlock()
 * clears a layer, drops tiles that no remaining visited layer references, and frees the item's
 * tables when none of its layers stay visited.
 */
import java.io.DataInputStream;

public final class GameDataLoader
{
	private static short[] offsets;
	/**
	 * 983 entries map into 576 slots through ids, so entries can share one tile.
	 */
	private static ImageTile[] cache;
	private static byte[] flags;
	private static short[] ids;

	/**
	 * Non-null only after a successful load(); isLoaded() keys on it.
	 */
	private static boolean[] loaded;
	
	private static short[] counts;
	static byte[][] types;
	static short[][][] keys;
	static int[][][] values;

	private static short[] sizes;
	private static short[][] groups;
	static short[][][] segmentParts;
	static int[][][] durations;
	
	private static byte[] layers;
	private static boolean[][] visited;
	private static byte[][][] masks;
	
	public static boolean isLoaded() 
	{
		return (loaded != null);	
	} 
	
	public static void load()
	{
		if(isLoaded())
		{
			return;
		}

		try
		{
			DataInputStream binFile = Localization.openStream(50332182);
			Localization.finishRead(50332182);
			
			offsets = new short[37];
			for (int i = 0; i < 37; i++) 
			{
				offsets[i] = binFile.readShort();
			}

			cache = new ImageTile[576];
			ids = new short[983];
			flags = new byte[983];
			for (int sprite = 0; sprite < 983; sprite++) 
			{
				ids[sprite] = binFile.readShort();
				flags[sprite] = binFile.readByte();
			}

			loaded = new boolean[53];
			counts = new short[53];
			types = new byte[53][];
			keys = new short[53][][];
			values = new int[53][][];
			sizes = new short[53];
			groups = new short[53][];
			segmentParts = new short[53][][];
			durations = new int[53][][];
			layers = new byte[53];
			visited = new boolean[53][];
			masks = new byte[53][][];

			binFile.close();
		}
		catch(Exception ex)
		{}
	}

	public static boolean isBlockLoaded(int item, int image)
	{
		// Throws if load() has not run, since loaded is still null.
		if(loaded[item])
		{
			return visited[item][image];
		}
		return false;
	}

	public static void loadBlockData(int item, int image) 
	{
		try
		{
			if(!loaded[item])
			{
				loaded[item] = true;
				DataInputStream binFile = Localization.openStream(50332183 + item);
				Localization.finishRead(50332183 + item);
				
				counts[item] = binFile.readShort();
				types[item] = new byte[counts[item]];
				keys[item] = new short[counts[item]][];
				values[item] = new int[counts[item]][];
				
				for(int t = 0; t < counts[item]; t++)
				{
					types[item][t] = binFile.readByte();
					keys[item][t] = new short[types[item][t]];
					values[item][t] = new int[types[item][t]];
					for (int aa = 0; aa < types[item][t]; aa++)
					{
						keys[item][t][aa] = binFile.readShort();
						// High and low shorts form one int; the mask stops a negative low half
						// from sign-extending, so high 1 and low -1 give 0x0001FFFF.
						int hh = binFile.readShort() << 16;
						hh |= binFile.readShort() & 0xFFFF;
						values[item][t][aa] = hh;
					}
				}
				
				sizes[item] = binFile.readShort();
				groups[item] = new short[sizes[item]];
				segmentParts[item] = new short[sizes[item]][];
				durations[item] = new int[sizes[item]][];
				for(int g = 0; g < sizes[item]; g++)
				{
					groups[item][g] = binFile.readByte();
					segmentParts[item][g] = new short[groups[item][g]];
					durations[item][g] = new int[groups[item][g]];
					for(int w = 0; w < groups[item][g]; w++)
					{
						segmentParts[item][g][w] = binFile.readShort();
						// Stored durations are ten times the file value.
						durations[item][g][w] = 10 * binFile.readShort();
					}
				}

				layers[item] = binFile.readByte();
				visited[item] = new boolean[layers[item]];
				masks[item] = new byte[layers[item]][];
				for(int ss = 0; ss < layers[item]; ss++)
				{
					int bits = binFile.readUnsignedShort();
					byte[] bitmap = new byte[bits + 4];
					Bytes.putShort(bitmap, 0, (short)bits);
					binFile.readFully(bitmap, 2, 2 + (bits + 7) / 8);
					masks[item][ss] = bitmap;
				}

				binFile.close();
			}
		}
		catch(Exception ex)
		{}

		
		// Only the first visit to an item's layer does tile work; later calls skip it.
		if(!visited[item][image])
		{
			visited[item][image] = true;
			byte[] mask = new byte[4 + ((576 + 7) / 8)];
			Bytes.putShort(mask, 0, (short)576);
			int[] dkeys = null;
		
			for(int pass = 0; pass < 2; pass++)
			{
				for(int ss = 0; ss < 983; ss++)
				{
					if(Bits.test(masks[item][image], ss))
					{
						int offs = ids[ss];
						ImageTile tile = getEntry(ss, true);
						// Bit 24 plus the entry's flag in usage marks the tile as already claimed
						// for that flag (flag 2 tests bit 26), so the entry is skipped.
						if((tile.usage & 1 << flags[ss] + 24) != 0)
						{
							continue;
						}
						
						if(pass == 0)
						{
							if(tile.data == null)
							{
								// load this tile on the second pass
								int byteIndex = 4 + offs / 8;
								boolean newBit = !Bits.test(mask, offs);
								mask[byteIndex] |= (newBit)?(1 << offs % 8):0;
								Bytes.putShort(mask, 2, (short)(Bits.count(mask) + ((newBit)?1:0)));
							}
							else
							{
								// already loaded, only mark it as used
								tile.attach(null, flags[ss]);
							}
						}
						else
						{
							// assume this tile exists now
							int index = GameDataLoader.decodeIndex(offs);
							tile.attach(Localization.loadTile(index), flags[ss]);
						}
					}
				}
				
				// After pass 0, the set bits of mask, in ascending cache slot order, become
				// decoded keys handed to Localization.prepare before pass 1 loads them.
				if(pass == 0)
				{
					int keycount = Bits.count(mask);
					dkeys = new int[keycount];
					for(int kk = 0, ss = 0; ss < 576; ss++)
					{
						if(Bits.test(mask, ss))
						{
							dkeys[kk++] = GameDataLoader.decodeIndex(ss);
						}
					}
					Localization.prepare(dkeys);
				}
				else
				{
					Localization.release(dkeys);
				}
			}
		}
	}

	public static void unloadBlock(int item, int image)
	{
		boolean changed = false;
		if(loaded[item])
		{
			if(visited[item][image])
			{
				visited[item][image] = false;
				changed = true;
				// Each cached tile survives only if some visited layer of any loaded item still
				// has its entry bit set.
				for(int ss = 0; ss < 983; ss++)
				{
					ImageTile tile = getEntry(ss, false);
					if(tile == null)
					{
						continue;
					}
					boolean exists = false;
					for(int i = 0; i < 53 && !exists; i++)
					{
						if(loaded[i])
						{
							for(int r = 0; r < layers[i]; r++)
							{
								if(visited[i][r])
								{
									if(Bits.test(masks[i][r], ss))
									{
										exists = true;
										break;
									}
								}
							}
						}
					}
					if(!exists)
					{
						// Clears this entry's flag bit; the tile data and cache slot go only when
						// isUsed() reports no remaining use.
						tile.usage &= ~(1 << flags[ss] + 24);
						if(!tile.isUsed())
						{
							tile.data = null;
						}

						if(!tile.isUsed())
						{
							setEntry(ss, null);
						}
					}
				}
			}
		}

		if(changed)
		{
			boolean used = false;
			for(int b = 0; b < layers[item]; b++)
			{
				if(visited[item][b])
				{
					used = true;
					break;
				}
			}
			
			// With no visited layer left, the item's parsed tables are dropped so a later
			// loadBlockData re-reads its stream.
			if(!used)
			{
				if(loaded[item])
				{
					loaded[item] = false;
					types[item] = null;
					keys[item] = null;
					values[item] = null;
					groups[item] = null;
					segmentParts[item] = null;
					durations[item] = null;
					visited[item] = null;
					masks[item] = null;
				}
			}
		}
	}
	
	static int packKey(int index) 
	{
		int x = 0;
		int y = 0;
		ImageTile tile = getEntry(index, false);
		// Width goes in the high 16 bits and height in the low; flag bit 4 swaps them, so 32 by 16
		// packs to 0x00200010, or 0x00100020 with the bit set.
		if ((flags[index] & 4) == 0) 
		{
			x = tile.getWidth();
			y = tile.getHeight();
		} 
		else 
		{
			x = tile.getHeight();
			y = tile.getWidth();
		}
		return x << 16 | y;
	}

	private static void setEntry(int index, ImageTile tile) 
	{
		cache[ids[index]] = tile;
	}

	static ImageTile getEntry(int index, boolean create) 
	{
		ImageTile tile = cache[ids[index]];
		// Creates and stores an empty tile only when asked; otherwise a missing slot returns null.
		if (create && tile == null) 
		{
			tile = new ImageTile();
			setEntry(index, tile);
		}
		return tile;
	}

	static byte getFlags(int index)
	{
		return flags[index];
	}

	private static int decodeIndex(int index) 
	{
		int x = 0;
		int i = index;
		// Walks group sizes in offsets to find which group the index falls in; the group number
		// goes into bits 16 and up, the index within the group below them.
		for (; i >= offsets[x]; x++) 
		{
			i -= offsets[x];	
		} 
		// With offsets 10 and 20, index 25 subtracts 10 once and gives group 1, position 15, which
		// is (1 << 16) + 15 added to the fixed base.
		return 571343436 + (x << 16) + i;
	}
}
