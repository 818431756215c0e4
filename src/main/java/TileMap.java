public final class TileMap
{

    /** tile size in pixels */
    public static int tileWidth;
    public static int tileHeight;

    /** [row][column]: 0 floor, other numbers walls */
    public static byte[][] tiles = new byte[0][0];

    public static final int tileWidth()
    {
        return tileWidth;
    }

    public static final int tileHeight()
    {
        return tileHeight;
    }

    public static final int mapWidth()
    {
        return tiles.length == 0 ? 0 : tiles[0].length * tileWidth;
    }

    public static final int mapHeight()
    {
        return tiles.length * tileHeight;
    }

    /** the tile under a pixel; off the map counts as a wall */
    public static final int getTile(int x, int y)
    {
        if (x < 0 || y < 0 || x >= mapWidth() || y >= mapHeight())
        {
            return 1;
        }
        return tiles[y / tileHeight][x / tileWidth];
    }
}
