package com.aldevex.search;

import android.content.Context;

import com.aldevex.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded listing database: a file of 1-degree tiles pointing into a stream of 14-byte
 * records (header: "LSDB", version, CRC32, length, options, status bit count, tile count, record
 * count, record stream offset), and the listings already fetched for its record ids.
 */
public class MapHost {
    public static final Buckets priceBuckets = new Buckets(100000, 200000, 300000, 400000, 500000, 750000, 1000000);
    public static final Buckets squareFootageBuckets = new Buckets(1000, 1500, 2000, 2500, 3000, 4000, 5000);
    public static final Buckets yearBuiltBuckets = new Buckets(1900, 1950, 1970, 1990, 2000, 2010, 2020);
    public static final Buckets bedroomBuckets = new Buckets(2, 3, 4);
    public static final Buckets bathroomBuckets = new Buckets(2, 3, 4);
    public static final int HEADER_SIZE = 40;
    private static final int BLOCK_SIZE = 14000;

    private final Context context;
    private final Map<Integer, HomeAnnotation> annotations = new HashMap<>();
    private boolean useAlternateSource;
    private byte[] data;

    /** A bucket table: the index of a value is the number of bounds at or below it. */
    public static class Buckets {
        private final int[] bounds;

        Buckets(int... bounds) {
            this.bounds = bounds;
        }

        public int getIndex(int value) {
            int i = 0;
            while (i < bounds.length && value >= bounds[i]) {
                i++;
            }
            return i;
        }
    }

    public MapHost(Context context) {
        this.context = context;
    }

    public static int toTileOffset(double degrees) {
        return (int) Math.min(65535, Math.floor((degrees - Math.floor(degrees)) * 65536));
    }

    public static double toCoordinate(int tileDegree, int offset) {
        return tileDegree + offset / 65536.0;
    }

    public Context getContext() {
        return context;
    }

    public File getFile() {
        return new File(context.getFilesDir(), "listings.db");
    }

    /** Where the database is downloaded from: the server's primary source or its alternate. */
    public String getSourceUrl() {
        return BaseApplication.getBaseUrl() + (useAlternateSource ? "/listings/db/alternate" : "/listings/db");
    }

    public boolean isLoaded() {
        return data != null;
    }

    public synchronized void load() throws IOException {
        data = Files.readAllBytes(getFile().toPath());
    }

    public boolean hasOpenHouseFlag() {
        return (data[16] & 1) != 0;
    }

    public boolean hasFeaturedFlag() {
        return (data[16] & 2) != 0;
    }

    public int getStatusBitCount() {
        return data[17];
    }

    /** The ids of the database's tiles that the region touches. */
    public List<Integer> getTileIds(CoordinateRegion region) {
        List<Integer> ids = new ArrayList<>();
        for (int lat = (int) Math.floor(region.getSouth()); lat <= Math.floor(region.getNorth()); lat++) {
            for (int lon = (int) Math.floor(region.getWest()); lon <= Math.floor(region.getEast()); lon++) {
                int id = (lat + 90) * 360 + lon + 180;
                if (tileOffset(id) >= 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private int tileOffset(int tileId) {
        int count = ByteReader.readShort(data, 18);
        for (int i = 0; i < count; i++) {
            if (ByteReader.readInt(data, HEADER_SIZE + i * 8) == tileId) {
                return ByteReader.readInt(data, HEADER_SIZE + i * 8 + 4);
            }
        }
        return -1;
    }

    /** A tile: its id, its record count at byte 4, then a 3-byte record number per record; empty if absent. */
    public byte[] readTile(int tileId) throws IOException {
        int offset = tileOffset(tileId);
        if (offset < 0) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, offset, offset + 6 + 3 * ByteReader.readShort(data, offset + 4));
    }

    /** Block k of the record stream: records 1000k to 1000k+999. */
    public byte[] readAnnotationBlock(int blockIndex) throws IOException {
        int start = ByteReader.readInt(data, 24) + blockIndex * BLOCK_SIZE;
        if (start >= data.length) {
            throw new IOException("No record block " + blockIndex);
        }
        return Arrays.copyOfRange(data, start, Math.min(data.length, start + BLOCK_SIZE));
    }

    public HomeAnnotation getAnnotation(int id) {
        synchronized (annotations) {
            return annotations.get(id);
        }
    }

    public void cacheAnnotation(HomeAnnotation annotation) {
        synchronized (annotations) {
            annotations.put(annotation.getId18(), annotation);
        }
    }

    /** True while the alternate source is still left to try. */
    public boolean hasAlternateSource() {
        return !useAlternateSource;
    }

    public void setUseAlternateSource(boolean useAlternateSource) {
        this.useAlternateSource = useAlternateSource;
    }

    public synchronized void closeDatabase() {
        data = null;
        synchronized (annotations) {
            annotations.clear();
        }
    }

    public void deleteDatabase() throws IOException {
        Files.deleteIfExists(getFile().toPath());
    }
}
