/**
 * Loads resource bytes and cuts images into tiles. An id that matches a particular mask pattern,
 * with a further field equal to zero, names a patched entry. Its base id and patch id come from
 * Localization.resourceTable at index and index + 2; the base is loaded recursively and the patch
 * merged in when present. splitTiles cuts row-major 32x32 tiles and ignores its two int arguments.
 * A 100x64 source gives 6 tiles, with tile 5 at (64,32); leftover edge pixels are dropped.
 */
public final class TileLoader {
   public static byte[] loadResourceBytes(int resourceId) {
      if((resourceId & 520093696) == 100663296) {
         int index = resourceId & 32767;
         if((resourceId & 16711680) == 0) {
            int baseId = Localization.resourceTable[index];
            int patchId = Localization.resourceTable[index + 2];
            byte[] baseBytes = loadResourceBytes(baseId);
            byte[] patchBytes = Localization.loadBytes(patchId);
            return patchBytes == null?baseBytes:Bytes.merge(baseBytes, patchBytes);
         }
      }

      return Localization.loadBytes(resourceId);
   }

   public static ImageTile[] splitTiles(ImageTile source, int unusedX, int unusedY) {
      int columns = source.getWidth() / 32;
      int rows = source.getHeight() / 32;
      ImageTile[] tiles = new ImageTile[columns * rows];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            tiles[row * columns + column] = new ImageTile(source, column << 5, row << 5, 32, 32);
         }
      }

      return tiles;
   }
}
