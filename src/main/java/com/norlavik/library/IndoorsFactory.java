package com.norlavik.library;

/** Makes the library's parts for the map surface. */
public class IndoorsFactory {
    private static IndoorsFactory instance = new IndoorsFactory();

    public static IndoorsFactory getInstance() {
        return instance;
    }

    public TileRequester getTileRequester(TileRequester.TileRequestCallback callback) {
        return new TileRequester(callback);
    }
}
