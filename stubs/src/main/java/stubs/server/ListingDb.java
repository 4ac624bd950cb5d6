// Stand-in for the app's server: builds the downloadable listing database file from its listings.
package stubs.server;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/*
 * The file, in the layout search/PropertyDatabaseSearchTask reads (all numbers big-endian,
 * int24 = 3 bytes, short = unsigned 2 bytes):
 *
 *   header, 40 bytes:
 *     0 "LSDB"   4 version (app config mraDatabaseVersion)   8 CRC32 of bytes 40..end
 *     12 file length   16 options byte: bit 0 = records carry the open-house bit, bit 1 = the
 *     featured bit   17 status bit count   18 short tile count T   20 record count R
 *     24 offset of the record stream   28 long build time (ms)   36 0
 *   tile index at 40: T x (int tile id, int offset of the tile in the file), ids ascending
 *   tile: int tile id, short record count N, N x int24 record number (record at stream + n*14)
 *   record stream: R x 14 bytes, read in blocks of 14000 bytes (block k = bytes k*14000...):
 *     0 int24 annotation id (a listing's "id")   3 int price   7 short latitude offset
 *     9 short longitude offset   11 int24 flags
 *
 * Tile id = (floor(lat) + 90) * 360 + floor(lon) + 180. Offset in a tile (MapHost.toTileOffset) =
 * floor((deg - floor(deg)) * 65536), at most 65535; MapHost.toCoordinate = tileDeg + offset / 65536.
 * Flags from bit 0: open house, foreclosed, status id (status bit count wide), featured, then
 * year-built bucket 3 bits, square-footage bucket 3, property type id 3, bathrooms bucket 2,
 * bedrooms bucket 2, price bucket 3. A bucket index is the number of bounds <= the value
 * (MapHost's bucket tables, getIndex), with the bounds below; bathrooms count whole baths.
 */
final class ListingDb {
    static final int HEADER = 40;
    static final int[] PRICE = {100000, 200000, 300000, 400000, 500000, 750000, 1000000};
    static final int[] SQUARE_FEET = {1000, 1500, 2000, 2500, 3000, 4000, 5000};
    static final int[] YEAR_BUILT = {1900, 1950, 1970, 1990, 2000, 2010, 2020};
    static final int[] BEDROOMS = {2, 3, 4};
    static final int[] BATHROOMS = {2, 3, 4};

    private ListingDb() {}

    static int bucket(int[] bounds, double value) {
        int i = 0;
        while (i < bounds.length && value >= bounds[i]) {
            i++;
        }
        return i;
    }

    static int tileOffset(double deg) {
        return (int) Math.min(65535, Math.floor((deg - Math.floor(deg)) * 65536));
    }

    static int tileId(double lat, double lon) {
        return ((int) Math.floor(lat) + 90) * 360 + (int) Math.floor(lon) + 180;
    }

    static byte[] build(Store store, int version) {
        List<JsonObject> listings = store.listings;
        int statusBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(store.statuses.size() - 1));
        Map<Integer, List<Integer>> tiles = new TreeMap<>();
        for (int i = 0; i < listings.size(); i++) {
            JsonObject l = listings.get(i);
            tiles.computeIfAbsent(tileId(num(l, "lt"), num(l, "ln")), t -> new ArrayList<>()).add(i);
        }
        int pos = HEADER + 8 * tiles.size();
        int records = pos;
        for (List<Integer> t : tiles.values()) {
            records += 6 + 3 * t.size();
        }
        ByteBuffer b = ByteBuffer.allocate(records + 14 * listings.size());
        b.put("LSDB".getBytes(Http.UTF_8)).putInt(version).putInt(0).putInt(b.capacity())
                .put((byte) 3).put((byte) statusBits).putShort((short) tiles.size()).putInt(listings.size())
                .putInt(records).putLong(System.currentTimeMillis());
        int index = HEADER;
        for (Map.Entry<Integer, List<Integer>> t : tiles.entrySet()) {
            b.putInt(index, t.getKey()).putInt(index + 4, pos);
            index += 8;
            b.position(pos);
            b.putInt(t.getKey()).putShort((short) t.getValue().size());
            for (int n : t.getValue()) {
                int24(b, n);
            }
            pos = b.position();
        }
        for (JsonObject l : listings) {
            int24(b, l.get("id").getAsInt());
            b.putInt((int) num(l, "lp"))
                    .putShort((short) tileOffset(num(l, "lt"))).putShort((short) tileOffset(num(l, "ln")));
            int24(b, flags(store, l, statusBits));
        }
        CRC32 crc = new CRC32();
        crc.update(b.array(), HEADER, b.capacity() - HEADER);
        return b.putInt(8, (int) crc.getValue()).array();
    }

    private static int flags(Store store, JsonObject l, int statusBits) {
        int rest = bucket(YEAR_BUILT, num(l, "yb")) | bucket(SQUARE_FEET, num(l, "fsf")) << 3
                | l.get("pt").getAsInt() << 6 | bucket(BATHROOMS, (int) num(l, "ba")) << 9
                | bucket(BEDROOMS, num(l, "br")) << 11 | bucket(PRICE, num(l, "lp")) << 13;
        int status = Math.max(0, store.statusIndex(l.get("st").getAsString()));
        int flags = (l.has("ohDays") || l.has("bohDays") ? 1 : 0) | (l.get("fo").getAsBoolean() ? 2 : 0) | status << 2;
        flags |= (l.get("f").getAsBoolean() ? 1 : 0) << (2 + statusBits);
        return flags | rest << (3 + statusBits);
    }

    /** A copy with changed bytes after the header, so its checksum no longer matches. */
    static byte[] damage(byte[] file) {
        byte[] d = file.clone();
        for (int i = HEADER; i < d.length; i += 97) {
            d[i] ^= 0x5A;
        }
        return d;
    }

    private static void int24(ByteBuffer b, int v) {
        b.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v);
    }

    private static double num(JsonObject l, String key) {
        return l.has(key) ? l.get(key).getAsDouble() : 0;
    }
}
